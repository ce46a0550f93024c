/*
 * Counts usage of predefined compliance layouts in the METrackerCompliance table held by the
 * UsageTracker base. accept picks out four mTCall kinds: rule analysis results, run analysis, the
 * compliance overview pane and compliance exports. updateDo maps each to an id and a counter
 * column. addComplianceCount resolves that id to a layout name through a join of ADSLayout and
 * CompliancePolicy, then increments or creates that name's row in the shared dataObject.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceUsageTracker extends UsageTracker {

    ComplianceUsageTracker(int updateThreshold) {
        super(updateThreshold, "METrackerCompliance");
    }

    private static Logger out = Logger.getLogger("ADSLogger");

    @Override
    void updateDo(HttpServletRequest request) {
        try {
            String mTCall = request.getParameter("mTCall");
            // Security-posture policies are counted under COMPLIANCE_COUNT and all other policies
            // under ANALYZER_PAGE_VIEW_COUNT.
            if ("getRuleAnalysisResults".equalsIgnoreCase(mTCall)) {
                // A missing or non-numeric POLICY_ID throws NumberFormatException, which the
                // JSONException handler does not catch, so it leaves updateDo.
                Long policyID = Long.valueOf(request.getParameter("POLICY_ID"));
                if (ComplianceUtil.isSecurityPosture(policyID)) {                    // No i18n
                    addComplianceCount(policyID, false, "COMPLIANCE_COUNT");                   // No i18n
                } else {
                    addComplianceCount(policyID, false, "ANALYZER_PAGE_VIEW_COUNT");           // No i18n
                }
            } else if ("runAnalysis".equalsIgnoreCase(mTCall)) {                     // No i18n
                Long policyID = Long.valueOf(request.getParameter("POLICY_ID"));
                addComplianceCount(policyID, false, "COMPLIANCE_RUN_ANALYSIS_COUNT");      // No i18n
            } else if ("complianceOverviewLeftPane".equalsIgnoreCase(mTCall)) {      // No i18n
                JSONObject reqJSONObject = new JSONObject(request.getParameter("params")); // No i18n
                if (reqJSONObject.has("SELECTED_POLICY")) {                           // No i18n
                    // has() guarantees the key is present, but optLong turns a non-numeric value
                    // into 0, which is then looked up as a layout id.
                    Long requestLayoutId = reqJSONObject.optLong("SELECTED_POLICY");  // No i18n
                    addComplianceCount(requestLayoutId, true, "COMPLIANCE_COUNT");             // No i18n
                }
            } else if ("exportData".equalsIgnoreCase(mTCall)) {                     // No i18n
                JSONObject reqJSONObject = new JSONObject(request.getParameter("params")); // No i18n
                String exportModule = reqJSONObject.optString("EXPORT_MODULE");    // No i18n
                // Analyzer exports carry a POLICY_ID and other exports a LAYOUT_ID. For example,
                // COMPLIANCE_ANALYZER with POLICY_ID 12 is matched against
                // CompliancePolicy.POLICY_ID = 12, while module COMPLIANCE is matched by layout
                // id.
                addComplianceCount("COMPLIANCE_ANALYZER".equalsIgnoreCase(exportModule) ? reqJSONObject.optLong("POLICY_ID") // No i18n
                        : reqJSONObject.optLong("LAYOUT_ID"), "COMPLIANCE".equalsIgnoreCase(exportModule), "COMPLIANCE_DIRECT_EXPORT_COUNT"); // No i18n
            }
        } catch (JSONException jse) {
            out.info("Exception in ComplianceUsageTracker::updateDo - " + jse); // No i18n
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        String mTCall = request.getParameter("mTCall");                 // No i18n
        // Only exportData needs the params JSON; its EXPORT_MODULE must contain COMPLIANCE, and
        // that check is case-sensitive, unlike the mTCall matches.
        return "complianceOverviewLeftPane".equalsIgnoreCase(mTCall) // No i18n
                || "getRuleAnalysisResults".equalsIgnoreCase(mTCall)    // No i18n
                || "runAnalysis".equalsIgnoreCase(mTCall)               // No i18n
                || ("exportData".equalsIgnoreCase(mTCall) && new JSONObject(request.getParameter("params")).optString("EXPORT_MODULE").contains("COMPLIANCE"));
    }

    private void addComplianceCount(Long id, boolean isLayoutId, String incrementColumn) {
        // A null id is ignored without touching the table.
        if (id == null) {
            return;
        }
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout")); // No i18n
            // The inner join keeps only layouts that have a compliance policy, and the
            // IS_PREDEFINED criterion below narrows them to predefined ones, so custom compliances
            // are never counted.
            selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));// No i18n
            Criteria layoutIdCriteria;

            if (isLayoutId) {
                layoutIdCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), id, QueryConstants.EQUAL);// No i18n
            } else {
                layoutIdCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), id, QueryConstants.EQUAL);// No i18n
            }

            layoutIdCriteria = layoutIdCriteria.and(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, QueryConstants.EQUAL);// No i18n

            selectQuery.addSelectColumns(Arrays.asList(new Column[]{Column.getColumn("ADSLayout", "LAYOUT_NAME"),Column.getColumn("ADSLayout", "LAYOUT_ID")})); // No i18n
            selectQuery.setCriteria(layoutIdCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

            if (dObj.containsTable("ADSLayout")) { // No i18n
                // Only the first ADSLayout row is used, and counts are keyed by LAYOUT_NAME rather
                // than id, so layouts with the same name share one counter.
                Row layoutRow = dObj.getRow("ADSLayout"); // No i18n
                String complianceName = (String) layoutRow.get("LAYOUT_NAME");          // No i18n
                Criteria criteria = new Criteria(Column.getColumn("METrackerCompliance", "COMPLIANCE_NAME"), complianceName, QueryConstants.EQUAL); // No i18n
                // This method changes only dataObject and issues no database write itself.
                Row r = dataObject.getRow("METrackerCompliance", criteria); // No i18n

                if (r != null) {
                    Long count = (Long) r.get(incrementColumn);
                    // A null counter, as in a row first created for another column, starts at 1;
                    // otherwise, for example, 4 becomes 5.
                    r.set(incrementColumn, count != null ? count + 1 : 1);
                    dataObject.updateRow(r);
                } else {
                    r = new Row("METrackerCompliance"); // No i18n
                    r.set("COMPLIANCE_NAME", complianceName); // No i18n
                    // A new row sets only this column; the other counters stay null until their
                    // first hit, which the null check above handles.
                    r.set(incrementColumn, 1L);
                    dataObject.addRow(r);
                }
            }
        } catch (Exception e) {
            // Any query or update failure is logged, and the request goes uncounted.
            out.log(Level.INFO, "Exception in addComplianceCount - ", e); // No i18n
        }
    }
}
