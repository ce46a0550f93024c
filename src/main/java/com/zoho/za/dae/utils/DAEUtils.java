package com.zoho.za.dae.utils;

import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * Paths, flags and index-name rules of the data engine (DAE) and its Elasticsearch node.
 * Index names are "dae_log360_<product id>_<type prefix>...<created at>_<created for>", the times in
 * epoch seconds (IndexNameProvider).
 */
public class DAEUtils {

    private static final Logger LOGGER = Logger.getLogger(DAEUtils.class.getName());

    /** The server home. */
    public static final String PRODUCT_FOLDER_PATH = System.getProperty("server.home", "..");
    /** The Elasticsearch home: config/, data/, the node's pid and error files. */
    public static String daEfolderPath = PRODUCT_FOLDER_PATH + File.separator + "ES";
    public static String daePropertiesFilePath = daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
    /** Written by the node's ESHealthMonitor in its working directory (the ES home's bin) before it stops. */
    public static String esErrorFilePath = daEfolderPath + File.separator + "bin" + File.separator + "err.txt";
    public static String esPidFile = daEfolderPath + File.separator + "es.pid";
    /** How long to wait for the node to come back while its anchor file says it should be running. */
    public static final long ELASTICSEARCH_SERVICE_WAITING = 2 * 60 * 1000L;

    public static final String DEFAULT_LOGINDEX_NAME_PREFIX_INDEX_CREATION = "logs_";
    public static final String DEFAULT_CORRINDEX_NAME_PREFIX_INDEX_CREATION = "corr_";
    /** Prefixes of the indices the archive clean-up looks at besides the type's own. */
    public static final List<String> ARCHIVEINDEX_PREFIX_LIST = Collections.unmodifiableList(Arrays.asList("archive_", "logs_"));

    public static boolean isBundled;
    public static boolean isParentProduct;
    private static final Set<String> BUNDLED_PRODUCTS = new HashSet<>();
    private static String snapShotPath;
    private static String oldIndicesPath;

    public enum IndexType {
        LOGINDEX("logs_"), ARCHIVEINDEX("archive_"), DARKWEBINDEX("darkweb_"), INCIDENTINDEX("incident_"), TECHAUDITINDEX("techaudit_");

        private final String prefix;

        IndexType(String prefix) {
            this.prefix = prefix;
        }

        public String defaultPrefix() {
            return prefix;
        }

        /** The type of a type prefix such as "logs_"; log indices for an unknown prefix. */
        public static IndexType getIndexType(String typePrefix) {
            for (IndexType type : values()) {
                if (type.prefix.equalsIgnoreCase(typePrefix)) {
                    return type;
                }
            }
            return LOGINDEX;
        }
    }

    public enum AnalyzerType {
        PER_FIELD_ANALYZER, CJK_ANALYZER
    }

    /** The type prefix of an index name, e.g. "logs_" for "dae_log360_1a2b_logs_1700000000_1699920000". */
    public static String extractIndexPrefix(String indexName) {
        String[] parts = indexName.split("_");
        int typePart = indexName.startsWith("dae_log360_") && parts.length > 3 ? 3 : 0;
        return parts[typePart] + "_";
    }

    /** The day (or month) an index holds, in epoch seconds: the last part of its name; null if it has none. */
    public static Long getIndexTimeInSeconds(String indexName) {
        try {
            return Long.parseLong(indexName.substring(indexName.lastIndexOf('_') + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The index type of a prefix that may carry an extension, e.g. "logs_custom_". */
    public static IndexType getIndexType(String extendedIndexPrefix) {
        return IndexType.getIndexType(extendedIndexPrefix.split("_")[0] + "_");
    }

    public static String getDAEParamValue(String key, String defaultValue) {
        return Node.getDaeProperties().getProperty(key, defaultValue);
    }

    public static boolean getIsWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** The snapshot repository (path.repo of the node's elasticsearch.yml). */
    public static String getSharedRepoPath() {
        if (snapShotPath == null) {
            loadSnapShotPath();
        }
        return snapShotPath;
    }

    /** Whether the product's node is bundled with this server's (conf/bundled_products.conf). */
    public static boolean isBundled(String productName) {
        return BUNDLED_PRODUCTS.contains(productName);
    }

    public static boolean isChildProduct() {
        return !isParentProduct;
    }

    /** Whether this server's node joins a parent product's cluster (dae.properties es.integrated). */
    public static boolean isIsIntegratedWithParent() {
        return isChildProduct() && Boolean.parseBoolean(getDAEParamValue("es.integrated", "false"));
    }

    /** Reads the products bundled with this server: one product name a line. */
    public static void loadBundledProductDetails() {
        BUNDLED_PRODUCTS.clear();
        File file = new File(ESConstants.BUNDLEDCONFFILE);
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                        BUNDLED_PRODUCTS.add(line.trim());
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, e);
            }
        }
        isBundled = BUNDLED_PRODUCTS.contains(CommonUtil.getProductName());
    }

    public static void loadSnapShotPath() {
        File yml = new File(daEfolderPath, "config" + File.separator + "elasticsearch.yml");
        try (InputStream in = Files.newInputStream(yml.toPath())) {
            Object config = new Yaml().load(in);
            Object repo = config instanceof Map ? ((Map<?, ?>) config).get(ESConstants.PATH_REPO) : null;
            if (repo instanceof List && !((List<?>) repo).isEmpty()) {
                repo = ((List<?>) repo).get(0);
            }
            snapShotPath = repo == null ? null : repo.toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the snapshot path from " + yml, e);
        }
    }

    public static void reloadVariables() {
        isParentProduct = CommonUtil.isParentProduct();
        daePropertiesFilePath = daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
        Node.reloadDaeProperties();
    }

    /** Where the indices of an older store were kept, for their migration (IndexConfigurations indexPath). */
    public static void setOldIndicesPath(String path) {
        oldIndicesPath = path;
    }

    public static String getOldIndicesPath() {
        return oldIndicesPath;
    }

}
