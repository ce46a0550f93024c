/*
 * Decides whether the current user may call a REST API request, judging by its URI and request
 * parameters. Compliance analyzer URIs are settled first by feature and policy checks. After that
 * the default admin passes, and URIs matching a configured pattern are refused for everyone else.
 * Export and compliance-schedule checks then apply to all users, admins pass, and non-admins face
 * further URI-specific rules ending with an admin-only URI pattern. Most refusals are exceptions
 * carrying ADSAPIErrorHandler codes rather than a false return.
 */
package com.calvodex.log360.client.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.log360.server.reports.ReportsHandler;

import java.util.Arrays;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Container to handle the security of the Rest API. This can be plugged by the
 * implementing product.
 */
public class ADSAPIAuthorization implements RestAPIAuthorization {

    /**
     * Regex read once from the ADMIN_ALLOWED_URLS product parameter. A non-admin request whose
     * whole URI matches it is refused.
     */
    private String adminURIs = null;
    /**
     * Regex read once from the DEFAULT_ADMIN_ALLOWED_URLS product parameter. A matching URI is
     * refused for any user other than the default admin.
     */
    private String defaultadminURIs = null;
    /**
     * mTCall values of the TwoFactorAction API that remain subject to the later checks. Any other
     * mTCall on that URI is allowed for non-admins.
     */
    private static final String tfaConfig[] = {"getTwoFactorAuthConfig", "getUserEnrollmentConfig", "enableDisableTwoFactorAuthConfig", "deleteEnrolledUsers", "saveTwoFactorModeConfig", "getTwoFactorModeConfig", "setTwoFactorIntegratedProducts"};
    
