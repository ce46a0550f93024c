/*
 * Exposes migration operations as static request handlers that mostly delegate and write JSON to
 * the response: module migration data, file lists and file chunks, reverse proxy start and stop,
 * DBSync data, child product reachability, and server shutdown after the service properties are
 * marked as migrated. The two product-detail update methods queue a ProductSync event on the
 * publisher and start a background thread that publishes it. The static volatile flags
 * isDBSyncCompleted and dbsyncerror carry that thread's outcome to getDBSyncStatus, which a caller
 * can poll after starting an update. Each update resets both flags first, so only the most
 * recently started sync is reported.
 */
package com.calvodex.log360.server.Log360Migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.log360.server.migration.ADSDBSyncDataMigration;
import com.calvodex.log360.server.util.Log360Util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class Log360MigrationApi{
    private static final Logger LOGGER = Logger.getLogger(Log360MigrationApi.class.getName());

    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully built
     * object visible to threads that skip the synchronized block.
     */
    private static volatile Log360MigrationApi instance = null;
    /**
     * Reset to false by each update method and set to true by the sync thread on success and on a
     * caught exception; read with dbsyncerror by getDBSyncStatus.
     */
    public static volatile boolean isDBSyncCompleted = false;
    /**
     * The exception caught by the last sync thread, or null; a null value together with
     * isDBSyncCompleted true reads as success.
     */
    public static volatile Exception dbsyncerror;
    public static Log360MigrationApi getInstance() {
        if (instance == null) {
            synchronized (Log360MigrationApi.class) {
                if (instance == null) {
                    instance = new Log360MigrationApi();
                }
            }
        }
        return instance;
    }

    public static void getMigrationData(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONArray requiredModulesList = new JSONArray(request.getParameter("requiredModulesList"));
            // The handler result is wrapped under migrationData; on failure the reply is a 500
            // with the exception message under error, and org.json drops that key when the message
            // is null.
            JSONObject migrationData = Log360MigrationHandler.getMigrationData(requiredModulesList);
            JSONObject result = new JSONObject();
            result.put("migrationData",migrationData);
            CommonUtil.setResponseJSON(response, result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception: ", e);
            JSONObject errorResult = new JSONObject();
            errorResult.put("error", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            CommonUtil.setResponseJSON(response, errorResult);
        }
    }

    public static void getFileMigrationData(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The handler catches its own exceptions and writes the error status itself.
            Log360FileMigrationHandler.getFileMigrationData(request, response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception: ", e);
        }
    }

    public static void getMigrationFile(HttpServletRequest request, HttpServletResponse response) {
        try {
            Log360FileMigrationHandler.getMigrationFile(request, response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception: ", e);
        }
    }

    public static void startAndStopReverseProxyServer(HttpServletRequest request, HttpServletResponse response){
        try {
            String operation = request.getParameter("OPERATION");
            // Writes whatever updateReverseProxyServerStatus returns, which is an empty object
            // when the operation failed.
            JSONObject result = updateReverseProxyServerStatus(operation);
            response.getWriter().write(result.toString());
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, " Exception while updating Log360 one server details to child products: ",e);
        }
    }

    static JSONObject updateReverseProxyServerStatus(String operation){
        JSONObject result = new JSONObject();
        try {
            // Any operation other than START, compared case-insensitively, is treated as a stop; a
            // null operation throws here, is caught below and yields an empty result.
            if (operation.equalsIgnoreCase("START")) {
                ReverseProxyHandler.startAllEnabledServers();
            } else {
                // A stop covers the port-based servers first, then the server whose CONFIG_ID
                // comes from the first ADSReverseProxyConfig row marked IS_CONTEXT_BASED.
                ReverseProxyHandler.stopPortBasedServers();
                Criteria contextBasedCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_CONTEXT_BASED"), true, QueryConstants.EQUAL);
                DataObject reverseProxyObj = CommonUtil.getPersistence().get("ADSReverseProxyConfig", contextBasedCriteria);
                Row reverseProxyRow = reverseProxyObj.getRow("ADSReverseProxyConfig");
                ReverseProxyHandler.stopServer(String.valueOf(reverseProxyRow.get("CONFIG_ID")));
            }
            // status is added only when every step above finished without an exception.
            result.put("status", "SUCCESS");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception while performing start and stop operation at RP Server: ",e);
        }
        return result;
    }

    public static void shutDownServer(HttpServletRequest request, HttpServletResponse response){
        try {
            // The file is conf/service.properties under server.home, or under the working
            // directory when server.home is unset.
            Properties properties = PropertiesFileUtil.getPropertiesFromFile(System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "service.properties");
            properties.setProperty("is_migrated", String.valueOf(true));
            properties.setProperty("is_remotely_hosted", String.valueOf(Log360Util.isRemotelyHostedProduct("CalvoDex EventLog Analyzer")));
            String log360OneUrl = request.getParameter("LOG360_ONE_URL");
            if(log360OneUrl!=null && !log360OneUrl.isEmpty()){
                properties.setProperty("new_link", log360OneUrl);
            } else {
                JSONObject productDetails = Log360Util.getADSProductIntegrationDetails(com.calvodex.ads.fw.common.util.CommonUtil.getProductId("CalvoDex EventLog Analyzer"));
                properties.setProperty("new_link", productDetails.optString("PROTOCOL") + "://" +productDetails.optString("HOST") + ":" + productDetails.optString("PORT") + "/");
            }
            // The properties are written back before the wrapper is asked to stop, so the migrated
            // flag and new_link are already on disk at shutdown.
            PropertiesFileUtil.updatePropertiesFile(properties, System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "service.properties");
            // stopAndReturn requests the stop and returns instead of blocking, so the SUCCESS
            // reply below can still be written.
            WrapperManager.stopAndReturn(0);
            JSONObject result = new JSONObject();
            result.put("response", "SUCCESS");
            response.getWriter().write(result.toString());
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, " Exception while shutting down Log360 server: ",e);
            // On failure only the exception message is passed to setResponseJSON, as a plain
            // string rather than a JSON object.
            CommonUtil.setResponseJSON(response, e.getMessage());
        }
    }


    /**
     * Unlike most handlers here this is an instance method; the reply carries only STATUS, while
     * the sync keeps running after it returns.
     */
    public  void updateLog360OneProductDetails(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject statusObj = updateLog360OneProductDetailsStatus();
            response.getWriter().write(statusObj.toString());
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, " Exception while updating Log360 one server details to child products: ",e);
        }
    }

    /**
     * The ela* values come from the stored product details for the fixed product name, and this
     * server's values come from server.xml and the local host name. SUCCESS only means the event
     * was queued and the thread started; the sync outcome is read later through getDBSyncStatus.
     */
    public static JSONObject updateLog360OneProductDetailsStatus() {
        JSONObject result = new JSONObject();
        // Resetting before any work makes a poll made right after this call report running instead
        // of an earlier result.
        isDBSyncCompleted = false;
        dbsyncerror = null;
        try {
            /* ELA connection details */
            JSONObject elaProductDetails = CommonUtil.getADSProductDetails("CalvoDex EventLog Analyzer");

            String elaPort = elaProductDetails.optString("PORT");
            String elaProtocol = elaProductDetails.optString("PROTOCOL");
            String elaHost = elaProductDetails.optString("HOST");
            String elaContext = elaProductDetails.optString("CONTEXT", "");
            String elaSequenceId = elaProductDetails.optString("SEQUENCE_ID");

            /* Log360 connection details */
            XMLHandler serverXml = new XMLHandler("server.xml");
            JSONObject serverSettings = serverXml.getConnectionSettings();

            // optString with a null default yields null for an absent SSL key, and
            // equalsIgnoreCase on the constant treats that as false, so http and the HTTP port are
            // used.
            boolean isSsl = "TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null));

            String log360Protocol = isSsl ? "https" : "http";
            String log360Port = isSsl ? serverSettings.optString("HTTPS", null) : serverSettings.optString("HTTP", null);
            String log360Host = InetAddress.getLocalHost().getHostName();
            String log360SequenceId = ProductUniqueSeqGenerator.getCurrentSeqNumber();

            LOGGER.log(Level.INFO,
                    "Publishing ProductSync UPDATE to child products - old (Log360): {0}:{1}/{2}, new (ELA/Log360One): {3}:{4}/{5}",
                    new Object[]{log360Host, log360Port, log360Protocol, elaHost, elaPort, elaProtocol});

            /* DBSync publish: Log360 -> ELA replace */
            Publisher publisher = DBSyncModulesContainer.getPublisher();
            String productName = CommonUtil.getProductName();
            // Each addColumn gets the ela* value first and this server's value second, and context
            // pairs elaContext with an empty string; the row of type 3 below carries only the
            // fixed product name in both places.
            publisher.createRow("ProductSync", 2);
            publisher.addColumn("ProductId", productName, productName);
            publisher.addColumn("Port", elaPort, log360Port);
            publisher.addColumn("Protocol", elaProtocol, log360Protocol);
            publisher.addColumn("Host", elaHost, log360Host);
            publisher.addColumn("Sequence_id", elaSequenceId, log360SequenceId);
            publisher.addColumn("context", elaContext, "");
            publisher.addRowtoEvent();

            publisher.createRow("ProductSync", 3);
            publisher.addColumn("ProductId", "CalvoDex EventLog Analyzer", "CalvoDex EventLog Analyzer");
            publisher.addRowtoEvent();

            // The thread captures the publisher and sets isDBSyncCompleted in both outcomes, so a
            // caught failure is reported as failed rather than left as running.
            Thread productDetailsSyncThread = new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject toBePublishedEvent = (publisher != null ? publisher.getEventToPublish() : null);
                        DBSyncLogHandler.addEvent(toBePublishedEvent);
                        DBSynchronizer.syncWithSubscribers();
                        isDBSyncCompleted = true;
                    } catch (Exception ex) {
                        dbsyncerror = ex;
                        isDBSyncCompleted = true;
                        LOGGER.log(Level.SEVERE, "Unable to perform DBSync ", ex);
                    }
                }
            };
            productDetailsSyncThread.start();

            result.put("STATUS", "SUCCESS");
        } catch (Exception e) {
            result.put("STATUS", "FAILURE");
            LOGGER.log(Level.SEVERE, " Exception while updating Log360 one server details to child products: ", e);
        }
        return result;
    }

    /**
     * Same publish flow as updateLog360OneProductDetailsStatus, except that the ela* values come
     * from the passed JSON and CONTEXT defaults to "event" instead of an empty string.
     */
    public static JSONObject updateLog360OneProductDetailsStatusApi(JSONObject log360ConnectionDetails) {
        JSONObject result = new JSONObject();
        isDBSyncCompleted = false;
        dbsyncerror = null;
        try {
            /* ELA connection details from log360ConnectionDetails */
            String elaPort = log360ConnectionDetails.optString("PORT");
            String elaProtocol = log360ConnectionDetails.optString("PROTOCOL");
            String elaHost = log360ConnectionDetails.optString("HOST");
            String elaSequenceId = log360ConnectionDetails.optString("SEQUENCE_ID");
            String elaContext = log360ConnectionDetails.optString("CONTEXT", "event");
            
            // optString returns an empty string for an absent key, so isEmpty is what catches a
            // missing PORT or HOST, and the method returns FAILURE before reading server.xml or
            // touching the publisher.
            if (elaPort == null || elaPort.isEmpty() || elaHost == null || elaHost.isEmpty()) {
                LOGGER.log(Level.SEVERE, "updateLog360OneProductDetailsStatusApi: ELA connection details are missing in log360ConnectionDetails: " + log360ConnectionDetails);
                result.put("STATUS", "FAILURE");
                return result;
            }

            /* Log360 connection details */
            XMLHandler serverXml = new XMLHandler("server.xml");
            JSONObject serverSettings = serverXml.getConnectionSettings();

            boolean isSsl = "TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null));

            String log360Protocol = isSsl ? "https" : "http";
            String log360Port = isSsl ? serverSettings.optString("HTTPS", null) : serverSettings.optString("HTTP", null);
            String log360Host = InetAddress.getLocalHost().getHostName();
            String log360SequenceId = ProductUniqueSeqGenerator.getCurrentSeqNumber();

            LOGGER.log(Level.INFO,
                    "Publishing ProductSync UPDATE to child products - old (Log360): {0}:{1}/{2}, new (ELA/Log360One): {3}:{4}/{5}",
                    new Object[]{log360Host, log360Port, log360Protocol, elaHost, elaPort, elaProtocol});

            /* DBSync publish: Log360 -> ELA replace */
            Publisher publisher = DBSyncModulesContainer.getPublisher();
            String productName = CommonUtil.getProductName();
            publisher.createRow("ProductSync", 2);
            publisher.addColumn("ProductId", productName, productName);
            publisher.addColumn("Port", elaPort, log360Port);
            publisher.addColumn("Protocol", elaProtocol, log360Protocol);
            publisher.addColumn("Host", elaHost, log360Host);
            publisher.addColumn("Sequence_id", elaSequenceId, log360SequenceId);
            publisher.addColumn("context", elaContext, "");
            publisher.addRowtoEvent();

            publisher.createRow("ProductSync", 3);
            publisher.addColumn("ProductId", "CalvoDex EventLog Analyzer", "CalvoDex EventLog Analyzer");
            publisher.addRowtoEvent();

            // As in the other update method, the thread sets the completion flag on both success
            // and a caught exception, keeping the error for getDBSyncStatus.
            Thread productDetailsSyncThread = new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject toBePublishedEvent = (publisher != null ? publisher.getEventToPublish() : null);
                        DBSyncLogHandler.addEvent(toBePublishedEvent);
                        DBSynchronizer.syncWithSubscribers();
                        isDBSyncCompleted = true;
                    } catch (Exception ex) {
                        dbsyncerror = ex;
                        isDBSyncCompleted = true;
                        LOGGER.log(Level.SEVERE, "Unable to perform DBSync ", ex);
                    }
                }
            };
            productDetailsSyncThread.start();

            result.put("STATUS", "SUCCESS");
        } catch (Exception e) {
            result.put("STATUS", "FAILURE");
            LOGGER.log(Level.SEVERE, " Exception while updating Log360 one server details to child products: ", e);
        }
        return result;
    }
    public static void getDBSyncData(HttpServletRequest request, HttpServletResponse response) {
        CommonUtil.setResponseJSON(response, getDBSyncDataObj());
    }
    /**
     * Returns the migration data from ADSDBSyncDataMigration, or an empty object when collecting
     * it throws, so getDBSyncData always writes a JSON object.
     */
    public static JSONObject getDBSyncDataObj() {
        JSONObject dbSyncData = new JSONObject();
        try {
            dbSyncData = new ADSDBSyncDataMigration().getMigrationData();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception while getting Dbsync Data", e);
        }
        return dbSyncData;
    }
    public void getProductDetailSyncStatus(HttpServletRequest request,HttpServletResponse response) throws IOException {
        response.getWriter().write(getDBSyncStatus().toString());
    }
    /**
     * Maps the two flags to three states: completed with no error is success, completed with an
     * error is failed, and anything else, including the state before any update ran, is running.
     */
    public static JSONObject getDBSyncStatus(){
        JSONObject statusObj = new JSONObject();
        if(isDBSyncCompleted && dbsyncerror==null){
            statusObj.put("IS_SYNC_COMPLETED","success");
        } else if (isDBSyncCompleted && dbsyncerror!=null) {
            statusObj.put("IS_SYNC_COMPLETED","failed");
        } else {
            statusObj.put("IS_SYNC_COMPLETED","running");
        }
        return statusObj;
    }

    /**
     * Checks all child components (integrated ADS products) for connectivity.
     * Writes the components that are down, with their relevant details, to the response.
     */
    public static void getChildComponentsStatus(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            JSONArray downComponents = new JSONArray();

            org.json.JSONObject productSettings = JumpToHandler.getProductSettingsWOPC();

            Iterator<String> keys = productSettings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                org.json.JSONObject settings = productSettings.getJSONObject(key);

                // Products without IS_INTEGRATED, or with it false, are skipped; getBoolean also
                // accepts the strings "true" and "false" and throws on other values, which ends
                // the whole check in the catch below.
                if (!settings.has("IS_INTEGRATED") || !settings.getBoolean("IS_INTEGRATED")) {
                    continue;
                }

                // Names fall back in a chain from DISPLAY_NAME to PRODUCT_NAME to the settings
                // key, and productId is -1 when PRODUCT_ID is absent.
                String productName = settings.optString("PRODUCT_NAME", key);
                String displayName = settings.optString("DISPLAY_NAME", productName);
                Long productId = settings.optLong("PRODUCT_ID", -1L);

                try {
                    // A product counts as down when testConnection throws any exception; reachable
                    // products are not listed at all.
                    JumpToHandler.testConnection(settings, false);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Child component " + productName + " is not reachable: " + e.getMessage());
                    org.json.JSONObject component = new org.json.JSONObject();
                    component.put("name", displayName);
                    component.put("productName", productName);
                    component.put("productId", productId);
                    component.put("status", "down");
                    downComponents.put(component);
                }
            }

            result.put("components", downComponents);
            CommonUtil.setResponseJSON(response, result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking child components status", e);
            // The failure reply still carries components, as an empty array, plus the error
            // message, so a caller reading only components sees no down products.
            result.put("components", new JSONArray());
            result.put("error", e.getMessage());
            CommonUtil.setResponseJSON(response, result);
        }
    }

}
