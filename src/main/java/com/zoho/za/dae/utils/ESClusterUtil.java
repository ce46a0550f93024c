/*
 * Reads and writes the cluster's records in the product database through DataAccess, looking each
 * one up by a single-column Criteria; updates fetch the matching DataObject and then add a new row
 * or overwrite its first row. Also builds the YAML and jvm.options files for a remote node and
 * edits the local start script, all through one write helper that creates the parent folders. A
 * single-thread executor sends restart requests to integrated products off the caller's thread
 * until shutDownExecutorService stops it. Most methods log their failures and return null, false
 * or an empty object rather than throwing; removeFromBundle is the exception and throws.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The search-engine cluster as the database records it: its settings (ESClusterSettings), the
 * integrated products' components (ESComponentDetails) and nodes (ESNodesDetails); and the
 * configuration files made for a remote node.
 */
public class ESClusterUtil {

    private static final Logger LOGGER = Logger.getLogger(ESClusterUtil.class.getName());
    /**
     * One worker thread, so tasks run one at a time in the order they were submitted. The default
     * factory makes it a non-daemon thread, which shutDownExecutorService ends.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** {"Status": status} */
    public static JSONObject responseBuilder(String status) {
        return new JSONObject().put("Status", status);
    }

    /** {"Status": status, "Message": message} (message is an i18n key or a text) */
    public static JSONObject responseBuilder(String status, String message) {
        return responseBuilder(status).put("Message", message);
    }

