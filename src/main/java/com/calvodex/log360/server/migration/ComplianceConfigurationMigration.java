/*
 * Exports the settings of predefined compliance layouts for migration as a DATA array with one
 * object per category-criteria row. A single joined query fetches each criteria row with its
 * layout, tab, product, containers and report-group criteria. buildRuleParamMap runs a second
 * query for rule parameters keyed by layout ID, and the loop merges both into each object. Each
 * object holds REPORT_CRITERIA and, where the joined data exists, LAYOUT_NAME, TAB_NAME,
 * PRODUCT_NAME, GROUP_CRITERIA and RULE_PARAM_DATA. Any exception, including one from the second
 * query or from parsing a criteria string, leaves the response without DATA.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceConfigurationMigration implements Log360MigrationInterface{
    private static final Logger LOGGER = Logger.getLogger(ComplianceConfigurationMigration.class.getName());
    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject response = new JSONObject();
        try{
            // Left joins keep criteria rows that have no tab, container, component, report group
            // or product. The two inner joins drop rows whose layout or policy is absent, and the
            // criteria then keep only layouts of predefined policies.
            SelectQueryImpl complianceConfigurationQuery = new SelectQueryImpl(Table.getTable("ComplianceCategoryCriteria"));
            complianceConfigurationQuery.addJoin(new Join("ComplianceCategoryCriteria", "ADSLayoutTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN));
            complianceConfigurationQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN));
            complianceConfigurationQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.LEFT_JOIN));
            complianceConfigurationQuery.addJoin(new Join("ADSContainerVsComponent", "ComplianceReportGroup", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            complianceConfigurationQuery.addJoin(new Join("ComplianceReportGroup", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
            complianceConfigurationQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutContainers", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.LEFT_JOIN));
            complianceConfigurationQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupCriteria", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            complianceConfigurationQuery.addJoin(new Join("ComplianceCategoryCriteria", "ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
            complianceConfigurationQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
            complianceConfigurationQuery.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, QueryConstants.EQUAL));
            // Selecting all columns of every joined table lets the returned DataObject be
            // navigated table by table.
            complianceConfigurationQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = DBHandler.getPersistenceObject().get(complianceConfigurationQuery);
            Map<Long, JSONArray> ruleParamMap = buildRuleParamMap();
            Iterator<?> iterator = dataObject.getRows("ComplianceCategoryCriteria");
            JSONArray complianceArray = new JSONArray();
            while (iterator.hasNext()) {
                JSONObject complianceObject = new JSONObject();
                Row complianceCategoryCriteriaRow = (Row) iterator.next();
                // The stored criteria are parsed into a JSON object; text that does not parse
                // throws and abandons the whole export.
                JSONObject reportCriteria = new JSONObject((String) complianceCategoryCriteriaRow.get("REPORT_CRITERIA"));
                complianceObject.put("REPORT_CRITERIA",reportCriteria);
                // Finds the ADSLayout row joined to this criteria row by LAYOUT_ID.
                Row adsLayoutRow = dataObject.getRow("ADSLayout", complianceCategoryCriteriaRow);
                if (adsLayoutRow != null) {
                    complianceObject.put("LAYOUT_NAME",adsLayoutRow.get("LAYOUT_NAME"));
                }
                // The tab comes from a left join, so a criteria row without one keeps only its
                // criteria, layout name and rule parameters.
                Row adsLayoutTabRow = dataObject.getRow("ADSLayoutTabs", complianceCategoryCriteriaRow);
                if (adsLayoutTabRow != null) {
                    // Narrows the result to the rows linked to this tab across all fetched tables,
                    // so the product lookup and the container loop see only this tab's data.
                    DataObject subDataObject = dataObject.getDataObject(dataObject.getTableNames(), adsLayoutTabRow);
                    Row productRow = subDataObject.getRow("ADSProducts");
                    complianceObject.put("TAB_NAME",adsLayoutTabRow.get("TAB_NAME"));
                    if(productRow!=null) {
                        complianceObject.put("PRODUCT_NAME",productRow.get("PRODUCT_NAME"));
                    }
                    JSONArray groupCriteria = new JSONArray();
                    // A container yields a GROUP_NAME and parsed REPORT_CRITERIA entry only when
                    // the whole chain is present: container row, component, report group, group
                    // criteria and a non-null criteria string. A break anywhere skips that
                    // container.
                    Iterator<?> containerIterator = subDataObject.getRows("ADSTabVsContainer");
                    while (containerIterator.hasNext()) {
                        Row tabVsContainerRow = (Row) containerIterator.next();
                        Row layoutContainersRow = subDataObject.getRow("ADSLayoutContainers", tabVsContainerRow);
                        Row containerVsCompRow = subDataObject.getRow("ADSContainerVsComponent", tabVsContainerRow);
                        if (layoutContainersRow == null || containerVsCompRow==null) {
                            continue;
                        }
                        Row reportGroupRow = subDataObject.getRow("ComplianceReportGroup", containerVsCompRow);
                        if (reportGroupRow == null) {
                            continue;
                        }
                        Row reportGroupCriteriaRow = subDataObject.getRow("ComplianceReportGroupCriteria", reportGroupRow);
                        if (reportGroupCriteriaRow == null) {
                            continue;
                        }
                        String groupCriteriaStr = (String) reportGroupCriteriaRow.get("REPORT_CRITERIA");
                        if (groupCriteriaStr == null) {
                            continue;
                        }
                        JSONObject entry = new JSONObject();
                        entry.put("GROUP_NAME", layoutContainersRow.get("CONTAINER_NAME"));
                        entry.put("REPORT_CRITERIA",new JSONObject(groupCriteriaStr));
                        groupCriteria.put(entry);
                    }
                    // GROUP_CRITERIA is left out rather than sent empty when no container
                    // qualifies, so readers must treat it as optional.
                    if(groupCriteria.length()>0) {
                        complianceObject.put("GROUP_CRITERIA",groupCriteria);
                    }
                }
                // Rule parameters attach by layout, so every criteria row of the same layout gets
                // the same array.
                Long layoutId = (Long) complianceCategoryCriteriaRow.get("LAYOUT_ID");
                JSONArray ruleParamData = ruleParamMap.get(layoutId);
                if (ruleParamData != null) {
                    complianceObject.put("RULE_PARAM_DATA", ruleParamData);
                }
                complianceArray.put(complianceObject);
            }
            response.put("DATA", complianceArray);
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception Occurred in Compliance Configuration Migration", e);
        }
        return response;
    }

    // layout id -> entries of rule name, param name and param value
    private Map<Long, JSONArray> buildRuleParamMap() throws Exception {
        // Mappings are limited to predefined policies, to rows whose IS_VIEW equals the string
        // true, and to policies with the given description key. The inner joins drop mappings that
        // lack a parameter, rule, policy or layout.
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("FwComplianceRuleParamMapping"));
        query.addJoin(new Join("FwComplianceRuleParamMapping", "FwComplianceRuleParams", new String[]{"PARAM_ID"}, new String[]{"PARAM_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FwComplianceRuleParamMapping", "FwComplianceRules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FwComplianceRuleParamMapping", "CompliancePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "IS_VIEW"), "true", QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("CompliancePolicy", "DESCRIPTION"), "ads.compliance.analyzer.security.posture.desc.ADSECURITY", QueryConstants.EQUAL)));
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dobj = DBHandler.getPersistenceObject().get(query);
        Map<Long, JSONArray> map = new HashMap<>();
        Iterator<?> it = dobj.getRows("FwComplianceRuleParamMapping");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            String paramValue = (String) row.get("PARAM_VALUE");
            // Mappings without a value add nothing.
            if (paramValue == null) {
                continue;
            }
            Row ruleRow = dobj.getRow("FwComplianceRules", row);
            Row paramRow = dobj.getRow("FwComplianceRuleParams", row);
            Row policyRow = dobj.getRow("CompliancePolicy", row);
            // The layout is reached through the policy row, because ADSLayout is joined to
            // CompliancePolicy rather than to the mapping.
            Row layoutRow = dobj.getRow("ADSLayout", policyRow);
            if (ruleRow == null || paramRow == null || layoutRow == null) {
                continue;
            }
            Long layoutId = (Long) layoutRow.get("LAYOUT_ID");
            JSONObject entry = new JSONObject();
            entry.put("RULE_NAME", ruleRow.get("RULE_NAME"));
            entry.put("PARAM_NAME", paramRow.get("PARAM_NAME"));
            entry.put("PARAM_VALUE", paramValue);
            // Entries gather per layout in iteration order, e.g. two mappings of layout 7 give {7:
            // [entry1, entry2]}.
            map.computeIfAbsent(layoutId, k -> new JSONArray()).put(entry);
        }

        // Exceptions are not caught here; they reach getMigrationData, which then returns no DATA
        // at all.
        return map;
    }

}
