/*
 * Static helpers for a server that works with integrated products. They map product names,
 * sequence numbers and tags to numeric product ids, read and write product and sync parameters
 * through the persistence layer, and build and run count queries. They also call remote product
 * REST APIs, reshape the status replies, and handle a few file, domain and session lookups. The
 * three id caches fill lazily: a lookup miss runs a synchronized reload from the product tables
 * and then looks up once more. Most methods catch their own exceptions and return a default such
 * as null, false, 0, "NA" or empty JSON, so callers must check results rather than expect
 * exceptions.
 */
package com.calvodex.log360.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.authentication.ADSDefaultAuthenticator;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.log360.client.common.Constants;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log360Util {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(com.calvodex.log360.server.util.Log360Util.class.getName());

    /**
     * Maps a product display name, as read from the registry, to the short code written into the
     * silent-install list by getInstalledProductInfo.
     */
    public static final Map<String, String> PRODUCT_SHORTNAMES = new HashMap<>();

    private static final String URL_ENCODING = "UTF-8";
    /**
     * Caches product name to product id; filled from ADSProducts by updateProductNameVsIdMap on a
     * lookup miss.
     */
    private static final ADSCache<String, Long> PRODUCT_NAME_VS_ID_MAP = new ADSCache<>();
    /**
     * Caches SEQUENCE_ID to product id; rebuilt from ADSProductDetails by updateProductSeqVsIdMap.
     */
    private static final ADSCache<String, Long> PRODUCT_SEQ_VS_ID_MAP = new ADSCache<>();
    /**
     * Caches TAG_NAME to product id; filled from ADSProducts by updateProductTagVsIdMap.
     */
    private static final ADSCache<String, Long> PRODUCT_TAG_VS_ID_MAP = new ADSCache<>();

    /**
     * Upper bound on the byte count that decryptRequestString accepts in the first array element.
     */
    private static final int MAX_ARRAY_SIZE = 200;

    static {
        PRODUCT_SHORTNAMES.put("EventLog Analyzer", "ELA");
        PRODUCT_SHORTNAMES.put("ADAudit Plus", "ADAP");
    }

    /**
     * Holds the lead product name once resolved; it stays null until a lookup succeeds, so later
     * calls retry.
     */
    private static String leadProduct = null;

    /**
     * Tries the registry first: the DISPLAY_NAME from the product details is the registry key, and
     * its LeadProduct DisplayName is trimmed and prefixed. If any step throws, including trim on a
     * missing value, the method falls back to LEAD_PRODUCT in conf/LeadProductInfo.properties
     * under server.home. If the file is absent or lacks that key, it returns null. An IOException
     * while loading the file propagates to the caller.
     */
    public static String getLeadProduct() throws Exception {
        if (leadProduct != null) {
            return leadProduct;
        }
        try {
            JSONObject productDetails = CommonUtil.getADSProductDetails(CommonUtil.getProductName());
            String displayName = productDetails.optString("DISPLAY_NAME");

            leadProduct = "CalvoDex " + RegistryUtil.getValue(displayName, "LeadProduct", "DisplayName").trim();
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Exception Occurred : {0} ", exception);
            if (leadProduct == null) {
                Properties leadProperties = new Properties();
                String fileHome = System.getProperty("server.home") + File.separator + "conf";
                File productFile = new File(fileHome + File.separator + "LeadProductInfo.properties");
                if(productFile.exists()){
                    try (FileInputStream inputStream = new FileInputStream(productFile)) {
                        leadProperties.load(inputStream);
                    }
                }

                if(leadProperties.containsKey("LEAD_PRODUCT")){
                    leadProduct = "CalvoDex " + leadProperties.getProperty("LEAD_PRODUCT");
                }
                LOGGER.log(Level.INFO, "Lead Product Value Gutted from LeadProductInfo.properties and the value is : {0}", leadProduct);
            }
            return leadProduct;
        }
        return leadProduct;
    }

    /**
     * A null productId throws on toString. Otherwise the id is turned into a name and the check
     * runs by name.
     */
    public static boolean isRemotelyHostedProduct(Long productId) {
        String productName = CommonUtil.getProductName(productId.toString());
        return isRemotelyHostedProduct(productName);
    }

    public static boolean isRemotelyHostedProduct(String productName) {
        boolean status = false;
        try {
            // Both conditions must match, the product's id and IS_REMOTELY_HOSTED = true, so any
            // returned row means remotely hosted. A lookup failure yields false.
            Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(productName), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "IS_REMOTELY_HOSTED"), true, QueryConstants.EQUAL));
            DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
            if (!dataobject.isEmpty()) {
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public static JSONObject getADSProductIntegrationDetails(Long productId) {
        // to get product details
        JSONObject productDetails = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSProductDetails", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSProductDetails");
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    // Every non-null column of the first row is copied except PASSWORD, compared
                    // case-insensitively, so the stored password never goes into the returned
                    // JSON. With no row or on error the result is empty.
                    if (row.get(column) != null && !"PASSWORD".equalsIgnoreCase(column)) {
                        productDetails.put(column, row.get(column));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception occurred while getting product integration details", e);
        }
        return productDetails;
    }

    /**
     * The result is persisted under the product param SILENT_INSTALL_PRODUCTS, so only the first
     * call reads the registry. For example, registry value "keyA, keyB", where keyA's DisplayName
     * maps to ELA and keyB's is not in PRODUCT_SHORTNAMES, builds "ELA," and stores and returns
     * "ELA".
     */
    public static String getInstalledProductInfo() {
        StringBuilder products = null;
        try {
            DataObject dobj = DataAccess.get("ADSProductParams", new Criteria(new Column("ADSProductParams", "PARAM_NAME"), "SILENT_INSTALL_PRODUCTS", QueryConstants.EQUAL));
            if (!dobj.isEmpty()) {
                // Once stored, even "NA", the value is returned as is and the registry is not
                // consulted again.
                return (String) dobj.getFirstValue("ADSProductParams", "PARAM_VALUE");
            }
            products = new StringBuilder();
            String installedChildProducts = "";
            String installedProducts = RegistryUtil.getValue(Constants.REG_SILENT_SEARCHLOCATIONS, "SilentInstalledProducts");
            if (installedProducts != null && !"".equals(installedProducts)) {
                String[] productArray = installedProducts.split(",");
                for (int i = 0; i < productArray.length; i++) {
                    String key = productArray[i].trim();
                    // Each configured search location is suffixed with a backslash and the product
                    // key, and the registry lookup tries these paths for DisplayName.
                    String[] regSearchLocations = new String[Constants.REG_SEARCHLOCATIONS.length];
                    for (int j = 0; j < Constants.REG_SEARCHLOCATIONS.length; j++) {
                        regSearchLocations[j] = Constants.REG_SEARCHLOCATIONS[j] + "\\" + key;
                    }
                    String val = RegistryUtil.getValue(regSearchLocations, "DisplayName");
                    if (val != null && !"".equals(val) && PRODUCT_SHORTNAMES.containsKey(val.trim())) {
                        installedChildProducts = PRODUCT_SHORTNAMES.get(val.trim());
                        products.append(installedChildProducts);
                        products.append(",");
                    }
                }
            }
            // The trailing comma is dropped before storing; if no known product was found, "NA" is
            // stored instead.
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "SILENT_INSTALL_PRODUCTS", products.length() > 0 ? products.substring(0, products.length() - 1) : "NA");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // products is still null when the stored-param lookup threw, so that case also returns
        // "NA".
        return (products == null || products.length() == 0) ? "NA" : products.substring(0, products.length() - 1);
    }

    /**
     * Null or empty input is returned unchanged, and so is any input that fails to parse or
     * decode.
     */
    public static String decryptRequestString(String parameter) {
        if (parameter == null || parameter.isEmpty()) {
            return parameter;
        }
        try {
            // the first element holds the byte count, the rest the byte values
            JSONArray sArray = new JSONArray(parameter);
            // The declared byte count in element 0 is checked before the array is allocated, so
            // counts above 200 are refused without allocating. A negative count makes the
            // allocation throw, and the outer catch returns the input unchanged.
            if (sArray.getInt(0) > MAX_ARRAY_SIZE) {
                LOGGER.log(Level.SEVERE, "Default array limit exceeded. May lead to DOS");
                throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.INVALID_REQUEST);
            }
            byte barray[] = new byte[sArray.getInt(0)];
            // A failure while filling keeps the bytes already written; the rest of the array stays
            // zero.
            try {
                int index = 1;
                int itr = 0;
                for (; index < sArray.length(); index += itr) {
                    barray[itr] = (byte) sArray.getInt(index);
                    itr++;
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            String encoding = "UTF-8";
            // The collected bytes are decoded as UTF-8 to produce the plain request string.
            return new String(barray, encoding);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return parameter;
    }

    /**
     * Works on a clone, so the caller's query keeps its columns and ordering. A null query throws
     * IllegalArgumentException before anything runs.
     */
    public static long getTotalCountFromQuery(SelectQuery passedQuery) {
        if (passedQuery == null) {
            throw new IllegalArgumentException("Invalid  parameter");
        }
        SelectQuery selectQuery = (SelectQuery) passedQuery.clone();
        // Sort columns are removed because ordering has no effect on a row count.
        ArrayList<SortColumn> sortColumns = (ArrayList) selectQuery.getSortColumns();

        for (SortColumn column : sortColumns) {
            selectQuery.removeSortColumn(column);
        }

        ArrayList<Column> selectColumns = (ArrayList) selectQuery.getSelectColumns();

        for (Column column : selectColumns) {
            selectQuery.removeSelectColumn(column);
        }
        // The select list is replaced with COUNT(*), so the single result cell is the total number
        // of matching rows.
        selectQuery.addSelectColumn(Column.getColumn(null, "*").count());

        return getCount(selectQuery);
    }

    /**
     * Reads only the first column of the first result row. Integer and Long values are widened to
     * long; any other type or a null cell leaves 0. Query-construction and SQL failures also give
     * 0. The connection and data set are closed by try-with-resources.
     */
    public static long getCount(SelectQuery selectQuery) {
        long count = 0;
        RelationalAPI relApi = RelationalAPI.getInstance();
        try (Connection conn = relApi.getConnection(); DataSet ds = relApi.executeQuery(selectQuery, conn)) {
            ds.next();
            Object obj = ds.getValue(1);
            if (obj != null) {
                if (obj instanceof Integer) {
                    count = ((Integer) obj).longValue();
                } else if (obj instanceof Long) {
                    count = ((Long) obj);
                }
            }
        } catch (QueryConstructionException | SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns PROTOCOL, HOST, PORT and CONTEXT from the product's details row. org.json drops a
     * key whose value is null, so a null host, port or protocol leaves that key absent, while a
     * null CONTEXT is stored as "". If no row is found or the lookup fails, the caught exception
     * leaves the JSON empty.
     */
    public static JSONObject getProductProperties(Long productId) {
        JSONObject json = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
            Row row = dataObject.getFirstRow("ADSProductDetails");

            json.put("PROTOCOL", row.get("PROTOCOL"));
            json.put("HOST", row.get("HOST"));
            json.put("PORT", row.get("PORT"));
            json.put("CONTEXT", (row.get("CONTEXT") == null) ? "" : row.get("CONTEXT"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Uses the default locale from I18NUtil.
     */
    public static JSONObject executeRestAPI(Long productId, String apiName, Properties params) {
        return executeRestAPI(productId, apiName, params, I18NUtil.getDefaultLocale());
    }

    public static JSONObject executeRestAPI(Long productId, String apiName, Properties params, Locale locale) {
        JSONObject retJson = null;
        try {
            RestAPI restAPI = new RestAPI();
            // The locale is written into the caller's Properties object. A null params throws
            // here, is caught, and yields null.
            params.setProperty("locale", locale.toString());
            restAPI.execute(productId, apiName, params);
            retJson = restAPI.getResponseJSON();
        } catch (Exception ex) {
            // Failures are mapped by message text to error properties. "Connection refused" or an
            // HTTP 500 gives code 00000002, "Read timed out" gives 00000011, and the api-not-found
            // key gives 00000006. Any other message leaves the result null.
            String message = ex.getMessage() == null ? "" : ex.getMessage();
            if (message.contains("Connection refused") || message.contains("Server returned HTTP response code: 500 for URL")) {
                Properties errorProp = new RestAPIErrorHandlerImpl().getErrorProperties("00000002");
                retJson = new JSONObject(errorProp);
            } else if (message.contains("Read timed out")) {
                Properties errorProp = new RestAPIErrorHandlerImpl().getErrorProperties("00000011");
                retJson = new JSONObject(errorProp);
            } else if (message.contains("ads.restapi.error.api_not_found")) {
                Properties errorProp = new RestAPIErrorHandlerImpl().getErrorProperties("00000006");
                retJson = new JSONObject(errorProp);
            }
            LOGGER.info("executeRestAPI failed for productId: " + productId);
            ex.printStackTrace();
        }
        return retJson;
    }

    /**
     * Matches TASK_NAME with LIKE, so the name may carry wildcard patterns, and takes the first
     * column of the first matching row as the id. Returns null when nothing matches; data access
     * errors propagate.
     */
    public static Long getTaskID(String taskName) throws Exception {
        Long taskID = null;

        DataObject taskDO = DataAccess.get("TaskEngine_Task", new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.LIKE));
        if (!taskDO.isEmpty()) {
            Row taskEngTaskRow = taskDO.getFirstRow("TaskEngine_Task");
            taskID = (Long) taskEngTaskRow.get(1);
        }
        return taskID;
    }

    /**
     * Reshapes a product reply into a JSON with a STATUS object. A "response" member is unwrapped.
     * A non-zero STATUS_CODE becomes an error status, for example
     * {"STATUS_CODE":"5","STATUS_MSG":"x"} gives
     * {"STATUS":{"ERROR_CODE":"5","STATUS_MESSAGE":"x","SEVERITY":"SEVERE"}}. A non-zero
     * ERROR_CODE is wrapped under STATUS. Anything else, including code "0", passes through
     * unchanged.
     */
    public static JSONObject formatStatusResponse(Long productId, JSONObject responseJson) throws JSONException {
        JSONObject retJson = new JSONObject();
        if(responseJson != null) {
            if (responseJson.has("response")) {
                retJson = responseJson.getJSONObject("response");
            } else if (responseJson.has("STATUS_CODE") && !responseJson.optString("STATUS_CODE").equals("0")) {
                JSONObject status = new JSONObject();
                status.put("ERROR_CODE", responseJson.opt("STATUS_CODE"));
                status.put("STATUS_MESSAGE", responseJson.opt("STATUS_MSG"));
                status.put("SEVERITY", "SEVERE");
                retJson.put("STATUS", status);
            } else if (responseJson.has("ERROR_CODE") && !responseJson.optString("ERROR_CODE").equals("0")) {
                // Code 00000006, API not found, gets the unsupported-version message key. Then the
                // version check runs; when it throws, its message is parsed as JSON and replaces
                // the status.
                if(responseJson.optString("ERROR_CODE").equals("00000006")){
                    responseJson.put("STATUS_MESSAGE","ads.admin.integration_settings.message.unsupported_version");
                    try {
                        VersionManager.isVersionCompatible(productId);
                    } catch (Exception ex) {
                        responseJson = new JSONObject(ex.getMessage());
                    }
                }
                retJson.put("STATUS", responseJson);
            } else {
                retJson = responseJson;
            }
        }
        else {
            // A null reply also runs the version check. If the check does not throw, STATUS is put
            // with a null value, which org.json drops, so an empty object comes back. An exception
            // message that is not JSON makes the JSONException propagate.
            try {
                VersionManager.isVersionCompatible(productId);
            } catch (Exception ex) {
                responseJson = new JSONObject(ex.getMessage());
            }
            retJson.put("STATUS", responseJson);
        }
        return retJson;
    }

    /**
     * A miss reloads the whole map once and retries. An unknown name returns null after that
     * reload, so each miss on it queries the database again.
     */
    public static Long getProductId(String productName) {

        Long productId = PRODUCT_NAME_VS_ID_MAP.get(productName);
        if (productId == null) {
            // Update the product id cache map
            updateProductNameVsIdMap();
            productId = PRODUCT_NAME_VS_ID_MAP.get(productName);
        }
        return productId;
    }

    public static Long getProductIdFromSeq(String productSeqNo) {

        Long productId = PRODUCT_SEQ_VS_ID_MAP.get(productSeqNo);
        if (productId == null) {
            // Update the product id cache map
            updateProductSeqVsIdMap();
            productId = PRODUCT_SEQ_VS_ID_MAP.get(productSeqNo);
        }
        return productId;
    }

    public static Long getProductIdFromTag(String tag) {

        Long productId = PRODUCT_TAG_VS_ID_MAP.get(tag);
        if (productId == null) {
            // Update the product id cache map
            updateProductTagVsIdMap();
            productId = PRODUCT_TAG_VS_ID_MAP.get(tag);
        }
        return productId;
    }

    /**
     * Rows are only added or overwritten and the map is never cleared here, so names of products
     * removed from ADSProducts keep their old ids.
     */
    private static synchronized void updateProductNameVsIdMap() {
        try {
            DataObject dao = CommonUtil.getPersistenceLite().get("ADSProducts", (Criteria) null);
            Iterator<Row> iter = dao.getRows("ADSProducts");

            while (iter.hasNext()) {
                Row row = iter.next();
                PRODUCT_NAME_VS_ID_MAP.put((String) row.get("PRODUCT_NAME"), (Long) row.get("PRODUCT_ID"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    private static synchronized void updateProductSeqVsIdMap() {
        try {

            // Cleared first so that sequence numbers no longer present in ADSProductDetails drop
            // out of the cache.
            PRODUCT_SEQ_VS_ID_MAP.clear();

            DataObject dao = CommonUtil.getPersistenceLite().get("ADSProductDetails", (Criteria) null);
            Iterator<Row> iter = dao.getRows("ADSProductDetails");

            while (iter.hasNext()) {
                Row row = iter.next();
                PRODUCT_SEQ_VS_ID_MAP.put((String) row.get("SEQUENCE_ID"), (Long) row.get("PRODUCT_ID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like the name map, the tag map is never cleared, only added to or overwritten.
     */
    private static synchronized void updateProductTagVsIdMap() {
        try {
            DataObject dao = CommonUtil.getPersistenceLite().get("ADSProducts", (Criteria) null);
            Iterator<Row> iter = dao.getRows("ADSProducts");

            while (iter.hasNext()) {
                Row row = iter.next();
                PRODUCT_TAG_VS_ID_MAP.put((String) row.get("TAG_NAME"), (Long) row.get("PRODUCT_ID"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts through toString. For example, the string "42" or the Integer 42 gives 42L, while
     * "" and "null" give null. Text that fails to parse, such as "abc", is logged as a warning and
     * gives null.
     */
    public static Long getLongValue(Object val) {
        try {
            if (val == null) {
                return null;
            } else if (val instanceof Long) {
                return (Long) val;
            } else if ("".equals(val.toString()) || "null".equals(val.toString())) {
                return null;
            } else {
                return Long.valueOf(val.toString());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Failed to parse to long, value:" + val);
            return null;
        }
    }

    public static boolean isBulkSyncDisabled() {
        // The skip_bulk_data_sync service property defaults to "false", so bulk sync stays enabled
        // unless it is set.
        return Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.dbsync.skip_bulk_data_sync", "false"));
    }

    public static void setIntegrationType(String integType) {
        // Stored under this server's own product id, which is the id isIntegUpdate reads back.
        setDBSyncParamValue(CommonUtil.getProductId(), "INTEG_TYPE", integType);

    }

    public static boolean isIntegUpdate() {
        Long productId = CommonUtil.getProductId();
        String paramName = "INTEG_TYPE";
        // True only when the stored INTEG_TYPE equals "UPDATE", ignoring case; a missing value
        // gives false.
        if ("UPDATE".equalsIgnoreCase(DBSyncModulesContainer.getADSDBSyncParamValue(productId, paramName))) {
            return true;
        }
        return false;
    }

    /**
     * Inserts a row when no row exists for this product and param name, and otherwise updates the
     * first matching row. Errors are printed and swallowed.
     */
    public static void setDBSyncParamValue(Long productId, String paramName, String paramValue) {
        try {
            String tableName = "ADSDBSyncParams";
            Persistence p = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            DataObject dataObject = p.get(tableName, c);
            if (dataObject.isEmpty()) {
                // insert new record
                Row r = new Row(tableName);
                r.set("PRODUCT_ID", productId);
                r.set("PARAM_NAME", paramName);
                r.set("PARAM_VALUE", paramValue);
                dataObject.addRow(r);
            } else {
                // update the value
                Row r = dataObject.getFirstRow(tableName);
                r.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(r);
            }
            // A single update call persists either the newly added row or the modified one.
            p.update(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isBatchSyncFeatureEnabledProduct(Long productId) {
        try {
            // The comma-separated BATCH_SYNC_PRODUCTS list is read from this server's own params,
            // not from the given product's. Entries are not trimmed, so in "A, B" the entry " B"
            // does not match the name "B".
            String moduleDetails = DBSyncModulesContainer.getADSDBSyncParamValue(CommonUtil.getProductId(), "BATCH_SYNC_PRODUCTS");
            if (moduleDetails != null) {
                String[] modules = moduleDetails.split(",");
                for (String name : modules) {
                    if (name.equalsIgnoreCase(CommonUtil.getProductName(productId))) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Walks server.dir/Patch recursively and deletes each regular file whose bare file name is in
     * the set, so matching names in subfolders are deleted too. A failed delete is logged and the
     * walk continues; a failure to list the folder is logged once.
     */
    public static void removePPMPatchFiles(HashSet<String> files) {
        LOGGER.info("removePPMPatchFiles() started");
        Path patchFolder = Paths.get(System.getProperty("server.dir"), "Patch");
        try {
            try (Stream<Path> walk = Files.walk(patchFolder)) {
                walk.filter(filePath -> Files.isRegularFile(filePath)).forEach(patchFile -> {
                    try {
                        if(files.contains(patchFile.getFileName().toString())){
                            Files.delete(patchFile);
                        }
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Failed to delete jar from patch folder:" + e.getMessage(), e);
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.severe("Failed to list patch folder" + e.getMessage());
        }
    }
    /**
     * Collects the distinct domain names of logins outside the ADS_AUTHENTICATION domain and pairs
     * each with its flat name. The HashSet removes duplicates, so the output order is not defined.
     * On a failure while reading rows, the array returned is still empty.
     */
    public static JSONArray getDomainListWithTechConfigured() {
        JSONArray domainListVsTechConfigured = new JSONArray();
        HashSet<String> domainListSet = new HashSet<>();
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), ADSDefaultAuthenticator.ADS_AUTHENTICATION, QueryConstants.NOT_EQUAL));
            DataObject technicianConfiguredDomainListDO = CommonUtil.getPersistence().get(selectQuery);
            Iterator rows = technicianConfiguredDomainListDO.getRows("AaaLogin");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                domainListSet.add(row.get("DOMAINNAME").toString());
            }

            for (String key : domainListSet) {
                JSONObject json = new JSONObject();
                json.put("DOMAIN_NAME", key);
                json.put("DOMAIN_FLAT_NAME", ADSDomainHandler.getDomainFlatName(key));
                domainListVsTechConfigured.put(json);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting domain details for configured technician ", e.getMessage());
        }
        return domainListVsTechConfigured;
    }

    public static String getChildPublicKey(StringBuilder url, Properties properties) throws Exception {
        String publicKey = null;
        RestAPI api = new RestAPI();
        api.execute(url, properties);
        JSONObject json = api.getResponseJSON();
        // optInt returns 0 when STATUS_CODE is missing, so a reply without a status code but with
        // PUBLIC_KEY still yields the key.
        if (json != null && json.optInt("STATUS_CODE") == 0) {
            publicKey = json.optString("PUBLIC_KEY");
        }
        return publicKey;
    }

    /**
     * Looks up the session row by the JSESSIONIDSSO attribute of the HTTP session. SESSION_ID is
     * cast to Long and unboxed, so a null value throws.
     */
    public static long getSessionID(HttpSession session) {
        Criteria criteria = new Criteria(new Column("AaaAccHttpSession", "SSO_ID"), session.getAttribute("JSESSIONIDSSO"), QueryConstants.EQUAL);
        return (Long) DBUtil.getFirstRow("AaaAccHttpSession", criteria).get("SESSION_ID");
    }

    /**
     * Returns PASSWORD from the first DBCredentialsAudit row for a fixed user name. It gives an
     * empty string when no row matches or the lookup fails.
     */
    public static String getSuperUserPassword() {
        String superUserPassword = "";
        try {
            DataObject dao = DataAccess.get("DBCredentialsAudit", new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));
            Iterator<Row> iterator = dao.getRows("DBCredentialsAudit");
            if (iterator.hasNext()) {
                Row row = iterator.next();
                superUserPassword = ((String) row.get("PASSWORD"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting super user password from DB: ", e);
        }
        return superUserPassword;
    }

}