    public static String getlocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Any lookup failure falls back to "localhost".
            return "localhost";
        }
    }

    /** The product's tag (its component name), e.g. LOG360. */
    public static String getTagName(String productName) {
        Long productId = CommonUtil.getProductId(productName);
        // A product with no id uses its own name as the tag.
        return productId == null ? productName : CommonUtil.getProductTagName(productId);
    }

    /** The name of the product's node on a host: "<tag>-<host>". */
    public static String getRemoteNodeName(String productName, String hostName) {
        // Commas in the tag become hyphens: tag "A,B" on host "h1" gives "A-B-h1".
        return getTagName(productName).replace(",", "-") + "-" + hostName;
    }

    /** A cluster setting stored in ESClusterSettings; null when it is not set. */
    public static String getSettingValue(String settingName) {
        try {
            DataObject settings = DataAccess.get(ESConstants.getSettingsTablename(),
                    new Criteria(Column.getColumn(ESConstants.getSettingsTablename(), ESConstants.SETTINGNAME), settingName, QueryConstants.EQUAL));
            // Only the first matching row is read, and its value is cast to String.
            return settings.isEmpty() ? null : (String) settings.getFirstRow(ESConstants.getSettingsTablename()).get(ESConstants.VALUE);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the cluster setting " + settingName, e);
            return null;
        }
    }

    public static void updateSettingInDB(String settingName, String value) {
        try {
            String table = ESConstants.getSettingsTablename();
            DataObject settings = DataAccess.get(table, new Criteria(Column.getColumn(table, ESConstants.SETTINGNAME), settingName, QueryConstants.EQUAL));
            // Upsert: a new row when the setting is absent, otherwise the first existing row is
            // overwritten.
            Row row = settings.isEmpty() ? new Row(table) : settings.getFirstRow(table);
            row.set(ESConstants.SETTINGNAME, settingName);
            row.set(ESConstants.VALUE, value);
            if (settings.isEmpty()) {
                settings.addRow(row);
            } else {
                settings.updateRow(row);
            }
            // One update call stores either the added row or the changed one.
            DataAccess.update(settings);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to store the cluster setting " + settingName, e);
        }
    }

    /** The sequence number of the parent product this server is integrated with; null when there is none. */
    public static Object getParentProductSeqNumber() {
        Long parentId = CommonUtil.getParentProductId();
        if (parentId == null) {
            return null;
        }
        // opt gives null when the details have no SEQUENCE_ID.
        return CommonUtil.getADSProductDetails(CommonUtil.getProductName(parentId)).opt("SEQUENCE_ID");
    }

    private static Criteria componentCriteria(Long productId) {
        return new Criteria(Column.getColumn(ESConstants.getComponentDetailsTableName(), "PRODUCT_ID"), productId, QueryConstants.EQUAL);
    }

    /** Records an integrated product's component with its status (settings: PRODUCT_ID, STATUS). */
    public static Boolean addComponentToDB(JSONObject settings) {
        try {
            String table = ESConstants.getComponentDetailsTableName();
            // getLong throws when PRODUCT_ID is missing or not numeric, which ends in the catch
            // and returns false.
            Long productId = settings.getLong("PRODUCT_ID");
            DataObject component = DataAccess.get(table, componentCriteria(productId));
            Row row = component.isEmpty() ? new Row(table) : component.getFirstRow(table);
            row.set("PRODUCT_ID", productId);
            // With no STATUS given, the component is recorded as INITIATED.
            row.set("STATUS", settings.optString("STATUS", ESConstants.INITIATED));
            if (component.isEmpty()) {
                component.addRow(row);
            } else {
                component.updateRow(row);
            }
            DataAccess.update(component);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to record the component of " + settings, e);
            return false;
        }
    }

    public static Boolean deleteComponentFromDB(String productName) {
        try {
            // Removes the component row, then that product's node rows that are not master; master
            // node rows are kept.
            DataAccess.delete(componentCriteria(CommonUtil.getProductId(productName)));
            DataAccess.delete(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "PRODUCTNAME"), productName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), Boolean.FALSE, QueryConstants.EQUAL)));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to delete the component of " + productName, e);
            return false;
        }
    }

    /** {PRODUCT_ID, STATUS} of the product's component; empty when it has none. */
    public static JSONObject getComponentStatus(String productName) {
        JSONObject status = new JSONObject();
        try {
            DataObject component = DataAccess.get(ESConstants.getComponentDetailsTableName(), componentCriteria(CommonUtil.getProductId(productName)));
            if (!component.isEmpty()) {
                Row row = component.getFirstRow(ESConstants.getComponentDetailsTableName());
                status.put("PRODUCT_ID", row.get("PRODUCT_ID"));
                status.put("STATUS", row.get("STATUS"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the component of " + productName, e);
        }
        return status;
    }

    /** The node of a component (a product tag): {NODE_NAME, HOST, TCPPORT}; empty when it has none. */
    public static JSONObject getComponentDetails(String component) {
        JSONObject details = new JSONObject();
        try {
            Long productId = CommonUtil.getProductIdByTagName(component);
            String table = ESConstants.getEsnodeDetailsTable();
            DataObject nodes = DataAccess.get(table,
                    new Criteria(Column.getColumn(table, "PRODUCTNAME"), CommonUtil.getProductName(productId), QueryConstants.EQUAL));
            if (!nodes.isEmpty()) {
                Row row = nodes.getFirstRow(table);
                details.put("NODE_NAME", row.get("NODE_NAME"));
                // The IP is used when recorded, otherwise the host name.
                details.put("HOST", row.get("IP") != null ? row.get("IP") : row.get("HOST_NAME"));
                details.put("TCPPORT", row.get("TCP_PORT"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the node of " + component, e);
        }
        return details;
    }

    /** Whether the node's transport port on its host is free (nothing answers there yet). */
    public static boolean isRemotePortAvailable(NodeConfiguration prop) {
        try (Socket socket = new Socket()) {
            // Connects with a 3-second timeout: an answer means the port is taken. Any failure
            // counts as free, including an unresolvable host or a non-numeric port such as
            // "default", where parseInt throws.
            socket.connect(new InetSocketAddress(prop.gethostName(), Integer.parseInt(prop.getTcpPort())), 3000);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** Writes the remote node's elasticsearch.yml (temp/elasticsearch.yml) to be copied to it. */
    public static boolean createESConfigFile(NodeConfiguration prop) {
        // A LinkedHashMap keeps the keys in this order in the dumped YAML.
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("cluster.name", com.zoho.za.dae.elastic.Node.getDaeProperties().getProperty("cluster.name", "dae-cluster"));
        config.put("node.name", prop.getNodeName());
        config.put("node.master", prop.getIsMaster());
        config.put("node.data", prop.getIsData());
        config.put("node.ingest", prop.getIsIngest());
        config.put("network.host", prop.gethostName());
        // With "default" the key is left out and the node uses its own transport port.
        if (!"default".equalsIgnoreCase(prop.getTcpPort())) {
            config.put("transport.tcp.port", prop.getTcpPort());
        }
        List<String> unicastHosts = new ArrayList<>();
        // The only seed host is the remote product's address and port, through which the new node
        // finds the cluster.
        unicastHosts.add(prop.getRemoteProductIP() + ":" + prop.getRemoteProductTcpPort());
        config.put("discovery.zen.ping.unicast.hosts", unicastHosts);
        // Data is kept under the node's own directory, e.g. "/opt/x" gives "/opt/x/ES/data".
        config.put(ESConstants.PATH_DATA, java.util.Collections.singletonList(prop.getDirectory() + "/ES/data"));
        // path.repo is written only when a snapshot path is set.
        if (prop.getSnapShotPath() != null) {
            config.put(ESConstants.PATH_REPO, java.util.Collections.singletonList(prop.getSnapShotPath()));
        }
        DumperOptions options = new DumperOptions();
        // Block style puts each key on its own line and each list item on a "- " line.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return write(Paths.get(ESConstants.CONFIGFILEPATH), new Yaml(options).dump(config));
    }

    /** Writes the remote node's jvm.options (temp/jvm.options) with the heap size (e.g. 2g). */
    public static boolean createJVMOptionFile(String heapsize) {
        // Minimum and maximum heap are set to the same value: "2g" writes "-Xms2g" and "-Xmx2g".
        return write(Paths.get(ESConstants.TEMPJVMOPTIONFILE), "-Xms" + heapsize + "\n-Xmx" + heapsize + "\n");
    }

    private static boolean write(Path file, String text) {
        try {
            // Missing parent folders are created first, and an existing file is overwritten.
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to write " + file, e);
            return false;
        }
    }

    /**
     * Points the node start script of the ES home (bin/elasticsearch.in.sh on Linux,
     * bin/elasticsearch.in.bat on Windows) at a Java home: its JAVA_HOME line; an empty home removes it.
     */
    public static void editElasticsearchScriptFile(String javaHome, String os) {
        // Any os value other than "Linux" (any case) is treated as Windows.
        boolean linux = "Linux".equalsIgnoreCase(os);
        Path script = Paths.get(DAEUtils.daEfolderPath, "bin", linux ? "elasticsearch.in.sh" : "elasticsearch.in.bat");
        String line = linux ? "JAVA_HOME=\"" + javaHome + "\"" : "set JAVA_HOME=" + javaHome;
        try {
            List<String> lines = new ArrayList<>();
            if (Files.exists(script)) {
                for (String existing : Files.readAllLines(script, StandardCharsets.UTF_8)) {
                    // Every existing JAVA_HOME line is dropped, so at most one remains after the
                    // edit.
                    if (!existing.trim().startsWith(linux ? "JAVA_HOME=" : "set JAVA_HOME=")) {
                        lines.add(existing);
                    }
                }
            }
            if (!javaHome.isEmpty()) {
                // The new line goes at the top of the script; with an empty home nothing is added,
                // which removes the setting.
                lines.add(0, line);
            }
            // write logs its own failure and returns false, which is not checked here.
            write(script, String.join(System.lineSeparator(), lines) + System.lineSeparator());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to edit " + script, e);
        }
    }

    /** A snapshot location an integrated product reports: the cluster's shared repository. */
    public static Boolean handleNewSharedLocation(String sharedLocation) {
        // The location is stored as the PATH_REPO cluster setting, and true is returned in every
        // case.
        updateSettingInDB(ESConstants.PATH_REPO, sharedLocation);
        return true;
    }

    /** Drops a product from the products bundled with this server (conf/bundled_products.conf). */
    public static void removeFromBundle(String productName) throws Exception {
        File file = new File(ESConstants.BUNDLEDCONFFILE);
        if (file.exists()) {
            List<String> kept = new ArrayList<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Every line equal to the name after trimming is dropped, duplicates included; all
                // other lines, comments too, are kept.
                if (!line.trim().equals(productName)) {
                    kept.add(line);
                }
            }
            Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
        }
        // Reloads so the in-memory bundled set and isBundled match the file again.
        DAEUtils.loadBundledProductDetails();
    }

    /**
     * At the start of a parent product: the integrated products whose nodes are marked for a
     * restart (cluster setting auto_restart_child_node) are asked, in the background, to restart
     * them through RESTARTES.
     */
    public static void requestChildToRestartESIfRequired() {
        // Runs only on a parent product whose setting reads "true"; an unset setting parses as
        // false.
        if (!DAEUtils.isParentProduct || !Boolean.parseBoolean(getSettingValue(ESConstants.AUTO_RESTART_CHILD_NODE))) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                // Products are asked one after another on the executor thread.
                for (Long productId : CommonUtil.getIntegratedProductDetailsID(CommonUtil.getProductName())) {
                    LOGGER.log(Level.INFO, "Asking product {0} to restart its node", productId);
                    new com.calvodex.ads.fw.api.RestAPI().execute(productId, ESConstants.RESTARTES);
                }
                // Cleared only after every request returned without an exception; on failure the
                // flag stays set, so the next start asks again.
                updateSettingInDB(ESConstants.AUTO_RESTART_CHILD_NODE, "false");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to ask the integrated products to restart their nodes", e);
            }
        });
    }

    public static void shutDownExecutorService() {
        // shutdownNow interrupts a running task and drops any queued ones.
        EXECUTOR.shutdownNow();
    }
}
