/*
 * Computes which compliance actions a user may perform and keeps host-based report criteria in
 * step with host deletion. getAllowedActions derives the list from the user's roles, the EventLog
 * Analyzer's integration state and, when it runs, its own admin check; the session helper runs
 * that on a background thread so ComplianceImpl can later read the cached result. The
 * host-deletion handler rewrites stored criteria JSON to drop the host and any group left empty,
 * then saves in one update.
 */
package com.calvodex.log360.server.compliance;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.log360.server.db.dbsync.Log360ExecutorImpl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class Log360ComplianceUtil {

    private static final Logger LOGGER = Logger.getLogger(Log360ComplianceUtil.class.getName());

    /**
     * Fetches the allowed compliance actions of the given user on a separate thread
     * and stores them in the given session.
     *
     * @param session   Session in which the allowed actions are stored
     * @param loginName Login name of the given user
     * @param domain    Domain name of the given user
     */
    public static void setGapAnalysisDelegationDetailsInSession(HttpSession session, String loginName, String domain) {
        // Each call gets its own single-thread executor, which the task shuts down once it has
        // finished.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The Thread object serves only as a Runnable; its body runs on the executor's thread.
        executorService.submit(new Thread(() -> {
            String[] flags = null;
            try {
                // A credential for the login is set on this worker thread, and the user id is read
                // back from it.
                Credential credential = new Credential(AuthUtil.getUserId(loginName, domain), null, null, null, null, loginName, "System", null, null, null, null, domain);
                AuthUtil.setUserCredential(credential);
                flags = getAllowedActions(AuthUtil.getUserCredential().getUserId());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in getting delegation details", e);
            } finally {
                LOGGER.log(Level.INFO, "Setting " + Log360ComplianceAnalyzerConstants.ALLOWED_COMPLIANCE_ACTIONS + " as " + Arrays.toString(flags));
                // Stored from finally even when the lookup failed; under the servlet API a null
                // value removes the attribute, so ComplianceImpl will wait and then compute the
                // list itself.
                session.setAttribute(Log360ComplianceAnalyzerConstants.ALLOWED_COMPLIANCE_ACTIONS, flags);
                executorService.shutdown();
            }
        }));
    }

    /**
     * Rules in order: the default admin gets all actions; a user without the Log360 admin role
     * gets none; an admin gets all when the analyzer is not integrated; otherwise a distributed
     * setup grants VIEW_GAP_ANALYSIS, and a running analyzer answering IS_ADMIN_ROLE true raises
     * it to all. Example: admin, integrated, not distributed, analyzer stopped yields an empty
     * array.
     */
    public static String[] getAllowedActions(Long userId) throws Exception {
        String[] allowedActions = new String[0];
        JSONArray roleIds = ObjectFactory.getInstance().getRoleAdapter().getDelegatedRoles(userId);
        Long adminRoleId = TechnicianUtil.getAdminUserRoleId();
        boolean isLog360Admin = false;
        for (int i = 0; i < roleIds.length(); i++) {
            // Any one delegated role equal to the admin role id is enough.
            if (roleIds.getLong(i) == adminRoleId) {
                isLog360Admin = true;
                break;
            }
        }
        Long elaProductID = CommonUtil.getProductId("CalvoDex EventLog Analyzer");
        if(UserHandler.isDefaultAdmin(userId)) {
            LOGGER.log(Level.INFO, "user is super Admin");
            allowedActions = Log360ComplianceAnalyzerConstants.ComplianceActions.ALL;
        } else {
            if (!isLog360Admin) {
                LOGGER.log(Level.INFO, "User not admin in Log360");
            } else if (!CommonUtil.isProductIntegrated(elaProductID)) {
                LOGGER.log(Level.INFO, "ELA not Integrated");
                allowedActions = Log360ComplianceAnalyzerConstants.ComplianceActions.ALL;
            } else {
                boolean isDistributed = ComplianceHandler.hasChildComponents(elaProductID);
                if(isDistributed) {
                    allowedActions = new String[]{"VIEW_GAP_ANALYSIS"};
                    LOGGER.log(Level.INFO, "Distributed ELA integrated");
                }
                if(JumpToHandler.isProductRunning(elaProductID)) {
                    RestAPI restAPI = new RestAPI();
                    restAPI.execute(elaProductID, "IS_ADMIN_ROLE", new Properties());
                    boolean isAdmin = restAPI.getResponseJSON().optBoolean("IS_ADMIN_ROLE");
                    LOGGER.log(Level.INFO, "User Role successfully fetched from ELA");
                    // A false or absent IS_ADMIN_ROLE keeps the earlier result, empty or gap
                    // analysis only.
                    if (isAdmin) {
                        allowedActions = Log360ComplianceAnalyzerConstants.ComplianceActions.ALL;
                    }
                } else {
                    LOGGER.log(Level.INFO, "ELA not Running");
                }
            }
        }
        return allowedActions;
    }

    /**
     * Removes the host named by HOST_ID from windowsList and unixList criteria of
     * analysis-enabled, non-posture policies. Example: a group with TOTAL_COUNT 1 holding the host
     * drops to 0, so it leaves GROUP_DATA and SELECTED_GROUPS, and the host's id leaves
     * SELECTED_ELEMENTS.
     */
    public static void handleComplianceCategoryCriteriaForHostDeletion(JSONObject jsonRow) throws Exception {
        Properties props = Log360ExecutorImpl.constructProperties(jsonRow);
        Criteria criteria = new Criteria(
                Column.getColumn("CompliancePolicy", "IS_ANALYSIS_SUPPORTED"), true, QueryConstants.EQUAL).and(
                new Criteria(Column.getColumn("CompliancePolicy", "IS_SECURITY_POSTURE"), false, QueryConstants.EQUAL));
        DataObject dataObject = CommonUtil.getPersistence().get(Arrays.asList("CompliancePolicy","ADSLayout","ComplianceCategoryCriteria"),criteria);
        Iterator<Row> iterator = dataObject.getRows("ComplianceCategoryCriteria");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            JSONObject jsonObject = new JSONObject(row.get("REPORT_CRITERIA").toString());
            // Other criteria types are skipped entirely and are not rewritten.
            if(!jsonObject.getString("CRITERIA_NAME").equals("windowsList") && !jsonObject.getString("CRITERIA_NAME").equals("unixList")){
                continue;
            }
            JSONArray groupDataArray= jsonObject.optJSONArray("GROUP_DATA");
            JSONArray selectedGroupsArray = jsonObject.optJSONArray("SELECTED_GROUPS");
            JSONArray selectedElementsArray = jsonObject.optJSONArray("SELECTED_ELEMENTS");
            for(int i= 0; i<groupDataArray.length(); i++){
                JSONObject groupData = groupDataArray.getJSONObject(i);
                JSONArray elementsArray = groupData.getJSONArray("ELEMENTS");
                // TOTAL_COUNT, not the ELEMENTS length, decides emptiness, so a group already at 0
                // is dropped even when it did not hold the host.
                int elementsCount = groupData.getInt("TOTAL_COUNT");
                for(int k= 0; k<elementsArray.length(); k++){
                    JSONObject elementObject = elementsArray.getJSONObject(k);
                    // IDs are compared as strings; only the first match in a group is removed.
                    if(elementObject.get("ELEMENT_ID").toString().equals(props.getProperty("HOST_ID"))){
                        removeFromArray(selectedElementsArray,elementObject.getLong("ELEMENT_ID"));
                        elementsArray.remove(k);
                        --elementsCount;
                        break;
                    }
                }
                if(elementsCount == 0){
                    // The index steps back after removal so the loop's increment lands on the
                    // group that shifted into this slot.
                    groupDataArray.remove(i--);
                    removeFromArray(selectedGroupsArray,groupData.getLong("GROUP_ID"));
                }
                groupData.put("TOTAL_COUNT",elementsCount);
            }
            row.set("REPORT_CRITERIA",jsonObject.toString());
            dataObject.updateRow(row);

        }
        // A single persistence update saves all rows changed above.
        CommonUtil.getPersistence().update(dataObject);
    }

    /**
     * Removes only the first element equal to the value; an absent value leaves the array
     * unchanged, and a non-numeric entry makes getLong throw.
     */
    private static void removeFromArray(JSONArray jsonArray,long valueToBeRemoved){
        for(int i= 0; i<jsonArray.length(); i++){
            if(valueToBeRemoved == jsonArray.getLong(i)){
                jsonArray.remove(i);
                break;
            }
        }
    }
}
