/*
 * Rebuilds each user's own copy of a child product's report tab from a fresh report tree fetched
 * over that product's REST API, carrying over which reports and tabs users had turned off.
 * repopulateReport drives the steps. First getDisabledReportIds and getReportsDistinctUserList
 * fill the instance fields from the per-user ADSReportTabs rows. Next
 * populateReportsDataFromChildProduct fetches the tree and an ID mapping, and the per-user rows
 * are deleted. Then, for each user, constructReportsList walks the tree recursively, writing
 * categories as it goes and collecting reports to save. The fields carry state between these steps
 * and are reset at the start of each run.
 */
package com.calvodex.log360.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.reports.ParentProductReportsAdapter;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.version.VersionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log360ReportsAdapter implements ParentProductReportsAdapter {
    private static final Logger LOGGER = Logger.getLogger(Log360ReportsAdapter.class.getName());
    /**
     * Maps a report ID from the fetched tree, keyed as a string, to the report ID stored in the
     * existing ADSReports rows. It is replaced on each fetch and used to match deselected reports.
     */
    private Map<String, Object> adsToOldReportId = new HashMap<>();

    /**
     * Maps LOGIN_ID to the REPORT_IDs that user had stored with IS_SELECTED false in this tab. A
     * user appears only if at least one such report was found.
     */
    private HashMap<Long, ArrayList<Long>> disabledReportIdVsUsers = new HashMap<>();

    /**
     * LOGIN_IDs whose own tab row had IS_ENABLED false; their rebuilt tab is added disabled.
     */
    private ArrayList<Long> disabledReportsTabUsers = new ArrayList<>();

    /**
     * Order matters: the disabled reports and the user list are read, and the product's report
     * list fetched, before deleteExistingReportsData removes the per-user rows they come from.
     */
    public void repopulateReport(String locale, Long productId) throws Exception {
        if (VersionManager.isVersionCompatibleForFeature(productId, "REPORTS_REPOPULATION")) {
            String tabName = CommonUtil.getProductDisplayName(productId);
            LOGGER.log(Level.INFO, "Initializing reports repopulation for Log360");
            getDisabledReportIds(tabName);
            ArrayList<Long> distinctUsersList = getReportsDistinctUserList(tabName);
            LOGGER.log(Level.INFO, "No. of users having disabled reports :: {0}", disabledReportIdVsUsers.size());
            // When no user had deselected a report or disabled the tab there is nothing to carry
            // over, so the per-user rows are deleted without being rebuilt.
            if (!disabledReportIdVsUsers.isEmpty() || !disabledReportsTabUsers.isEmpty()) {
                JSONArray reportsList = populateReportsDataFromChildProduct(locale, productId);
                Long priorityID = getPriorityID(tabName);
                if (reportsList == null || reportsList.length() == 0) {
                    LOGGER.log(Level.INFO, "Reports List is empty so returning");
                    // Thrown before the delete, so a failed or empty fetch keeps the per-user rows
                    // and REPOPULATE_REPORTS unchanged.
                    throw new Exception(new JSONObject().put("ERROR_CODE", "00000008").toString());
                }
                deleteExistingReportsData(tabName);
                for (Long userId : distinctUsersList) {
                    // The tab is re-added enabled unless this user had it disabled, and it reuses
                    // the default tab's priority.
                    Long tabId = com.calvodex.ads.fw.reports.ReportsHandler.addProductTabEntry(userId, tabName, priorityID, !disabledReportsTabUsers.contains(userId));
                    JSONArray toBeSavedList = new JSONArray();
                    ArrayList<Long> disabledReportsList = disabledReportIdVsUsers.get(userId);
                    if (disabledReportsList != null) {
                        LOGGER.log(Level.INFO, "Disabled Reports Count :: {0} for user id :: {1}", new Object[] { disabledReportsList.size(), userId });
                    }
                    // Starts at the top level with category 0 and no parent, selecting every
                    // report except those this user had deselected.
                    constructReportsList(reportsList, toBeSavedList, Long.valueOf(0L), null, productId, tabId, true, true, userId);
                    com.calvodex.ads.fw.reports.ReportsHandler.addReportsToDB(toBeSavedList, tabId);
                }
                LOGGER.log(Level.INFO, "Reports re population completed");
            } else {
                deleteExistingReportsData(tabName);
            }
            // The flag is cleared on both branches, so isRePopulationNeeded returns false until it
            // is set again; an exception above leaves it set.
            CommonUtil.setProductParamValue(String.valueOf(productId), "REPOPULATE_REPORTS", String.valueOf(false));
        } else {
            LOGGER.log(Level.INFO, "Incompatible version");
        }
    }

    /**
     * Returns true only for the exact string "true"; a missing value or "TRUE" gives false.
     */
    public boolean isRePopulationNeeded(Long productId) {
        boolean isRePopulationNeeded = false;
        String repopulateReports = CommonUtil.getProductParamValue(productId, "REPOPULATE_REPORTS");
        if (repopulateReports != null)
            isRePopulationNeeded = repopulateReports.equals("true");
        return isRePopulationNeeded;
    }

    /**
     * Walks one level of the fetched tree. An entry with REPORT_ID becomes a report record
     * appended to toBeSavedReports, and an entry with LIST is a category whose children are
     * handled by a recursive call. Each entry is wrapped in its own try, so an exception is logged
     * and skips only that entry and its subtree.
     */
    public void constructReportsList(JSONArray reportsList, JSONArray toBeSavedReports, Long categoryId, Long parentId, Long productId, Long tabId, boolean saveAll, boolean saveNativeCategory, Long userId) {
        JSONObject adscategories = new JSONObject();
        ArrayList<Long> disabledReportsList = disabledReportIdVsUsers.get(userId);
        for (int i = 0; i < reportsList.length(); i++) {
            try {
                JSONObject reportData = reportsList.getJSONObject(i);
                if (reportData.has("REPORT_ID")) {
                    JSONObject reports = new JSONObject();
                    Object reportId = reportData.get("REPORT_ID");
                    reports.put("REPORT_ID", reportId);
                    reports.put("REPORT_NAME", reportData.get("NAME"));
                    reports.put("ROUTE_NAME", reportData.has("ROUTE") ? reportData.get("ROUTE") : reportData.get("ROUTE_NAME"));
                    reports.put("REPORT_URL", reportData.has("REPORT_URL") ? reportData.get("REPORT_URL") : null);
                    reports.put("CATEGORY_ID", categoryId);
                    // The tree's ID is mapped back because the deselected list holds the IDs read
                    // from the stored rows before the delete.
                    Object oldReportIdObj = this.adsToOldReportId.get(String.valueOf(reportId));
                    Long oldReportId = null;
                    if (oldReportIdObj != null)
                        oldReportId = Long.valueOf(Long.parseLong(String.valueOf(oldReportIdObj)));
                    // For example, if tree ID 501 maps to stored ID 42 and 42 is in this user's
                    // list, the report is saved with IS_SELECTED false. When saveAll is false and
                    // there is no match, IS_SELECTED is left out.
                    if (disabledReportsList != null && oldReportId != null && disabledReportsList.contains(oldReportId)) {
                        reports.put("IS_SELECTED", false);
                    } else if (saveAll) {
                        reports.put("IS_SELECTED", true);
                    }
                    if (reportData.has("PRODUCT_ID")) {
                        reports.put("PRODUCT_ID", reportData.get("PRODUCT_ID"));
                    } else {
                        reports.put("PRODUCT_ID", productId);
                    }
                    if (reportData.has("MENU_ID"))
                        reports.put("MENU_ID", reportData.get("MENU_ID"));
                    if (reportData.has("UNIQUE_ID"))
                        reports.put("UNIQUE_ID", reportData.get("UNIQUE_ID"));
                    toBeSavedReports.put(reports);
                } else if (reportData.has("LIST")) {
                    // The category is written at once, and its new ID becomes both the category of
                    // its children and the parent of nested categories. adscategories is reused,
                    // and its three keys are overwritten for each category.
                    if (saveNativeCategory) {
                        adscategories.put("CATEGORY_NAME", reportData.optString("NAME", null));
                        adscategories.put("PARENT_CATEGORY_ID", parentId);
                        adscategories.put("TAB_ID", tabId);
                        categoryId = com.calvodex.ads.fw.reports.ReportsHandler.addCategoryToDB(adscategories, tabId, parentId, reportData.optString("NAME", null));
                        parentId = categoryId;
                    }
                    constructReportsList(reportData.getJSONArray("LIST"), toBeSavedReports, categoryId, parentId, productId, tabId, saveAll, saveNativeCategory, userId);
                    // After the subtree, parentId is restored from ReportsHandler.getParentId for
                    // this category before the next sibling; categoryId keeps this category's ID
                    // for the rest of the loop.
                    parentId = com.calvodex.ads.fw.reports.ReportsHandler.getParentId(categoryId);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception in constructReportsList", e);
            }
        }
    }

    /**
     * Reads PRIORITY_ID from the default tab row, the one with no LOGIN_ID, which the per-user
     * delete does not remove.
     */
    private Long getPriorityID(String tabName) throws DataAccessException {
        Criteria criteria = getDefaultReportsCriteria(tabName);
        return (Long)CommonUtil.getPersistenceLite().get("ADSReportTabs", criteria).getFirstValue("ADSReportTabs", "PRIORITY_ID");
    }

    /**
     * Matches the product's default tab row, where LOGIN_ID is null.
     */
    private Criteria getDefaultReportsCriteria(String tabName) {
        Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_NAME"), tabName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), null, QueryConstants.EQUAL));
        return criteria;
    }

    /**
     * Asks the child product for its report tree in the given locale. A JSONException means the
     * reply had the wrong shape, and the reply text is added to the message. Any other failure
     * becomes a JSON error string through restApiErrorCheck.
     */
    private JSONArray populateReportsDataFromChildProduct(String locale, Long productId) throws Exception {
        JSONArray reportsList = new JSONArray();
        JSONObject result = new JSONObject();
        // Cleared first, so a failed fetch leaves no mapping from an earlier run.
        this.adsToOldReportId = new HashMap<>();
        RestAPI restAPI = new RestAPI();
        try {
            Properties params = new Properties();
            params.put("locale", locale);
            restAPI.execute(productId, "GET_REPORTS_DATA_FOR_MIGRATION", params);
            result = new JSONObject(restAPI.getResponseText());
            reportsList = result.getJSONArray("REPORTS_LIST");
            // The reply must carry both REPORTS_LIST and OLD_VS_ADS_REPORT_ID; if either is
            // missing, a JSONException is thrown.
            this.adsToOldReportId = result.getJSONObject("OLD_VS_ADS_REPORT_ID").toMap();
            return reportsList;
        } catch (JSONException ex) {
            throw new Exception(ex.getMessage() + " " + restAPI.getResponseText());
        } catch (Exception e) {
            String error = restApiErrorCheck(e.getMessage());
            throw new Exception(error);
        }
    }

    /**
     * Returns every LOGIN_ID that has its own copy of the tab, in row order. Users whose copy was
     * disabled are also recorded in disabledReportsTabUsers.
     */
    private ArrayList<Long> getReportsDistinctUserList(String tabName) throws DataAccessException {
        ArrayList<Long> userList = new ArrayList<>();
        Criteria criteria = getNonDefaultReportsCriteria(tabName);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSReportTabs", criteria);
        Iterator<?> iterator = dataObject.getRows("ADSReportTabs");
        this.disabledReportsTabUsers = new ArrayList<>();
        while (iterator.hasNext()) {
            Row row = (Row)iterator.next();
            Long userId = (Long)row.get("LOGIN_ID");
            userList.add(userId);
            if (!((Boolean)row.get("IS_ENABLED")).booleanValue())
                this.disabledReportsTabUsers.add(userId);
        }
        return userList;
    }

    /**
     * A message that already parses as a JSON object is returned unchanged. Otherwise the first
     * matching substring, checked in this order, picks an error code, and that code's error
     * properties are returned as JSON. For example, "Connection refused" and any text that matches
     * nothing both give the properties for 00000011.
     */
    private String restApiErrorCheck(String errorMessage) {
        try {
            new JSONObject(errorMessage);
        } catch (Exception e2) {
            if (errorMessage.contains("Connection refused")) {
                errorMessage = (new JSONObject((new RestAPIErrorHandlerImpl()).getErrorProperties("00000011"))).toString();
            } else if (errorMessage.contains("code: 403")) {
                errorMessage = (new JSONObject((new RestAPIErrorHandlerImpl()).getErrorProperties("00000006"))).toString();
            } else if (errorMessage.contains("00005003")) {
                errorMessage = (new JSONObject((new RestAPIErrorHandlerImpl()).getErrorProperties("00000015"))).toString();
            } else if (errorMessage.contains("00005004")) {
                errorMessage = (new JSONObject((new RestAPIErrorHandlerImpl()).getErrorProperties("00000016"))).toString();
            } else if (errorMessage.contains("JSONArray")) {
                errorMessage = (new JSONObject((new RestAPIErrorHandlerImpl()).getErrorProperties("00000004"))).toString();
            } else {
                errorMessage = (new JSONObject((new RestAPIErrorHandlerImpl()).getErrorProperties("00000011"))).toString();
            }
        }
        return errorMessage;
    }

    /**
     * Removes every per-user row for the tab and leaves the default row.
     */
    private void deleteExistingReportsData(String tabName) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("ADSReportTabs");
        Criteria criteria = getNonDefaultReportsCriteria(tabName);
        deleteQuery.setCriteria(criteria);
        CommonUtil.getPersistenceLite().delete(deleteQuery);
    }

    /**
     * Collects, per user, the reports stored with IS_SELECTED false under that user's copy of the
     * tab, by joining tabs to categories to reports.
     */
    private void getDisabledReportIds(String tabName) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSReportTabs"));
        selectQuery.addJoin(new Join("ADSReportTabs", "ADSReportCategories", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSReportCategories", "ADSReports", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = getNonDefaultReportsCriteria(tabName);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSReports", "IS_SELECTED"), Boolean.valueOf(false), QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
        // Reset before filling, so users found in an earlier run do not remain.
        this.disabledReportIdVsUsers = new HashMap<>();
        List tableList = new ArrayList();
        tableList.add("ADSReportTabs");
        tableList.add("ADSReportCategories");
        tableList.add("ADSReports");
        if (!dataObject.isEmpty()) {
            Iterator<?> reportTabIt = dataObject.getRows("ADSReportTabs");
            while (reportTabIt.hasNext()) {
                Row reportTabRow = (Row)reportTabIt.next();
                Long userId = (Long)reportTabRow.get("LOGIN_ID");
                // Takes the part of the joined result that belongs to this tab row, which is that
                // user's deselected reports.
                DataObject adsReportsDO = dataObject.getDataObject(tableList, reportTabRow);
                Iterator<?> reportsIt = adsReportsDO.getRows("ADSReports");
                ArrayList<Long> reportIdList = new ArrayList<>();
                while (reportsIt.hasNext()) {
                    Row reportsRow = (Row)reportsIt.next();
                    Long reportId = (Long)reportsRow.get("REPORT_ID");
                    reportIdList.add(reportId);
                }
                this.disabledReportIdVsUsers.put(userId, reportIdList);
            }
        }
    }

    /**
     * Matches every user's own copy of the tab, where LOGIN_ID is set. The reads and the delete
     * share it, so they cover the same rows.
     */
    private Criteria getNonDefaultReportsCriteria(String tabName) {
        Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_NAME"), tabName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), null, QueryConstants.NOT_EQUAL));
        return criteria;
    }
}
