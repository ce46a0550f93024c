/*
 * Adds access rules for gap analysis and risk posture views on top of the on-premise compliance
 * checks. isOperationAuthorized answers VIEW_GAP_ANALYSIS and VIEW_ALL_RISK_POSTURE from a
 * per-user list of allowed actions, cached in the HTTP session or computed by
 * Log360ComplianceUtil.getAllowedActions, and passes other operations to the parent.
 * isSecurityPostureRestricted calls back into isOperationAuthorized with a null request, so the
 * two methods feed each other.
 */
package com.calvodex.log360.server.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ComplianceImpl extends OnPremComplianceImpl {

    private static final Logger LOGGER = Logger.getLogger(ComplianceImpl.class.getName());
    
    /**
     * Shared by every request; true makes the next gap or risk-posture check recompute the allowed
     * actions instead of trusting the session. It is cleared only after a recomputed list is
     * stored in a session.
     */
    public static final AtomicBoolean reFetchDelegationDetails = new AtomicBoolean(true);

    /**
     * Compared on each gap or risk-posture check; a change replaces it and sets the refetch flag.
     */
    public static JSONObject productStatus = JumpToHandler.getTestConnectionData();

    public void addAdditionalFieldDetails(long productId, JSONObject fieldDetails) {
        // Only the RAWLOG_NS column of the EventLog Analyzer product is changed; getString throws
        // if COLUMNNAME is absent.
        if((productId == CommonUtil.getProductId("CalvoDex EventLog Analyzer")) && fieldDetails.getString("COLUMNNAME").equalsIgnoreCase("RAWLOG_NS")) {
            fieldDetails.put("CUSTOMEXPRESSION", "{\"COMPONENT\":{\"NAME\":\"its-devicemanagement/its-cloudsources/reports/eventdetails-cell\"}}");
            fieldDetails.put("ISHTML",3);
        }
    }

    @Override
    public boolean isOperationAuthorized(Object request, String operation, ResponseBuilder responseBuilder, long userId) {
        boolean isAuthorized = true;

        if (!operation.equals("VIEW_GAP_ANALYSIS") && !operation.equals(Log360ComplianceAnalyzerConstants.ComplianceActions.VIEW_ALL_RISK_POSTURE)) {
            if (operation.equals("ENABLE_OR_DISABLE")) {
                try {
                    SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
                    // A missing REQUIRED_DATA makes optJSONObject return null, so the call fails
                    // and the catch below denies; a missing LAYOUT_ID reads as 0.
                    Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), ((JSONObject) request).optJSONObject("REQUIRED_DATA").optLong("LAYOUT_ID"), QueryConstants.EQUAL);
                    selectQuery.setCriteria(criteria);
                    selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                    DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                    JSONObject layoutJSON = new JSONObject();
                    // With ENABLE_OR_DISABLE set, isSecurityPostureRestricted checks only the
                    // MSSQL security layout itself and otherwise defers to the parent.
                    layoutJSON.put("ENABLE_OR_DISABLE", true);
                    layoutJSON.put("LAYOUT_NAME_KEY", dataObject.getFirstRow("ADSLayout").get("LAYOUT_NAME"));
                    isAuthorized = !isSecurityPostureRestricted(layoutJSON);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception at getting allowed compliance actions");
                    isAuthorized = false;
                }
            }
            return isAuthorized && super.isOperationAuthorized(request, operation, responseBuilder, userId);
        }
        String[] allowedFlags = null;

        // Allowed actions depend on whether the analyzer is integrated and running, so a status
        // change invalidates every cached session list.
        if(JumpToHandler.hasStatusChanged(productStatus)){
            reFetchDelegationDetails.set(true);
            productStatus = JumpToHandler.getTestConnectionData();
        }
        // The session cache is read only for a real request with no refetch pending; a null
        // request, as sent by isSecurityPostureRestricted, always recomputes.
        if(request != null && !reFetchDelegationDetails.get()) {
            try {
                // Polls the session, which the background task in Log360ComplianceUtil may fill,
                // up to five times one second apart; after the fifth miss, about five seconds in,
                // it computes the list itself and caches it.
                for(int i=1; i<=5; i++){
                    allowedFlags = (String[]) ((HttpServletRequest) request).getSession().getAttribute(Log360ComplianceAnalyzerConstants.ALLOWED_COMPLIANCE_ACTIONS);
                    if(allowedFlags != null){
                        break;
                    }
                    Thread.sleep(1000);
                    if(i == 5){
                        LOGGER.info("Waiting time reached : " + Log360ComplianceAnalyzerConstants.ALLOWED_COMPLIANCE_ACTIONS+" not present in session");
                        allowedFlags = Log360ComplianceUtil.getAllowedActions(userId);
                        ((HttpServletRequest) request).getSession().setAttribute(Log360ComplianceAnalyzerConstants.ALLOWED_COMPLIANCE_ACTIONS, allowedFlags);
                        reFetchDelegationDetails.set(false);
                    }
                }
            } catch(Exception e) {
                // Any failure here, including an interrupted sleep, leaves allowedFlags null and
                // so denies the operation.
                LOGGER.log(Level.SEVERE, "Exception in getting " + Log360ComplianceAnalyzerConstants.ALLOWED_COMPLIANCE_ACTIONS, e);
            }
        } else {
            try {
                allowedFlags = Log360ComplianceUtil.getAllowedActions(userId);
                // Without a request there is no session, so nothing is cached and the refetch flag
                // stays as it was.
                if(request != null) {
                    ((HttpServletRequest) request).getSession().setAttribute(Log360ComplianceAnalyzerConstants.ALLOWED_COMPLIANCE_ACTIONS, allowedFlags);
                    reFetchDelegationDetails.set(false);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in checking authorization for Gap Analysis", e);
            }
        }
        // Example: flags {"VIEW_GAP_ANALYSIS"} allow VIEW_GAP_ANALYSIS but deny
        // VIEW_ALL_RISK_POSTURE; null flags deny both.
        return (allowedFlags != null && Arrays.asList(allowedFlags).contains(operation));
    }

    @Override
    public boolean isSecurityPostureRestricted(JSONObject requestDetails) {
        if (requestDetails != null) {
            String layoutNamekey = requestDetails.optString("LAYOUT_NAME_KEY");
            // When only POLICY_ID is given, the name comes from the policy's first ADSLayout row;
            // if that lookup fails the name stays empty.
            if (layoutNamekey.isEmpty() && requestDetails.has("POLICY_ID")) {
                try {
                    DataObject dO = ComplianceDBUtil.getComplianceAnalyzerDataObject(requestDetails.optLong("POLICY_ID"), false);
                    layoutNamekey = (String) dO.getFirstRow("ADSLayout").get("LAYOUT_NAME");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception at getting risk posture restriction details:", e);
                }
            }

            if ("ads.compliance.analyzer.security.posture.name.MSSQLSECURITY".equals(layoutNamekey)) {
                // Needs VIEW_ALL_RISK_POSTURE, computed fresh for the current user because the
                // request is null.
                return !isOperationAuthorized(null, Log360ComplianceAnalyzerConstants.ComplianceActions.VIEW_ALL_RISK_POSTURE, null, UserHandler.getUserId());
            } else if (!requestDetails.optBoolean("ENABLE_OR_DISABLE")) {
                // VIEW_RISK_POSTURE is not one of the two gap/risk actions, so this resolves
                // through the parent's isOperationAuthorized.
                return !isOperationAuthorized(null, "VIEW_RISK_POSTURE", null, UserHandler.getUserId());
            }
        }
        // Reached for null details and for ENABLE_OR_DISABLE on any layout other than MSSQL
        // security.
        return super.isSecurityPostureRestricted(null);
    }

}
