package com.calvodex.log360.server.devicemanagement;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.client.admin.IntegrationSettingsAPI;
import com.calvodex.log360.server.devicemanagement.autoallocation.AutoAllocationUtil;
import com.calvodex.log360.server.domain.HostHandler;
import com.calvodex.log360.server.metrack.METrackHandler;
import com.calvodex.log360.server.util.Log360Util;
import com.calvodex.log360.server.util.ObjectHandler;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManagementUtil {
    private static final Logger LOGGER = Logger.getLogger(DeviceManagementUtil.class.getName());

    /**
     * Gate for the integration hooks below: true when at least one LOG360DeviceAllocationSettings
     * row exists for the product. It reads through the cached persistence, unlike most lookups
     * here, which use getPersistenceLite.
     */
    private static boolean isProductSupportedForDeviceAlloc(Long productId) throws DataAccessException {
        boolean retVal = false;
        Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        DataObject dao = CommonUtil.getCachedPersistence().get("LOG360DeviceAllocationSettings", cri);
        if (dao.size("LOG360DeviceAllocationSettings") > 0) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Creates or refreshes the product's parent component row after an integration change. No
     * COMPONENT_ID is put in the properties, so handleChildComponents looks up (and, if absent,
     * creates) the row with a null CHILD_COMPONENT_ID and IS_PARENT_COMPONENT true. Products
     * without a settings row are ignored.
     */
    public static void updateProductIntegrationChanges(Long productId, JSONObject productSettings) {
        try {
            if (!isProductSupportedForDeviceAlloc(productId)) return;
            // Runs first because it also writes HAS_CHILD_COMPONENTS and IS_SUPPORTED to the
            // settings row, and its result decides the component TYPE through IS_DISTRIBUTED.
            boolean isDistributed = updateIfProductHasChildComponents(productId);
            String productName = CommonUtil.getProductName(productId.toString());
            Properties prop = new Properties();
            prop.put("PRODUCT_ID", productId);
            prop.put("NAME", productName);
            prop.put("PRODUCT_NAME", productName);
            prop.put("IS_PARENT_COMPONENT", String.valueOf(true));
            // JSONObject.get throws when IS_ENABLED is missing; the exception lands in the catch
            // below and no component change is made.
            prop.put("STATUS", String.valueOf(productSettings.get("IS_ENABLED")));
            prop.put("IS_DISTRIBUTED", String.valueOf(isDistributed));
            // Operation 1 is the add-or-update path of handleChildComponents.
            handleChildComponents(prop, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tears down everything device allocation holds for a product, in this order: component rows
     * with their allocation policies, then the synced domain and workgroup objects, then the
     * deleted-device records. Each step swallows its own errors, so a failure in one does not stop
     * the next.
     */
    public static void removeProductIntegrationChanges(Long productId) {
        try {
            if (!isProductSupportedForDeviceAlloc(productId)) return;
            LOGGER.log(Level.INFO, "Removing device allocation starts for product:" + productId);
            Properties prop = new Properties();
            prop.put("PRODUCT_ID", productId);
            prop.put("IS_PARENT_COMPONENT", String.valueOf(true));
            // With operation 3 and IS_PARENT_COMPONENT true, handleChildComponents drops the
            // parent filter, so every component row of the product, parent and children, is
            // deleted.
            handleChildComponents(prop, 3);
            removeSyncedObjects(productId);
            removeDeletedDevices(productId);
            LOGGER.log(Level.INFO, "Removing device allocation ends for product:" + productId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches a product between manual and automatic allocation in two phases. The flag is first
     * saved and reported to METrackHandler; any failure there becomes UNABLE_TO_SAVE_SETTINGS and
     * the scheduler is not touched. Only when switching to automatic is the AutoAllocationTask
     * brought forward, and a failure there becomes AUTO_ALLOCATION_SCHEDULE_FAILED even though the
     * flag is already saved.
     */
    public static void updateAllocationType(Long productId, boolean isAutomatic) throws BaseStatusCode {
        LOGGER.log(Level.INFO, "updateAllocationType: updating auto allocation status started for product:" + productId + " | isAutomatic:" + isAutomatic);
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("LOG360DeviceAllocationSettings");
            updateQuery.setUpdateColumn("IS_AUTOMATIC", isAutomatic);
            Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            updateQuery.setCriteria(cri);
            CommonUtil.getPersistence().update(updateQuery);
            // Runs only after the database update returned, so usage tracking reflects a stored
            // value.
            METrackHandler.updateDeviceAllocationStatus(productId, isAutomatic);
        } catch (Exception ex) {
            throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNABLE_TO_SAVE_SETTINGS);
        }
        try {
            if (isAutomatic) {
                LOGGER.log(Level.INFO, "updateAllocationType: starting auto allocation schedule");
                // The Scheduler bean is looked up by name and the task id resolved from its task
                // name on each call.
                Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
                Long taskId = Log360Util.getTaskID("AutoAllocationTask");
                scheduler.preponeTask(taskId);
            }
        } catch (Exception ex) {
            throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.AUTO_ALLOCATION_SCHEDULE_FAILED);
        }
        LOGGER.log(Level.INFO, "updateAllocationType: updating auto allocation status finished");
    }

    /**
     * Asks IntegrationSettingsAPI whether the product's server is distributed and stores that as
     * HAS_CHILD_COMPONENTS, marking the product IS_SUPPORTED. The flag is returned even if the
     * write fails; it stays false if the API call itself throws. Nothing is written when the
     * settings row is missing.
     */
    private static boolean updateIfProductHasChildComponents(Long productId) {
        boolean isDistributed = false;
        try {
            LOGGER.log(Level.INFO, "Updating if child component present for productId:" + productId);

            isDistributed = IntegrationSettingsAPI.isServerDistributed(productId);
            Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistenceLite().get("LOG360DeviceAllocationSettings", cri);
            if (!dao.isEmpty()) {
                Row row = dao.getFirstRow("LOG360DeviceAllocationSettings");
                row.set("HAS_CHILD_COMPONENTS", isDistributed);
                row.set("IS_SUPPORTED", true);
                dao.updateRow(row);
                CommonUtil.getPersistenceLite().update(dao);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isDistributed;
    }

    /**
     * Reads HAS_CHILD_COMPONENTS from the product's settings row; a product without a row counts
     * as not distributed. Many branches below switch between child components and the single
     * parent component on this value.
     */
    public static boolean hasChildComponents(Long productId) throws DataAccessException {
        boolean retVal = false;
        Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        DataObject dao = CommonUtil.getPersistenceLite().get("LOG360DeviceAllocationSettings", cri);
        if (!dao.isEmpty()) {
            retVal = (boolean) dao.getFirstValue("LOG360DeviceAllocationSettings", "HAS_CHILD_COMPONENTS");
        }
        return retVal;
    }

    /**
     * Returns IS_AUTOMATIC from the product's settings row, or false when the product has no row.
     */
    public static boolean getDeviceAutoAllocationStatus(Long productId) throws DataAccessException {
        boolean status = false;
        Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        DataObject dao = CommonUtil.getPersistenceLite().get("LOG360DeviceAllocationSettings", cri);
        if (!dao.isEmpty()) {
            Row row = dao.getFirstRow("LOG360DeviceAllocationSettings");
            status = (boolean) row.get("IS_AUTOMATIC");
        }
        return status;
    }

    /**
     * Lists every device-allocation product, integrated or not, in PRIORITY order from one joined
     * read. Name and tag come from the ADSProducts row in the same DataObject. Products that are
     * not integrated also get an ERROR block with a download link and a localized message naming
     * the product.
     */
    public static JSONArray getSupportedProductsDetails(ResourceBundle rb) throws Exception {
        JSONArray jsonArray = new JSONArray();
        DataObject dao = getDeviceAllocationProductsDataObject(false);
        if (!dao.isEmpty()) {
            Iterator<Row> iter = dao.getRows("LOG360DeviceAllocationSettings");
            while (iter.hasNext()) {
                Row row = iter.next();
                JSONObject json = new JSONObject();
                Long productId = (Long) row.get("PRODUCT_ID");
                json.put("PRODUCT_ID", productId);
                json.put("IS_DISTRIBUTED", row.get("HAS_CHILD_COMPONENTS"));
                Criteria cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                // Filtered in memory on the already fetched DataObject; the inner join guarantees
                // a matching ADSProducts row for each settings row.
                Row row2 = dao.getRow("ADSProducts", cri);
                json.put("PRODUCT_NAME", row2.get("DISPLAY_NAME"));
                json.put("TAG_NAME", row2.get("TAG_NAME"));

                cri = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                row2 = dao.getRow("ADSProductDetails", cri);
                // Integration is decided by whether the left-joined ADSProductDetails row exists,
                // not by its IS_INTEGRATED value.
                boolean isIntegrated = (row2 != null);
                json.put("IS_INTEGRATED", isIntegrated);
                if (!isIntegrated) {
                    JSONObject errorData = new JSONObject();
                    // The value from CommonUtil.getDownloadUrl is used as a resource bundle key,
                    // so the bundle must contain it or ResourceBundle.getString throws and the
                    // whole method fails.
                    errorData.put("LINK", rb.getString(CommonUtil.getDownloadUrl(json.optString("TAG_NAME", null))));
                    errorData.put("ERROR_CODE", "00000001");
                    errorData.put("STATUS_MESSAGE", MessageFormat.format(rb.getString("ads.admin.integration_settings.message.product_not_integrated"), json.optString("PRODUCT_NAME", null)));
                    errorData.put("SEVERITY", "ERROR");
                    errorData.put("PRODUCT_NAME", json.optString("PRODUCT_NAME", null));
                    json.put("ERROR", errorData);
                }
                jsonArray.put(json);
            }
        }
        return jsonArray;
    }

    /**
     * Maps each local COMPONENT_ID of the product to the id the product itself uses. A component's
     * value is its CHILD_COMPONENT_ID; when the product has more than one component row, a row
     * without CHILD_COMPONENT_ID maps to its own COMPONENT_ID instead. Example: parent 10 with no
     * child id and child 11 with child id 501 give {10=10, 11=501}; a product with only parent 10
     * gives {10=null}.
     */
    public static Map<Long, Long> getCompIdVsOrigCompIdMap(Long productId) throws DataAccessException {
        Map<Long, Long> map = new HashMap<>();
        Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        DataObject dao = CommonUtil.getPersistenceLite().get("ADSProductComponents", cri);
        Iterator<Row> iter = dao.getRows("ADSProductComponents");
        while (iter.hasNext()) {
            Row row = iter.next();
            Long orgCompId = (Long) row.get("CHILD_COMPONENT_ID");
            // Searches the fetched rows for any other component of the same product; the
            // PRODUCT_ID condition always holds here, so only the COMPONENT_ID inequality matters.
            Row row2 = dao.getRow("ADSProductComponents", new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), row.get("PRODUCT_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSProductComponents", "COMPONENT_ID"), row.get("COMPONENT_ID"), QueryConstants.NOT_EQUAL)));
            if (row2 != null) {
                orgCompId = (row.get("CHILD_COMPONENT_ID") != null) ? (Long) row.get("CHILD_COMPONENT_ID") : (Long) row.get("COMPONENT_ID");
            }
            map.put((Long) row.get("COMPONENT_ID"), orgCompId);
        }
        return map;
    }

    /**
     * Reverse map from CHILD_COMPONENT_ID to COMPONENT_ID. A null productId reads all products.
     * Parent rows contribute a null key, and when two rows share a key the later row read replaces
     * the earlier one.
     */
    public static Map<Long, Long> getOrigCompIdVsCompIdMap(Long productId) throws DataAccessException {
        Map<Long, Long> map = new HashMap<>();
        Criteria cri = null;
        if (productId != null) {
            cri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        }
        DataObject dao = CommonUtil.getPersistenceLite().get("ADSProductComponents", cri);
        Iterator<Row> iter = dao.getRows("ADSProductComponents");
        while (iter.hasNext()) {
            Row row = iter.next();
            map.put((Long) row.get("CHILD_COMPONENT_ID"), (Long) row.get("COMPONENT_ID"));
        }
        return map;
    }

    /**
     * Groups mapping rows by DOMAIN_ID: each key is a domain id and its list holds the
     * COMPONENT_IDs mapped to that domain, across all products. On a read error the map is
     * returned empty or as far as it was filled.
     */
    public static Map<Long, ArrayList<Long>> getComponentVSDomainMapping() {
        Map<Long, ArrayList<Long>> prop = new HashMap<>();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360ComponentDomainMapping"));
            sql.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dao = CommonUtil.getPersistenceLite().get(sql);
            if (!dao.isEmpty()) {
                Iterator<Row> iter = dao.getRows("LOG360ComponentDomainMapping");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (prop.containsKey(row.get("DOMAIN_ID"))) {
                        ArrayList<Long> list = prop.get(row.get("DOMAIN_ID"));
                        list.add((Long) row.get("COMPONENT_ID"));
                        // The list was changed in place, so this put only stores the same
                        // reference again.
                        prop.put((Long) row.get("DOMAIN_ID"), list);
                    } else {
                        ArrayList<Long> list = new ArrayList<>();
                        list.add((Long) row.get("COMPONENT_ID"));
                        prop.put((Long) row.get("DOMAIN_ID"), list);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Resolves a domain's name in two steps: a mapping for this product's components first, then
     * any mapping with that DOMAIN_ID whatever the product. When neither exists, or when productId
     * or domainId is null (they unbox to long), the exception is printed and null is returned.
     */
    public static String getDomainName(Long productId, Long domainId) {
        try {
            DataObject dao = getComponentDomainMappingDO(productId, domainId);
            if (!dao.isEmpty()) {
                Row r = dao.getFirstRow("LOG360ComponentDomainMapping");
                return (String) r.get("DOMAIN_NAME");
            }
            Criteria cri = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            dao = CommonUtil.getPersistenceLite().get("LOG360ComponentDomainMapping", cri);
            Row row = dao.getFirstRow("LOG360ComponentDomainMapping");
            return (String) row.get("DOMAIN_NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inner join of components to their domain mappings, so components without a mapping are left
     * out; the result holds both tables' rows for the product and domain.
     */
    public static DataObject getComponentDomainMappingDO(long productId, long domainId) throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ADSProductComponents"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        sql.addJoin(new Join("ADSProductComponents", "LOG360ComponentDomainMapping", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
        Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        return CommonUtil.getPersistenceLite().get(sql);
    }

    /**
     * True when at least one component of the product has a mapping for the domain id.
     */
    public static boolean isDomainConfigured(long productId, long domainId) throws DataAccessException {
        return !getComponentDomainMappingDO(productId, domainId).isEmpty();
    }

    /**
     * Groups the product's workgroup configuration rows by WORKGROUP_ID, each list holding the
     * CHILD_COMPONENT_IDs that reported that workgroup. Errors leave the map empty or partly
     * filled.
     */
    public static Map<Long, ArrayList<Long>> getOrigComponentVSWorkgroupMapping(Long productId) {
        Map<Long, ArrayList<Long>> prop = new HashMap<>();
        try {
            Criteria cri = new Criteria(Column.getColumn("LOG360WorkgroupConfiguration", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360WorkgroupConfiguration"));
            sql.addSelectColumn(Column.getColumn(null, "*"));
            sql.setCriteria(cri);
            DataObject dao = CommonUtil.getPersistenceLite().get(sql);
            if (!dao.isEmpty()) {
                Iterator<Row> iter = dao.getRows("LOG360WorkgroupConfiguration");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (prop.containsKey(row.get("WORKGROUP_ID"))) {
                        ArrayList<Long> list = prop.get(row.get("WORKGROUP_ID"));
                        list.add((Long) row.get("CHILD_COMPONENT_ID"));
                        prop.put((Long) row.get("WORKGROUP_ID"), list);
                    } else {
                        ArrayList<Long> list = new ArrayList<>();
                        list.add((Long) row.get("CHILD_COMPONENT_ID"));
                        prop.put((Long) row.get("WORKGROUP_ID"), list);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Returns the settings rows of every product with automatic allocation on, serialized by
     * Do2JsonConverter, and read through the full persistence rather than the lite one.
     */
    public static String getDeviceAllocationSettingsJSON() throws DataAccessException, JSONException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DeviceAllocationSettings"));
        Criteria c = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "IS_AUTOMATIC"), true, QueryConstants.EQUAL);
        sql.addSelectColumn(Column.getColumn(null, "*"));
        sql.setCriteria(c);
        return Do2JsonConverter.getSerializedJsonString(CommonUtil.getPersistence().get(sql));
    }

    /**
     * Collects component details for every relevant component of a product into one JSON object.
     * For a distributed product only components with a CHILD_COMPONENT_ID are queried; otherwise
     * every component row is. Each component is asked in parallel through the single-component
     * overload, and the answers are merged, so the result mixes keys from all components.
     */
    public static JSONObject getComponentDetails(Long productId, String compOperation) {
        JSONObject retJson = new JSONObject();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DeviceAllocationSettings"));
            sql.addSelectColumn(Column.getColumn(null, "*"));
            sql.addJoin(new Join("LOG360DeviceAllocationSettings", "ADSProductComponents", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
            // The inner join returns nothing for a product without a settings row, which leaves
            // the result empty.
            sql.setCriteria(new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL));

            DataObject dao = CommonUtil.getPersistenceLite().get(sql);
            if (!dao.isEmpty()) {
                Row prodRow = dao.getFirstRow("LOG360DeviceAllocationSettings");
                // A NOT_EQUAL criterion against null selects rows whose CHILD_COMPONENT_ID is set;
                // a null criterion keeps every row of the product.
                Criteria cri = ((boolean) prodRow.get("HAS_CHILD_COMPONENTS")) ? new Criteria(Column.getColumn("ADSProductComponents", "CHILD_COMPONENT_ID"), null, QueryConstants.NOT_EQUAL) : null;
                List<Row> rowList = DBUtil.getListOfRows(dao, "ADSProductComponents", cri);
                // Calls run concurrently on the common fork-join pool. The JSONObject is not
                // thread-safe, hence each put is synchronized; if two components return the same
                // key, whichever finishes last wins.
                rowList.parallelStream().forEach(row -> {
                    try {
                        Long origCompId = (Long) row.get("CHILD_COMPONENT_ID");
                        // Components without a product-side id are sent as -1, and the product
                        // answers under the key "-1".
                        origCompId = (origCompId == null) ? -1 : origCompId;
                        JSONObject resp = getComponentDetails(productId, origCompId, compOperation);
                        if (resp != null) {
                            Iterator<String> iter2 = resp.keys();
                            while (iter2.hasNext()) {
                                String key = iter2.next();
                                // The "-1" key is replaced by the local COMPONENT_ID so answers
                                // stay apart. Example: parent row 10 with no child id is requested
                                // as -1 and its answer {"-1": {...}} is stored under "10".
                                if (key.equals("-1")) {
                                    key = row.get("COMPONENT_ID").toString();
                                    synchronized (retJson) { retJson.put(key, resp.get("-1")); }
                                } else {
                                    synchronized (retJson) { retJson.put(key, resp.get(key)); }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retJson;
    }

    /**
     * Sends a getComponentDetails operation for one component to the product's DEVICE_MANAGEMENT
     * endpoint and returns the inner "response" object when present, else the whole reply. It
     * returns an empty object on a null reply or any exception, never null.
     */
    public static JSONObject getComponentDetails(Long productId, Long origCompId, String compOperation) {
        JSONObject retJson = new JSONObject();
        try {
            Properties prop = new Properties();
            prop.setProperty("operation", "getComponentDetails");
            prop.setProperty("component_id", String.valueOf(origCompId));
            prop.setProperty("comp_operation", compOperation);
            // Without a user credential on the current thread, the request is marked as a
            // product-user call under the admin technician name.
            if (AuthUtil.getUserCredential() == null) {
                prop.setProperty("isProductUser", String.valueOf(true));
                prop.setProperty("userName", TechnicianUtil.getAdminUserName());
            }
            JSONObject response = Log360Util.executeRestAPI(productId, "DEVICE_MANAGEMENT", prop);
            if (response != null) {
                retJson = response.has("response") ? response.getJSONObject("response") : response;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retJson;
    }

    /**
     * Reads IS_PARENT_COMPONENT for a local COMPONENT_ID; an unknown id or a read error gives
     * false.
     */
    public static boolean isParentComponent(Long componentId) {
        boolean retVal = false;
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistenceLite().get("ADSProductComponents", cri);
            if (dao.size("ADSProductComponents") > 0) {
                retVal = (boolean) dao.getFirstValue("ADSProductComponents", "IS_PARENT_COMPONENT");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Reports the product's inherited device sync settings together with the display names of all
     * other device-allocation products. Names are joined with ", " and the trailing separator is
     * trimmed; for example, settings rows for products 1, 2 and 3 with productId 2 give "Name1,
     * Name3", and no other products give "". The product's IS_ENABLED is copied to
     * IS_INHERITED_DEVICE_SYNC_ENABLED.
     */
    public static JSONObject getInheritedDeviceSyncSettings(Long productId) throws DataAccessException, JSONException {
        String syncedProductNames = "";
        DataObject dao = CommonUtil.getPersistenceLite().get("LOG360DeviceAllocationSettings", (Criteria) null);
        if (!dao.isEmpty()) {
            StringBuilder names = new StringBuilder();
            Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "PRODUCT_ID"), productId, QueryConstants.NOT_EQUAL);
            Iterator<Row> iter = dao.getRows("LOG360DeviceAllocationSettings", cri);
            while (iter.hasNext()) {
                Row row2 = iter.next();
                names.append(CommonUtil.getProductDisplayName((Long) row2.get("PRODUCT_ID")));
                names.append(", ");
            }
            // A non-empty builder always ends with ", ", so cutting two characters removes exactly
            // that separator.
            syncedProductNames = (names.length() > 2) ? names.substring(0, names.length() - 2) : names.toString();
        }

        Properties prop = new Properties();
        prop.setProperty("operation", "getInheritedDeviceSyncSettings");
        // The product's reply goes through Log360Util.formatStatusResponse before any keys are
        // read from it.
        JSONObject retJson = Log360Util.formatStatusResponse(productId, Log360Util.executeRestAPI(productId, "DEVICE_MANAGEMENT", prop));
        if (retJson.has("IS_ENABLED")) {
            retJson.put("IS_INHERITED_DEVICE_SYNC_ENABLED", retJson.getBoolean("IS_ENABLED"));
        }
        retJson.put("SYNC_PRODUCT_NAMES", syncedProductNames);
        return retJson;
    }

    /**
     * Forwards the whole params object as a string to the product's
     * updateInheritedDeviceSyncSettings operation. params must carry productId, since
     * JSONObject.getLong throws otherwise and the JSONException reaches the caller.
     */
    public static JSONObject updateInheritedDeviceSyncSettings(JSONObject params) throws JSONException {
        LOGGER.log(Level.INFO, "updateInheritedDeviceSyncSettings:: starts params:" + params);
        Long productId = params.getLong("productId");

        Properties prop = new Properties();
        prop.setProperty("operation", "updateInheritedDeviceSyncSettings");
        prop.setProperty("params", params.toString());
        JSONObject retJson = Log360Util.formatStatusResponse(productId, Log360Util.executeRestAPI(productId, "DEVICE_MANAGEMENT", prop));
        LOGGER.log(Level.INFO, "updateInheritedDeviceSyncSettings:: ends status:" + retJson.optBoolean("IS_SUCCESS"));
        return retJson;
    }

    /**
     * Builds the category dropdown for device allocation: an "All" option for the default admin, a
     * domain group that is always present even if empty, and a workgroup group shown when it has
     * entries or for the default admin. The preselected category is All for the default admin,
     * else the first domain, else the first workgroup. When there are neither domains nor
     * workgroups, NO_DOMAIN_OR_WORKGROUP is thrown, also for the default admin.
     */
    public static JSONObject getCategoryDetails(Long productId, ADSResourceBundle bundle) throws Exception {
        JSONObject retJson = new JSONObject();
        JSONArray items = new JSONArray();
        JSONObject option = new JSONObject();
        if (UserHandler.isDefaultAdmin()) {
            option.put("CLIENT_VALUE", bundle.getString("itsf_alldevices"));
            option.put("SERVER_VALUE", "All");
            items.put(option);
            retJson.put("selectedCategory", "All");
            retJson.put("selectedCatType", "ALL");
        }
        // May throw when a non-distributed product reports an error code; the exception reaches
        // the caller unchanged.
        JSONArray domainArr = getDomainDetailsFromProductId(productId);
        option = new JSONObject();
        option.put("LABEL", bundle.getString("ads.admin.device_allocation.policy.domain"));
        option.put("ID", "DOMAIN");
        option.put("CLASS", "legend verdana");
        option.put("OPT_GROUP", domainArr);
        items.put(option);
        // SERVER_VALUE of a domain entry is the domain name, so the selection uses the name, not
        // the flat name.
        if (!UserHandler.isDefaultAdmin() && domainArr.length() > 0) {
            retJson.put("selectedCategory", domainArr.getJSONObject(0).optString("SERVER_VALUE"));
            retJson.put("selectedCatType", "DOMAIN");
        }
        JSONArray wkgArr = getWorkGroups(productId, bundle);
        if ((wkgArr.length() > 0) || UserHandler.isDefaultAdmin()) {
            option = new JSONObject();
            option.put("LABEL", bundle.getString("ads.admin.device_allocation.policy.workgroup"));
            option.put("ID", "WORKGROUP");
            option.put("CLASS", "legend verdana");
            option.put("OPT_GROUP", wkgArr);
            items.put(option);
            if ((!UserHandler.isDefaultAdmin() && domainArr.length() == 0)) {
                // A non-admin reaches this line only through the wkgArr length test above, so the
                // first element exists.
                retJson.put("selectedCategory", wkgArr.getJSONObject(0).getString("SERVER_VALUE"));
                retJson.put("selectedCatType", "WORKGROUP");
            }
        }
        retJson.put("ITEMS", items);
        // Checked after the response is built, so an empty product still fails rather than
        // returning an empty dropdown.
        if (domainArr.length() == 0 && wkgArr.length() == 0) {
            throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.NO_DOMAIN_OR_WORKGROUP);
        }
        return retJson;
    }

    /**
     * Builds workgroup options. For the one product whose name matches the literal here
     * (case-insensitive), the devices listed under the "workgroup" category are counted through
     * HostHandler, and a single "workgroup" option is produced only when that count is above zero.
     * For other products, each distinct WORKGROUP_NAME from the product's configuration rows
     * becomes an option, in the order first read.
     */
    private static JSONArray getWorkGroups(Long productId, ADSResourceBundle bundle) throws DataAccessException, JSONException {
        JSONArray jarr = new JSONArray();
        if (CommonUtil.getProductName(productId.toString()).equalsIgnoreCase("CalvoDex ADAudit Plus")) {
            JSONObject req = new JSONObject();
            req.put("productId", productId);
            req.put("categoryName", "workgroup");
            req.put("categoryType", "WORKGROUP");
            req.put("searchQuery", new JSONObject());
            req.put("selectedStatusFilter", new JSONArray());
            JSONObject resp = HostHandler.getDevices(productId, req, bundle.getLocale());
            // optInt falls back to 0 when totalCount is missing or not a number, which produces no
            // option.
            if (resp.optInt("totalCount", 0) > 0) {
                JSONObject json = new JSONObject();
                json.put("CLIENT_VALUE", bundle.getString("ads.admin.device_allocation.common.workgroup_servers"));
                json.put("SERVER_VALUE", "workgroup");
                jarr.put(json);
            }
        } else {
            HashSet<String> wkgNameSet = new HashSet<>();
            Criteria cri = new Criteria(Column.getColumn("LOG360WorkgroupConfiguration", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistenceLite().get("LOG360WorkgroupConfiguration", cri);
            Iterator<Row> iter = dao.getRows("LOG360WorkgroupConfiguration");
            while (iter.hasNext()) {
                Row row = iter.next();
                JSONObject json = new JSONObject();
                String wkgName = (String) row.get("WORKGROUP_NAME");
                // Rows from several components may repeat a workgroup name; the set keeps one
                // option per name.
                if (!wkgNameSet.contains(wkgName)) {
                    json.put("CLIENT_VALUE", wkgName);
                    json.put("SERVER_VALUE", wkgName);
                    jarr.put(json);
                    wkgNameSet.add(wkgName);
                }
            }
        }
        return jarr;
    }

    /**
     * Lists the product's child components as options whose SERVER_VALUE is the product-side
     * CHILD_COMPONENT_ID. With includeAll, an "All" option with value -1 is put first, but only
     * when child rows exist. A distributed product with no child rows gets an ERROR entry with
     * code 8. The selection is -1 with the "All" label when includeAll is set or nothing was
     * found, otherwise the first child.
     */
    public static JSONObject getChildComponents(Long productId, Boolean includeAll, ResourceBundle rb) throws DataAccessException, JSONException {
        JSONObject retJson = new JSONObject();
        JSONArray jarr = new JSONArray();
        Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("ADSProductComponents", "IS_PARENT_COMPONENT"), false, QueryConstants.EQUAL));

        DataObject dao = CommonUtil.getPersistenceLite().get("ADSProductComponents", cri);
        if (!dao.isEmpty()) {
            if (includeAll) {
                JSONObject json = new JSONObject();
                json.put("CLIENT_VALUE", rb.getString("ads.admin.autobackup.select_All"));
                json.put("SERVER_VALUE", -1L);
                jarr.put(json);
            }
            Iterator<Row> iter = dao.getRows("ADSProductComponents");
            while (iter.hasNext()) {
                Row row = iter.next();
                JSONObject json = new JSONObject();
                json.put("CLIENT_VALUE", row.get("DISPLAY_NAME"));
                json.put("SERVER_VALUE", row.get("CHILD_COMPONENT_ID"));
                jarr.put(json);
            }
        }
        retJson.put("COMPONENTS", jarr);
        // jarr can only be empty when no child rows were read, because the "All" option is added
        // only inside the non-empty branch.
        if (jarr.length() == 0 && hasChildComponents(productId)) {
            JSONObject error = new JSONObject();
            error.put("ERROR_CODE", 8);
            error.put("STATUS_MESSAGE", rb.getString("ads.admin.device_allocation.statusmsg.no_managed_server_added"));
            error.put("SEVERITY", "ERROR");
            error.put("I18N_RESOLVED", true);
            retJson.put("ERROR", error);
        }
        if (includeAll || (jarr.length() == 0)) {
            retJson.put("SELECTED_COMPONENT", -1L);
            retJson.put("SELECTED_COMPONENT_VALUE", rb.getString("ads.admin.autobackup.select_All"));
        } else {
            retJson.put("SELECTED_COMPONENT", jarr.getJSONObject(0).get("SERVER_VALUE"));
            retJson.put("SELECTED_COMPONENT_VALUE", jarr.getJSONObject(0).get("CLIENT_VALUE"));
        }
        return retJson;
    }

    /**
     * Returns the CHILD_COMPONENT_IDs of the product's non-parent components in read order; an
     * empty list means the product has no child rows.
     */
    public static ArrayList<Long> getProductListIds(Long productId) throws DataAccessException {
        ArrayList<Long> origCompIdList = new ArrayList<>();
        Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("ADSProductComponents", "IS_PARENT_COMPONENT"), false, QueryConstants.EQUAL));

        DataObject dao = CommonUtil.getPersistenceLite().get("ADSProductComponents", cri);
        if (!dao.isEmpty()) {
            Iterator<Row> iter = dao.getRows("ADSProductComponents");
            while (iter.hasNext()) {
                Row row = iter.next();
                origCompIdList.add((Long) row.get("CHILD_COMPONENT_ID"));
            }
        }
        return origCompIdList;
    }

    /**
     * Looks up NAME by local COMPONENT_ID; null when no row matches.
     */
    public static String getComponentName(Long componentId) throws DataAccessException {
        String name = null;
        Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
        DataObject dao = CommonUtil.getPersistenceLite().get("ADSProductComponents", cri);
        if (!dao.isEmpty()) {
            Row row = dao.getFirstRow("ADSProductComponents");
            name = (String) row.get("NAME");
        }
        return name;
    }

    /**
     * Finds the mapping of one component for an exact DOMAIN_NAME and returns its DOMAIN_ID and
     * DEFAULT_NAMING_CONTEXT, or an empty object when none exists. org.json drops a key whose
     * value is null, so a missing naming context leaves that key out.
     */
    public static JSONObject getComponentsDomainDetails(Long componentId, String domainName) throws DataAccessException, JSONException {
        JSONObject retJson = new JSONObject();
        Criteria cri = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
        DataObject dao = CommonUtil.getPersistenceLite().get("LOG360ComponentDomainMapping", cri);
        if (!dao.isEmpty()) {
            Row row = dao.getFirstRow("LOG360ComponentDomainMapping");
            retJson.put("DOMAIN_ID", row.get("DOMAIN_ID"));
            retJson.put("DEFAULT_NAMING_CONTEXT", row.get("DEFAULT_NAMING_CONTEXT"));
        }
        return retJson;

    }

    /**
     * Same output as getComponentsDomainDetails, but searched by name across the product's
     * components. Passing excludeParentComp true keeps only children for a distributed product and
     * only the parent otherwise.
     */
    public static JSONObject getDomainDetails(Long productId, String domainName) throws DataAccessException, JSONException {
        JSONObject retJson = new JSONObject();
        DataObject dao = getDomainDOFromProductId(productId, domainName, null, true);
        if (!dao.isEmpty()) {
            Row row = dao.getFirstRow("LOG360ComponentDomainMapping");
            retJson.put("DOMAIN_ID", row.get("DOMAIN_ID"));
            retJson.put("DEFAULT_NAMING_CONTEXT", row.get("DEFAULT_NAMING_CONTEXT"));
        }
        return retJson;
    }

    /**
     * Returns the DOMAIN_ID of the first mapping in the product whose name or naming context
     * matches, or null when none does; parent and child components are both searched.
     */
    public static Long getDomainIdFromProductId(Long productId, String domainName, String defaultNamingContext) throws DataAccessException {
        Long retVal = null;
        DataObject dao = getDomainDOFromProductId(productId, domainName, defaultNamingContext);
        if (!dao.isEmpty()) {
            Row row = dao.getFirstRow("LOG360ComponentDomainMapping");
            retVal = (Long) row.get("DOMAIN_ID");
        }
        return retVal;
    }

    /**
     * Overload that searches parent and child components alike.
     */
    public static DataObject getDomainDOFromProductId(Long productId, String domainName, String defaultNamingContext) throws DataAccessException {
        return getDomainDOFromProductId(productId, domainName, defaultNamingContext, false);
    }

    /**
     * Central domain lookup: joins components to their domain mappings, optionally limited to one
     * product, and matches DOMAIN_NAME or DEFAULT_NAMING_CONTEXT, with the two joined by OR when
     * both are given. With excludeParentComp the settings table is also joined, so only the
     * component kind that owns the domain data remains. Example: a distributed product yields its
     * child components' mappings only, a non-distributed one its parent's only.
     */
    public static DataObject getDomainDOFromProductId(Long productId, String domainName, String defaultNamingContext, boolean excludeParentComp) throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ADSProductComponents"));
        sql.addSelectColumn(Column.getColumn("ADSProductComponents", "PRODUCT_ID"));
        sql.addSelectColumn(Column.getColumn("ADSProductComponents", "COMPONENT_ID"));
        sql.addSelectColumn(Column.getColumn("LOG360ComponentDomainMapping", "*"));
        Join join = new Join("ADSProductComponents", "LOG360ComponentDomainMapping", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN);
        sql.addJoin(join);
        Criteria cri = null;
        if (productId != null) {
            cri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        }
        Criteria nameCri = null;
        if (domainName != null) {
            nameCri = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
        }
        if (defaultNamingContext != null) {
            Criteria cri2 = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, QueryConstants.EQUAL, false);
            // Name and naming context are alternatives: a mapping matching either one is returned.
            nameCri = (nameCri != null) ? nameCri.or(cri2) : cri2;
        }
        cri = (cri != null) ? cri.and(nameCri) : nameCri;
        if (excludeParentComp) {
            sql.addSelectColumns(DBUtil.getSelectColumnList("LOG360DeviceAllocationSettings", new String[]{"PRODUCT_ID", "HAS_CHILD_COMPONENTS"}));
            // Inner join, so products without a settings row disappear from the result when
            // excludeParentComp is set.
            Join join2 = new Join("ADSProductComponents", "LOG360DeviceAllocationSettings", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN);
            sql.addJoin(join2);

            Criteria cri2 = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "HAS_CHILD_COMPONENTS"), true, QueryConstants.EQUAL);
            cri2 = cri2.and(new Criteria(Column.getColumn("ADSProductComponents", "IS_PARENT_COMPONENT"), false, QueryConstants.EQUAL));

            Criteria cri3 = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "HAS_CHILD_COMPONENTS"), false, QueryConstants.EQUAL);
            cri3 = cri3.and(new Criteria(Column.getColumn("ADSProductComponents", "IS_PARENT_COMPONENT"), true, QueryConstants.EQUAL));
            // The (distributed and child) or (not distributed and parent) condition is ANDed onto
            // any product and name filter built above.
            cri = (cri != null) ? cri.and(cri2.or(cri3)) : cri2.or(cri3);
        }
        sql.setCriteria(cri);
        return CommonUtil.getPersistenceLite().get(sql);
    }


    /**
     *
     * This method is responsible for retrieving the list of domains
     * associated with a given product ID.
     *
     * Returns the domain details from the component domain mapping if the product has child components,
     * else fetches them through HostHandler and updates the mapping
     *
     * @param productId the product ID for which the domain details are retrieved
     * @return A JSONArray containing the list of domains for the given product ID
     * @throws Exception if there is an error processing the request
     */

    public static JSONArray getDomainDetailsFromProductId(Long productId) throws Exception {
        // One read of all ADSDomainConfiguration rows is reused both to show flat names and, for
        // non-distributed products, to resolve missing domain ids.
        JSONArray jarr = new JSONArray();
        DataObject adsDao = CommonUtil.getPersistenceLite().get("ADSDomainConfiguration", (Criteria) null);
        if (hasChildComponents(productId)) {
            //Return the domain details from ComponentDomain table only when the product is distributed
            DataObject dao = getDomainDOFromProductId(productId, null, null, true);
            // Several child components can report the same domain; the id list keeps only the
            // first row for each DOMAIN_ID, in read order.
            if (!dao.isEmpty()) {
                List<Long> domainIds = new ArrayList<>();
                Iterator<Row> iter = dao.getRows("LOG360ComponentDomainMapping");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    JSONObject details = new JSONObject();
                    if (domainIds.contains(row.get("DOMAIN_ID"))) {
                        continue;
                    }
                    domainIds.add((Long) row.get("DOMAIN_ID"));
                    //Add the domain flatname in the response when available otherwise send the domain name
                    Row adsRow = adsDao.getRow("ADSDomainConfiguration", getADSDomainCriteria((String) row.get("DOMAIN_NAME")));
                    // The criteria match the mapping name against the DNS, flat or plain name
                    // columns, so a mapping stored under either form still finds its flat name.
                    if (adsRow != null) {
                        details.put("CLIENT_VALUE", adsRow.get("DOMAIN_FLAT_NAME"));
                    } else {
                        details.put("CLIENT_VALUE", row.get("DOMAIN_NAME"));
                    }
                    details.put("SERVER_VALUE", row.get("DOMAIN_NAME"));
                    jarr.put(details);
                }
            }
        } else {
            JSONObject responseData = HostHandler.getComponentDomains(productId);
            if (responseData.has("ERROR_CODE")) {
                // The whole error response becomes the exception message, and the exception
                // propagates to callers such as getCategoryDetails.
                throw new Exception(responseData.toString());
            }
            if (responseData.has("domains")) {
                // Domains are recorded in the mapping table before the list is returned; failures
                // there are swallowed, so the list is returned even if nothing was stored.
                updateComponentDomainMapping(productId, responseData.getJSONArray("domains"), adsDao);
                JSONArray domainList = responseData.getJSONArray("domains");
                for (int i = 0; i < domainList.length(); i++) {
                    JSONObject domain = domainList.getJSONObject(i);
                    JSONObject details = new JSONObject();
                    // Unlike the distributed branch, entries come straight from the product's
                    // reply without removing repeats.
                    details.put("CLIENT_VALUE", domain.get("DOMAIN_FLAT_NAME"));
                    details.put("SERVER_VALUE", domain.get("DOMAIN_NAME"));
                    jarr.put(details);
                }
            }
        }
        return jarr;
    }

    /**
     * Adds mapping rows for domains that a non-distributed product reports on its parent
     * component. It reads every component of every product left-joined to its mappings, picks this
     * product's parent COMPONENT_ID, and inserts a row for each reported domain that has no
     * mapping matching its name, flat name or naming context. Existing rows are neither updated
     * nor removed, and all new rows are added in one batch, so an error loses the whole batch.
     */
    private static void updateComponentDomainMapping(Long productId, JSONArray domainsArr, DataObject adsDao) {
        try {
            DataObject dao = getChildComponentDomainMappingDO();
            // An empty read means no component rows exist at all, and nothing is added.
            if (!dao.isEmpty()) {
                DataObject newDao = new WritableDataObject();
                Criteria prodCri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                prodCri = prodCri.and(new Criteria(Column.getColumn("ADSProductComponents", "IS_PARENT_COMPONENT"), true, QueryConstants.EQUAL));
                // getValue filters the fetched rows in memory; the parent row is found among all
                // products' components.
                Long compId = (Long) dao.getValue("ADSProductComponents", "COMPONENT_ID", prodCri);
                for (int i = 0; i < domainsArr.length(); i++) {
                    JSONObject details = domainsArr.getJSONObject(i);
                    String domainName = details.optString("DOMAIN_NAME", null);
                    String domainFlatName = details.optString("DOMAIN_FLAT_NAME", null);
                    String defaultNamingContext = details.optString("DEFAULT_NAMING_CONTEXT", null);
                    Row row = dao.getRow("LOG360ComponentDomainMapping", getComponentDomainCriteria(compId, domainName, domainFlatName, defaultNamingContext));
                    if (row == null) {
                        LOGGER.log(Level.INFO, "updateComponentDomainMapping:: updating domain mapping for productId:" + productId + " | domain:" + domainName);
                        // optLong returns 0 when DOMAIN_ID is absent or not numeric, which is what
                        // the check below tests for.
                        Long domainId = details.optLong("DOMAIN_ID");
                        //Without a domain id, take it from ADSDomainConfiguration; skip the domain if it is not present there
                        if (domainId == 0) {
                            // The same three-column match as elsewhere; a domain unknown to
                            // ADSDomainConfiguration has no id to store and is skipped.
                            domainId = (Long) adsDao.getValue("ADSDomainConfiguration", "DOMAIN_ID", getADSDomainCriteria(domainName));
                            if (domainId == null) {
                                LOGGER.log(Level.INFO, "Since domain is not present in ADSDomainConfiguration table. skipping its entry in mapping table");
                                continue;
                            }
                        }
                        row = new Row("LOG360ComponentDomainMapping");
                        row.set("COMPONENT_ID", compId);
                        row.set("DOMAIN_ID", domainId);
                        row.set("DOMAIN_NAME", domainName);
                        row.set("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
                        newDao.addRow(row);
                    }
                }
                CommonUtil.getPersistenceLite().add(newDao);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the distinct DOMAIN_IDs of mappings whose DOMAIN_NAME matches, across all products
     * when productId is null. When no mapping matches, it falls back to the single DOMAIN_ID from
     * the first ADSDomainConfiguration row whose DNS, flat or plain name matches; the list is
     * empty when that also fails.
     */
    public static List<Long> getDomainIdList(Long productId, String domainName) throws DataAccessException {
        List<Long> domainIdList = new ArrayList<>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ADSProductComponents"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        Join join = new Join("ADSProductComponents", "LOG360ComponentDomainMapping", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN);
        sql.addJoin(join);
        Criteria cri = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
        if (productId != null) {
            cri = cri.and(new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        }
        sql.setCriteria(cri);
        DataObject dao = CommonUtil.getPersistenceLite().get(sql);
        if (dao.size("LOG360ComponentDomainMapping") > 0) {
            Iterator<Row> iter = dao.getRows("LOG360ComponentDomainMapping");
            while (iter.hasNext()) {
                Row row = iter.next();
                Long domainId = (Long) row.get("DOMAIN_ID");
                // Different components can map the same domain; contains keeps the list free of
                // repeats while keeping first-seen order.
                if (!domainIdList.contains(domainId)) {
                    domainIdList.add(domainId);
                }
            }
        } else {
            //Fall back to the domain id in ADSDomainConfiguration when the mapping table has no entry for the domain name
            cri = getADSDomainCriteria(domainName);
            dao = CommonUtil.getPersistenceLite().get(ADSDomainHandler.tableName, cri);
            if (!dao.isEmpty()) {
                Row row = dao.getFirstRow(ADSDomainHandler.tableName);
                domainIdList.add((Long) row.get("DOMAIN_ID"));
            }
        }
        return domainIdList;
    }

    /**
     * Matches a domain configuration row when the given name equals its DNS name, flat name or
     * domain name, so callers can pass any of the three forms.
     */
    private static Criteria getADSDomainCriteria(String domainName) {
        Criteria cri = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
        cri = cri.or(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
        cri = cri.or(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
        return cri;
    }

    /**
     * Builds ((name = domainName or name = flat name or context = naming context) and component =
     * componentId), with the component condition only when an id is given; the chained calls
     * combine left to right.
     */
    private static Criteria getComponentDomainCriteria(Long componentId, String domainName, String domainFlatName, String defaultNamingContext) {
        Criteria cri = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
        cri = cri.or(Column.getColumn("LOG360ComponentDomainMapping", "DOMAIN_NAME"), domainFlatName, QueryConstants.EQUAL, false);
        cri = cri.or(Column.getColumn("LOG360ComponentDomainMapping", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, QueryConstants.EQUAL, false);
        if (componentId != null) {
            cri = cri.and(Column.getColumn("LOG360ComponentDomainMapping", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
        }
        return cri;
    }

    /**
     * Adds, updates or deletes ADSProductComponents rows described by compProp. Operations 1 and 2
     * both add a missing row or update the first match; 3 deletes every match along with its
     * allocation policies; any other value changes nothing. The method is static synchronized, so
     * all component changes in the JVM run one at a time. PRODUCT_ID may be any object whose text
     * is a number; COMPONENT_ID is the product-side id as a string.
     */
    public synchronized static void handleChildComponents(Properties compProp, int operation) {
        try {
            Long productId = Long.parseLong(compProp.get("PRODUCT_ID").toString());
            Long origCompId = compProp.containsKey("COMPONENT_ID") ? Long.valueOf(compProp.getProperty("COMPONENT_ID")) : null;
            // A missing IS_PARENT_COMPONENT key means a child component.
            Boolean isParentComp = compProp.containsKey("IS_PARENT_COMPONENT") && Boolean.parseBoolean(compProp.getProperty("IS_PARENT_COMPONENT"));
            // For deleting a parent, the flag becomes null so getComponentDO drops the parent
            // filter. Without a COMPONENT_ID this matches every component of the product, which is
            // how removeProductIntegrationChanges deletes parent and children together.
            isParentComp = (isParentComp && operation == 3) ? null : isParentComp; // to fetch both parent & child during deletion
            LOGGER.log(Level.INFO, "handleChildComponents: starts, operation:" + operation + " for productId:" + productId + " | isParentComp:" + isParentComp + " | origCompId:" + origCompId);
            DataObject dao = getComponentDO(productId, origCompId, isParentComp);

            if (operation == 1 || operation == 2) {
                String name = compProp.getProperty("NAME");
                // DISPLAY_NAME falls back to NAME when not given.
                String displayName = compProp.getProperty("DISPLAY_NAME", name);
                // Boolean.parseBoolean turns a missing or unrecognized STATUS into false.
                boolean status = Boolean.parseBoolean(compProp.getProperty("STATUS"));
                if (dao.isEmpty()) {
                    LOGGER.log(Level.INFO, "handleChildComponents::Adding new child component for productId:" + productId);
                    Row row = new Row("ADSProductComponents");
                    row.set("PRODUCT_ID", productId);
                    row.set("CHILD_COMPONENT_ID", origCompId);
                    row.set("NAME", name);
                    row.set("DISPLAY_NAME", displayName);
                    row.set("STATUS", status);
                    row.set("IS_PARENT_COMPONENT", isParentComp);
                    // For a parent component compProp must carry IS_DISTRIBUTED, since
                    // getProductComponentType reads it; without it the call throws, the exception
                    // is printed and no row is added.
                    row.set("TYPE", getProductComponentType(isParentComp, compProp.getProperty("IS_DISTRIBUTED")));
                    dao.addRow(row);
                    CommonUtil.getPersistenceLite().add(dao);
                    // The default policy is attached using the COMPONENT_ID read back from the row
                    // after it was added.
                    AutoAllocationUtil.addDefaultPolicyToComponent((Long) row.get("COMPONENT_ID"));
                } else {
                    LOGGER.log(Level.INFO, "handleChildComponents::Updating new child component for productId:" + productId);
                    // Only the first matching row is updated, even if the filters match several.
                    Row row = dao.getFirstRow("ADSProductComponents");
                    row.set("NAME", name);
                    row.set("DISPLAY_NAME", displayName);
                    row.set("STATUS", status);
                    row.set("IS_PARENT_COMPONENT", isParentComp);
                    row.set("TYPE", getProductComponentType(isParentComp, compProp.getProperty("IS_DISTRIBUTED")));
                    dao.updateRow(row);
                    CommonUtil.getPersistenceLite().update(dao);
                }
            } else if (operation == 3) {
                Iterator<Row> iter = dao.getRows("ADSProductComponents");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    LOGGER.log(Level.INFO, "handleChildComponents::Removing child component: " + row.get("NAME") + " for productId: " + productId);
                    // The component's policies are removed before its row, each row in turn.
                    AutoAllocationUtil.removePolicies(AutoAllocationUtil.getPolicyIds((Long) row.get("COMPONENT_ID")));
                    CommonUtil.getPersistenceLite().delete(row);
                }
            }
            LOGGER.log(Level.INFO, "handleChildComponents: ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives 3 for a component explicitly marked as a child, 2 for a parent of a distributed
     * product, and 1 otherwise. Example: (false, anything) gives 3, (true, "TRUE") gives 2 since
     * the compare ignores case, (true, "false") gives 1.
     */
    private static int getProductComponentType(Boolean isParentComp, String isDistributed) {
        int type = 1;
        if (isParentComp != null && !isParentComp) {
            type = 3;
        } else if (isDistributed.equalsIgnoreCase("true")) {
            type = 2;
        }
        return type;
    }

    /**
     * Always filters by product; the parent flag and the product-side component id narrow the
     * match only when they are not null.
     */
    private static DataObject getComponentDO(Long productId, Long origCompId, Boolean isParentComp) throws DataAccessException {
        Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        if (isParentComp != null) {
            cri = cri.and(new Criteria(Column.getColumn("ADSProductComponents", "IS_PARENT_COMPONENT"), isParentComp, QueryConstants.EQUAL));
        }
        if (origCompId != null) {
            cri = cri.and(new Criteria(Column.getColumn("ADSProductComponents", "CHILD_COMPONENT_ID"), origCompId, QueryConstants.EQUAL));
        }
        return CommonUtil.getPersistenceLite().get("ADSProductComponents", cri);
    }

    /**
     * Reads every component of every product with its mappings. The left join keeps components
     * that have no mapping, which updateComponentDomainMapping needs to find the parent row.
     */
    private static DataObject getChildComponentDomainMappingDO() throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ADSProductComponents"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        Join join = new Join("ADSProductComponents", "LOG360ComponentDomainMapping", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        return CommonUtil.getPersistenceLite().get(sql);
    }

    /**
     * Reads one component of a product with its mappings, matched by product-side id. The left
     * join keeps the component row even with no mapping, so its COMPONENT_ID is still available
     * for a first insert. A null origCompId matches rows whose CHILD_COMPONENT_ID is null.
     */
    private static DataObject getChildComponentDomainMappingDO(Long productId, Long origCompId) throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ADSProductComponents"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        Join join = new Join("ADSProductComponents", "LOG360ComponentDomainMapping", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "CHILD_COMPONENT_ID"), origCompId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        return CommonUtil.getPersistenceLite().get(sql);
    }

    /**
     * Adds, updates or deletes the domain mapping of one component, found by product and
     * product-side component id; operations 1 and 2 upsert and 3 deletes. Calls flagged
     * isFromADSDCModule are ignored for distributed products and get their DOMAIN_ID resolved from
     * ADSDomainConfiguration when not supplied. Nothing happens when the component is unknown.
     */
    public static void handleComponentDomainMapping(Properties compProp, int operation, boolean isFromADSDCModule) {
        try {
            // PRODUCT_ID must be stored as a Long here; the cast fails for a string, unlike the
            // parsing in handleChildComponents.
            Long productId = (Long) compProp.get("PRODUCT_ID");
            Long origCompId = compProp.containsKey("COMPONENT_ID") ? Long.valueOf(compProp.getProperty("COMPONENT_ID")) : null;
            LOGGER.log(Level.INFO, "handleComponentDomainMapping::starts for productId:" + productId + " | isFromADSDCModule:" + isFromADSDCModule);
            boolean hasChildComp = hasChildComponents(productId);
            if (isFromADSDCModule && hasChildComp) {
                LOGGER.log(Level.INFO, "handleComponentDomainMapping::skipping since product has child components");
                return;
            }
            if (isFromADSDCModule && !compProp.containsKey("DOMAIN_ID")) {
                // getADSDomainId returns -1 rather than null when no domain configuration row
                // matches.
                long domainId = getADSDomainId(compProp.getProperty("DOMAIN_NAME"));
                if (domainId == -1) {
                    LOGGER.log(Level.INFO, "handleComponentDomainMapping::skipping since domainId is null");
                    return;
                }
                compProp.put("DOMAIN_ID", domainId);
            }
            DataObject dao = getChildComponentDomainMappingDO(productId, origCompId);
            if (!dao.isEmpty()) {
                Row compRow = dao.getFirstRow("ADSProductComponents");
                Long compId = (Long) compRow.get("COMPONENT_ID");
                // DOMAIN_ID is accepted as a Long or a numeric string and is parsed before the
                // operation branch, so a delete also needs it; anything else throws and the
                // exception is printed.
                Long domainId = (compProp.get("DOMAIN_ID") instanceof Long) ? (Long) compProp.get("DOMAIN_ID") : Long.valueOf(compProp.getProperty("DOMAIN_ID"));
                String domainName = compProp.getProperty("DOMAIN_NAME");
                Criteria cri = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
                cri = cri.or(new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DEFAULT_NAMING_CONTEXT"), compProp.getProperty("DEFAULT_NAMING_CONTEXT"), QueryConstants.EQUAL, false));
                // Searches only the mapping rows fetched for this component, matching the domain
                // by name or by naming context.
                Row row = dao.getRow("LOG360ComponentDomainMapping", cri);
                if (operation == 1 || operation == 2) {
                    if (row == null) {
                        LOGGER.log(Level.INFO, "handleComponentDomainMapping::adding entry for domain:" + domainName + " | compId:" + compId + " | productId:" + productId);
                        row = new Row("LOG360ComponentDomainMapping");
                        row.set("COMPONENT_ID", compId);
                        row.set("DOMAIN_ID", domainId);
                        row.set("DOMAIN_NAME", domainName);
                        row.set("DEFAULT_NAMING_CONTEXT", compProp.getProperty("DEFAULT_NAMING_CONTEXT"));
                        dao.addRow(row);
                    } else {
                        LOGGER.log(Level.INFO, "handleComponentDomainMapping::updating for domain:" + domainName + " | compId:" + compId + " | productId:" + productId);
                        row.set("COMPONENT_ID", compId);
                        row.set("DOMAIN_ID", domainId);
                        row.set("DOMAIN_NAME", domainName);
                        row.set("DEFAULT_NAMING_CONTEXT", compProp.getProperty("DEFAULT_NAMING_CONTEXT"));
                        dao.updateRow(row);
                    }
                    // Writing the whole DataObject stores either the new row or the changed one.
                    CommonUtil.getPersistenceLite().update(dao);
                } else if (operation == 3 && row != null) {
                    LOGGER.log(Level.INFO, "handleComponentDomainMapping::deleting for domain:" + domainName + " | compId:" + compId + " | productId:" + productId);
                    // On delete, the component's policy mappings for the domain and its OUs go
                    // first, then the domain's devices, then the mapping row itself.
                    AutoAllocationUtil.removePolicyObjectMappingsForDomainAndOUs((Long) row.get("COMPONENT_ID"), (Long) row.get("DOMAIN_ID"));
                    removeDeviceStatus(productId, DeviceManagementConstants.CategoryType.DOMAIN, (Long) row.get("DOMAIN_ID"));
                    CommonUtil.getPersistenceLite().delete(row);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the product's synced objects in a fixed order: domain computers, OUs, workgroups,
     * workgroup computers. An exception stops the remaining deletions and is only printed.
     */
    private static void removeSyncedObjects(Long productId) {
        try {
            LOGGER.log(Level.INFO, "Removing synced objects starts for productId: " + productId);
            ObjectHandler.deleteDomainComputers(productId);
            ObjectHandler.deleteOUs(productId);
            ObjectHandler.deleteWorkgroups(productId);
            ObjectHandler.deleteWorkgroupComputers(productId);
            LOGGER.log(Level.INFO, "Removing synced objects ends for productId: " + productId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes all LOG360DeviceStatus rows of the product, then every LOG360Devices row left
     * without any status row, whichever product it came from. Errors are logged as warnings and
     * the method returns normally.
     */
    public static void removeDeviceStatus(Long productId) {
        try {
            LOGGER.log(Level.INFO, "Removing synced device status starts for productId: " + productId);
            DataAccess.delete(new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            DeleteQuery delQuery = new DeleteQueryImpl("LOG360Devices");
            delQuery.addJoin(new Join("LOG360Devices", "LOG360DeviceStatus", new String[]{"DEVICE_ID"}, new String[]{"DEVICE_ID"}, Join.LEFT_JOIN));
            // With the left join, an EQUAL criterion against null on the joined DEVICE_ID selects
            // devices that have no status row left.
            delQuery.setCriteria(new Criteria(Column.getColumn("LOG360DeviceStatus", "DEVICE_ID"), null, QueryConstants.EQUAL));
            DataAccess.delete(delQuery);
            LOGGER.log(Level.INFO, "Removing synced device status ends for productId: " + productId);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in device status deletion:" + ex.getMessage());
            LOGGER.log(Level.INFO, "Retrying device status deletion.");
        }
    }

    /**
     * Deletes the devices of one category, here a domain, that either have a status row for this
     * product or have no status row at all; status rows are not deleted here. Without a category
     * type and id it falls back to the product-wide removal above.
     */
    private static void removeDeviceStatus(Long productId, DeviceManagementConstants.CategoryType categoryType, Long categoryId) {
        try {
            LOGGER.log(Level.INFO, "Removing synced device status starts for productId: " + productId);
            if (categoryType != null && categoryId != null) {
                DeleteQuery delQuery = new DeleteQueryImpl("LOG360Devices");
                delQuery.addJoin(new Join("LOG360Devices", "LOG360DeviceStatus", new String[]{"DEVICE_ID"}, new String[]{"DEVICE_ID"}, Join.LEFT_JOIN));
                Criteria cri = new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                cri = cri.or(new Criteria(Column.getColumn("LOG360DeviceStatus", "DEVICE_ID"), null, QueryConstants.EQUAL));
                // The category type is compared by its enum name.
                cri = cri.and(new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_TYPE"), categoryType.name(), QueryConstants.EQUAL));
                cri = cri.and(new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
                delQuery.setCriteria(cri);
                DataAccess.delete(delQuery);
            } else {
                removeDeviceStatus(productId);
            }
            LOGGER.log(Level.INFO, "Removing synced device status ends for productId: " + productId);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in device status deletion:" + ex.getMessage());
            LOGGER.log(Level.INFO, "Retrying device status deletion.");
        }
    }

    /**
     * Deletes the product's LOG360DeletedDevices rows; errors are printed and ignored.
     */
    private static void removeDeletedDevices(Long productId) {
        try {
            LOGGER.log(Level.INFO, "Removing deleted devices starts for productId: " + productId);

            DeleteQuery delQuery = new DeleteQueryImpl("LOG360DeletedDevices");
            delQuery.setCriteria(new Criteria(Column.getColumn("LOG360DeletedDevices", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            CommonUtil.getPersistenceLite().delete(delQuery);

            LOGGER.log(Level.INFO, "Removing deleted devices ends for productId: " + productId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the product-side CHILD_COMPONENT_ID of a local component, or null when the component
     * is unknown or has no such id, as for a parent row.
     */
    public static Long getOrigCompId(Long componentId) throws DataAccessException {
        Long origCompId = null;
        Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
        DataObject dao = CommonUtil.getPersistenceLite().get("ADSProductComponents", cri);
        if (!dao.isEmpty()) {
            origCompId = (Long) dao.getFirstRow("ADSProductComponents").get("CHILD_COMPONENT_ID");
        }
        return origCompId;
    }

    /**
     * Lists integrated device-allocation products as id and display name in PRIORITY order. An
     * error is logged without detail and whatever was built so far is returned.
     */
    public static JSONArray getDeviceAllocationEnabledProducts() {
        JSONArray jsonArray = new JSONArray();
        try {
            DataObject dao = getDeviceAllocationProductsDataObject(true);
            if (!dao.isEmpty()) {
                Iterator<Row> iter = dao.getRows("LOG360DeviceAllocationSettings");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    JSONObject json = new JSONObject();
                    Long productId = (Long) row.get("PRODUCT_ID");
                    json.put("PRODUCT_ID", productId);
                    Criteria cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                    Row row2 = dao.getRow("ADSProducts", cri);
                    json.put("PRODUCT_NAME", row2.get("DISPLAY_NAME"));
                    jsonArray.put(json);
                }
            }
        } catch (Exception ex) {
            LOGGER.info("Exception while fetching device allocation enabled products");
        }
        return jsonArray;
    }

    /**
     * Joins settings to ADSProducts (inner) and ADSProductDetails (left), sorted by PRIORITY
     * ascending. With selectIntegrated only rows with IS_INTEGRATED true remain, which also drops
     * products that have no details row. Settings rows without an ADSProducts row never appear.
     */
    private static DataObject getDeviceAllocationProductsDataObject(boolean selectIntegrated) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("LOG360DeviceAllocationSettings"));
        sq.addSelectColumn(Column.getColumn("LOG360DeviceAllocationSettings", "*"));
        sq.addSelectColumn(Column.getColumn("ADSProducts", "PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("ADSProducts", "DISPLAY_NAME"));
        sq.addSelectColumn(Column.getColumn("ADSProducts", "TAG_NAME"));
        sq.addSelectColumn(Column.getColumn("ADSProductDetails", "PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"));
        sq.addJoin(new Join("LOG360DeviceAllocationSettings", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ADSProducts", "ADSProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
        if (selectIntegrated) {
            sq.setCriteria(new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), true, QueryConstants.EQUAL));
        }
        SortColumn sort = new SortColumn("LOG360DeviceAllocationSettings", "PRIORITY", true);
        sq.addSortColumn(sort);
        return CommonUtil.getPersistence().get(sq);
    }

    /**
     * This method is responsible for retrieving DomainId for the given domain
     * name from the ADSDomainConfiguration table
     * @param domainName domain name to be found
     * @return Domain Id if found, otherwise -1
     */
    public static Long getADSDomainId(String domainName) {
        // A miss in the cached read is retried against the uncached persistence before the default
        // is returned.
        Long domainId = -1L;
        try {
            DataObject dao = CommonUtil.getCachedPersistence().get("ADSDomainConfiguration", getADSDomainCriteria(domainName));
            if (!dao.isEmpty()) {
                domainId = (Long) dao.getFirstValue("ADSDomainConfiguration", "DOMAIN_ID");
            } else {
                dao = CommonUtil.getPersistenceLite().get("ADSDomainConfiguration", getADSDomainCriteria(domainName));
                if (!dao.isEmpty()) {
                    domainId = (Long) dao.getFirstValue("ADSDomainConfiguration", "DOMAIN_ID");
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return domainId;
    }

    /**
     * Returns the WORKGROUP_NAME of the first row with this id, or an empty string when there is
     * none or the read fails.
     */
    public static String getWorkgroupName(Long workGrpId) {
        try {
            Criteria cri = new Criteria(Column.getColumn("LOG360WorkgroupConfiguration", "WORKGROUP_ID"), workGrpId, QueryConstants.EQUAL, false);
            DataObject dao = CommonUtil.getPersistenceLite().get("LOG360WorkgroupConfiguration", cri);
            if (dao.isEmpty()) {
                return "";
            }
            Row r = dao.getFirstRow("LOG360WorkgroupConfiguration");
            return (String) r.get("WORKGROUP_NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Matches mappings by DOMAIN_NAME.
     */
    public static List<Long> getDomainIdListFromAllProdDomains(Long productId, String domainName) throws DataAccessException{
        return getDomainIdListFromAllProdDomains(productId, "DOMAIN_NAME", domainName);
    }

    /**
     * Matches mappings by DOMAIN_ID.
     */
    public static List<Long> getDomainIdListFromAllProdDomains(Long productId, Long domainId) throws DataAccessException {
        return getDomainIdListFromAllProdDomains(productId, "DOMAIN_ID", domainId);
    }

    /**
     * Finds mappings where colName equals colVal, optionally within one product, collects their
     * DEFAULT_NAMING_CONTEXT values, then returns the distinct DOMAIN_IDs of every mapping in any
     * product with one of those contexts. Example: product A maps id 5 with context X and product
     * B maps id 9 with context X; (A, id 5) gives [5, 9]. An empty list means nothing matched in
     * the first step.
     */
    public static List<Long> getDomainIdListFromAllProdDomains(Long productId, String colName, Object colVal) throws DataAccessException {
        List<Long> domainIdList = new ArrayList<>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ADSProductComponents"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        Join join = new Join("ADSProductComponents", "LOG360ComponentDomainMapping", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN);
        sql.addJoin(join);
        Criteria cri = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", colName), colVal, QueryConstants.EQUAL, false);
        if (productId != null) {
            cri = cri.and(new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        }
        sql.setCriteria(cri);
        DataObject dao = CommonUtil.getPersistenceLite().get(sql);
        if (dao.size("LOG360ComponentDomainMapping") > 0) {
            HashSet<String> defaultNamingContext = new HashSet<>();
            Iterator<Row> iter = dao.getRows("LOG360ComponentDomainMapping");
            while (iter.hasNext()) {
                Row row = iter.next();
                defaultNamingContext.add((String) row.get("DEFAULT_NAMING_CONTEXT"));
            }
            // The second read has no product filter, so ids from all products that share a naming
            // context are included.
            cri = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DEFAULT_NAMING_CONTEXT"), defaultNamingContext.toArray(new String[0]), QueryConstants.IN, false);
            dao = CommonUtil.getPersistenceLite().get("LOG360ComponentDomainMapping", cri);
            Iterator<Row> iter1 = dao.getRows("LOG360ComponentDomainMapping");
            while (iter1.hasNext()) {
                Row row = iter1.next();
                Long domainId = (Long) row.get("DOMAIN_ID");
                if (!domainIdList.contains(domainId)) {
                    domainIdList.add(domainId);
                }
            }
        }
        return domainIdList;
    }

    /**
     * True when any status row of the product has a STATUS_CODE other than 0; a read error is
     * logged and counts as no errors.
     */
    public static boolean deviceStatusHasErrors(Long productId) {
        boolean retVal = false;
        try {
            Criteria cri = new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("LOG360DeviceStatus", "STATUS_CODE"), 0L, QueryConstants.NOT_EQUAL);
            DataObject dao = CommonUtil.getPersistenceLite().get("LOG360DeviceStatus", cri);
            if (dao.size("LOG360DeviceStatus") > 0) {
                retVal = true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "deviceStatusHasErrors::exception:" + ex.getMessage());
        }
        return retVal;
    }
}