    @Override
    public boolean isAuthorized(HttpServletRequest request) throws Exception {
        String requestURI = request.getRequestURI();
        String policyID;
        String requiredAction;
        JSONObject policyJSON;
        // These requests return from this block without reaching any later check, so even the
        // default admin must pass the feature and permission checks here.
        if(requestURI.contains("/RestAPI/WC/ComplianceAnalyzerAPI") || requestURI.contains("/RestAPI/WC/ComplianceAnalyzerScheduleAPI")){
            if(request.getParameter("POLICY_ID") != null){
                policyID = request.getParameter("POLICY_ID");
            } else if(request.getParameter("params") != null) {
                // For schedule requests the policy id sits inside SCHEDULE_REQUEST_PARAMS. If that
                // object is absent, optJSONObject yields null and the call throws.
                policyID = new JSONObject(request.getParameter("params")).optJSONObject("SCHEDULE_REQUEST_PARAMS").optString("POLICY_ID");
            } else {
                // With no policy id at all, only the default admin may proceed, and only while gap
                // analysis is enabled.
                return ComplianceHandler.isGapAnalysisFeatureEnabled() && UserHandler.isDefaultAdmin();
            }

            boolean isOperationAuthorized;
            requiredAction = "VIEW_RISK_POSTURE";
            // The id must parse as a long. Security posture policies need VIEW_RISK_POSTURE and
            // must not be restricted; other policies need VIEW_GAP_ANALYSIS and both analyzer
            // features enabled.
            if (!ComplianceUtil.isSecurityPosture(Long.parseLong(policyID))) {
                requiredAction = "VIEW_GAP_ANALYSIS";
                isOperationAuthorized = ComplianceHandler.isAnalyzerFeatureEnabled() && ComplianceHandler.isGapAnalysisAddOnEnabled();
            } else {
                policyJSON = new JSONObject();
                policyJSON.put("POLICY_ID", policyID);
                isOperationAuthorized = !ComplianceHandler.isSecurityPostureRestricted(policyJSON);
            }

            // Both the feature or restriction result and the user's permission for requiredAction
            // must hold.
            return isOperationAuthorized && ComplianceHandler.isOperationAuthorized(request, requiredAction, null, UserHandler.getUserId());

        }
        
        if (UserHandler.isDefaultAdmin()) {
            return true;
        }
        
        // Loaded on first use. If the parameter is absent, the field stays null and the lookup
        // repeats on each request.
        if(defaultadminURIs==null){
             defaultadminURIs=CommonUtil.getProductParamValue("DEFAULT_ADMIN_ALLOWED_URLS");
        }
        
        // Pattern.matches requires the whole URI to match, not just a substring.
        if (defaultadminURIs!=null && Pattern.matches(defaultadminURIs, requestURI)) {
            throw new Exception(ADSAPIErrorHandler.ORG_NOT_FOUND);
        }

        // Runs for admins too, because the admin shortcut comes later. For exportData the policy
        // is found by POLICY_ID or LAYOUT_ID; with neither, the request is refused by returning
        // false.
        if (requestURI.contains("/RestAPI/WC/ExportAPI")) {
            JSONObject params, fileInfo;
            if (request.getParameter("mTCall").equals("exportData")) {
                params = new JSONObject(request.getParameter("params"));
                Criteria criteria;
                if (params.has("POLICY_ID")) {
                    criteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), Long.valueOf(params.get("POLICY_ID").toString()), QueryConstants.EQUAL);
                } else if (params.has("LAYOUT_ID")) {
                    criteria = new Criteria(Column.getColumn("CompliancePolicy", "LAYOUT_ID"), Long.valueOf(params.get("LAYOUT_ID").toString()), QueryConstants.EQUAL);
                } else {
                    return false;
                }

                Row policyRow = DBUtil.getFirstRow("CompliancePolicy", criteria);

                // Only compliance analyzer exports of a security posture policy are checked
                // further; other exports pass on.
                if (params.get("EXPORT_MODULE").toString().equals("COMPLIANCE_ANALYZER") && (Boolean) policyRow.get("IS_SECURITY_POSTURE")) {
                    String policyId = policyRow.get("POLICY_ID").toString();
                    policyJSON = new JSONObject();
                    policyJSON.put("POLICY_ID", policyId);
                    if (ComplianceHandler.isSecurityPostureRestricted(policyJSON) || !ComplianceHandler.isOperationAuthorized(request, "VIEW_RISK_POSTURE", null, UserHandler.getUserId())) {
                        throw new Exception(ADSAPIErrorHandler.ORG_NOT_FOUND);
                    }
                }
            } else if (request.getParameter("mTCall").equals("downloadExport")) {
                // Looks the file up by EXPORT_ID, otherwise by SCHEDULE_HISTORY_ID from params
                // with the flag true.
                if (request.getParameter("EXPORT_ID") != null) {
                    fileInfo = ObjectFactory.getInstance().getExportAdapter().getFileInfo(Long.valueOf(request.getParameter("EXPORT_ID")), false);
                } else {
                    fileInfo = ObjectFactory.getInstance().getExportAdapter().getFileInfo(new JSONObject(request.getParameter("params")).getLong("SCHEDULE_HISTORY_ID"), true);
                }
                // A user other than the default admin may download only a file whose USER_ID
                // equals their own id.
                if (!UserHandler.isDefaultAdmin() && !UserHandler.getUserId().equals(fileInfo.optLong("USER_ID"))) {
                    throw new Exception(ADSAPIErrorHandler.ORG_NOT_FOUND);
                }
            }
        }
        // Scheduling a SECURITY_POSTURE compliance report requires an unrestricted policy and the
        // VIEW_RISK_POSTURE permission, for admins as well.
        if (requestURI.contains("/RestAPI/WC/ComplianceAPI") && request.getParameter("mTCall").equals("addUpdateSchedule")) {
            JSONObject additionalParams = new JSONObject(request.getParameter("params")).getJSONObject("SCHEDULE_REQUEST_PARAMS").getJSONObject("ADDITIONAL_PARAMS");
            if (additionalParams.getString("COMPLIANCE_TYPE").equals("SECURITY_POSTURE")) {
                String policyId = new JSONObject(request.getParameter("params")).optJSONObject("SCHEDULE_REQUEST_PARAMS").optString("POLICY_ID");
                policyJSON = new JSONObject();
                policyJSON.put("POLICY_ID", policyId);
                if (ComplianceHandler.isSecurityPostureRestricted(policyJSON) || !ComplianceHandler.isOperationAuthorized(request, "VIEW_RISK_POSTURE", null, UserHandler.getUserId())) {
                    throw new Exception(ADSAPIErrorHandler.ORG_NOT_FOUND);
                }
            }
        }

        // Admins stop here; everything below applies only to non-admin users.
        if(UserHandler.isAdmin(UserHandler.getUserId())) {
            return true;
        }
        
        if(adminURIs==null){
             adminURIs=CommonUtil.getProductParamValue("ADMIN_ALLOWED_URLS");
        }
        // Non-admins get ChangeDBAPI reported as an API that does not exist.
        if(requestURI.contains("/RestAPI/WC/ChangeDBAPI")){
            throw new Exception(ADSAPIErrorHandler.API_NOT_FOUND);
        }
        if (requestURI.contains("/RestAPI/WC/TwoFactorAction")) {
            String mTCall = request.getParameter("mTCall");
            // For example, mTCall "getTwoFactorModeConfig" continues to the later checks, while
            // any value not in the list returns true at once.
            if (!Arrays.asList(tfaConfig).contains(mTCall)) {
                return true;
            }
        }
        
        if (requestURI.contains("/RestAPI/WC/Reports")) {
            String mTCall = request.getParameter("mTCall");

            // Each submitted report entry must name a TAB_ID the user is authorized for; one
            // failure refuses the whole request.
            if (mTCall.contains("saveReportsDetails")) {
                JSONArray reportsDetails = new JSONArray(request.getParameter("reportDetails"));

                for (int i = 0; i < reportsDetails.length(); i++) {
                    JSONObject reportsData = reportsDetails.getJSONObject(i);
                    Long tabId = reportsData.getLong("TAB_ID");
                    Long userId = UserHandler.getUserId();

                    if (!ReportsHandler.isAuthorized(userId, tabId)) {
                        throw new Exception(ADSAPIErrorHandler.ORG_NOT_FOUND);
                    }
                }
            }
        }
        
        
        if (requestURI.contains("/RestAPI/WC/Notification")) {
            String mTCall = request.getParameter("mTCall");

            // contains() means any mTCall with executeAction anywhere in it is refused.
            if (mTCall.contains("executeAction")) {
                throw new Exception(ADSAPIErrorHandler.ORG_NOT_FOUND);
            }
        }

        // Outside MSSP mode, non-admins cannot update personalize settings.
        if (CommonUtil.isMSSP() == false && requestURI.contains("/RestAPI/WC/ADSPersonalize")) {
            String mTCall = request.getParameter("mTCall");

            if (mTCall.equals("updatePersonalizeSettings")) {
                throw new Exception(ADSAPIErrorHandler.ORG_NOT_FOUND);
            }
        }

        if (requestURI.contains("/RestAPI/WC/GetTableData")) {
            JSONObject requestObj = new JSONObject(request.getParameter("request"));
            // Non-admins cannot read the compliance rule result table through this API.
            if (requestObj.get("TABLE_NAME").toString().equals("COMPLIANCE_RULE_RESULT_LIST")) {
                throw new Exception(ADSAPIErrorHandler.ORG_NOT_FOUND);
            }
        }
        // This pattern is used without a null check, so ADMIN_ALLOWED_URLS must be set for
        // non-admin requests that reach here.
        if (Pattern.matches(adminURIs, requestURI)) {
            throw new Exception(ADSAPIErrorHandler.ORG_NOT_FOUND);
        }
        // Non-admin requests that pass every check are allowed.
        return true;
    }
    

    @Override
    public void cleanupTask(HttpServletRequest request, HttpServletResponse response) {
    }

}
