/*
 * Exports every custom compliance policy (IS_PREDEFINED false) as JSON under "DATA", one entry per
 * layout with its owner, description and tabs, each tab listing its report groups. One joined
 * query loads all related rows into a DataObject, and the loops then narrow it to one layout at a
 * time and match rows by key. Tabs are ordered by their LHS PRIORITY_ID and containers by their
 * PRIORITY_ID, both ascending. Criteria stored as JSON text are parsed into nested objects. On any
 * exception the error is logged and the response is returned without a "DATA" key.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomComplianceMigration implements Log360MigrationInterface
{
    private static final Logger LOGGER = Logger.getLogger(RebrandingMigration.class.getName());

    /**
     * Unconditionally reports that this module needs migration.
     */
    @Override
    public boolean isModuleMigrationRequired()
    {
        return true;
    }

    @Override
    public JSONObject getMigrationData()
    {
        JSONObject response = new JSONObject();

        try
        {
            // CompliancePolicy is the root of a join chain through layout, tabs, containers and
            // report groups. The inner joins mean a policy is exported only if it has a layout, an
            // owner login, at least one tab with an LHS entry and a container, and a component
            // with report details and a product. The two left joins keep tabs and report groups
            // that have no stored criteria.
            SelectQueryImpl customComplianceQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
            customComplianceQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ADSLayout", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ADSLayoutTabs", "ComplianceCategoryCriteria", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.LEFT_JOIN));
            customComplianceQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutContainers", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ADSContainerVsComponent", "ComplianceReportGroup", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ComplianceReportGroup", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
            customComplianceQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupCriteria", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            customComplianceQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            customComplianceQuery.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), false, QueryConstants.EQUAL));
            // Selecting every column of every joined table fills the DataObject with rows of all
            // these tables, which the later getRow and getRows lookups depend on.
            customComplianceQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject customComplianceData = DBHandler.getPersistenceObject().get(customComplianceQuery);
            JSONArray responseObject = new JSONArray();
            // With no matching policy the table is absent and "DATA" becomes an empty array.
            if (customComplianceData.containsTable("ADSLayout"))
            {
                Iterator<?> iterator = customComplianceData.getRows("ADSLayout");
                while (iterator.hasNext())
                {
                    JSONObject compliance = new JSONObject();
                    Row row = (Row) iterator.next();
                    // Narrowing to the rows related to this layout means the later lookups in
                    // subDataObject see only this layout's tabs, containers and criteria.
                    DataObject subDataObject = customComplianceData.getDataObject(customComplianceData.getTableNames(), row);
                    Row layoutRow = subDataObject.getRow("ADSLayout");
                    Long layoutId = (Long) layoutRow.get("LAYOUT_ID");
                    compliance.put("LAYOUT_NAME", layoutRow.get("LAYOUT_NAME"));
                    Row loginRow = subDataObject.getRow("AaaLogin");
                    compliance.put("USER_NAME", loginRow.get("NAME"));
                    String domainName = (String) loginRow.get("DOMAINNAME");
                    // A login in the application's own domain is exported under the fixed name
                    // "PRODUCT_AUTHENTICATION", and any other domain name passes through
                    // unchanged.
                    compliance.put("DOMAINNAME", (domainName.equals(CommonUtil.getApplicationDomainName()) ? "PRODUCT_AUTHENTICATION" : domainName));
                    compliance.put("DESCRIPTION", subDataObject.getRow("CompliancePolicy").get("DESCRIPTION"));
                    // Ascending PRIORITY_ID sort, so a tab with priority 1 is emitted before one
                    // with priority 2.
                    subDataObject.sortRows("ADSLayoutLHS", new SortColumn[]{new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true)});
                    Iterator<?> lhsIterator = subDataObject.getRows("ADSLayoutLHS");
                    JSONArray compData = new JSONArray();
                    while (lhsIterator.hasNext())
                    {
                        JSONObject data = new JSONObject();
                        // Each LHS entry is resolved to its related tab row, which supplies the
                        // tab name and id.
                        Row tabRow = subDataObject.getRow("ADSLayoutTabs", (Row) lhsIterator.next());
                        data.put("TAB_NAME", tabRow.get("TAB_NAME"));
                        Long tabId = (Long) tabRow.get("TAB_ID");
                        // Category criteria are matched on both tab and layout, and the row is
                        // null when the left join found none.
                        Row complianceCategoryCriteriaRow = subDataObject.getRow("ComplianceCategoryCriteria", new Criteria(Column.getColumn("ComplianceCategoryCriteria", "TAB_ID"), tabId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ComplianceCategoryCriteria", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL)));
                        // Narrowing again to this tab reaches the product row through the report
                        // group chain, and a null product leaves PRODUCT_NAME out of the tab
                        // entry.
                        Row productsRow = subDataObject.getDataObject(subDataObject.getTableNames(), tabRow).getRow("ADSProducts");
                        if (productsRow != null)
                        {
                            data.put("PRODUCT_NAME", productsRow.get("PRODUCT_NAME"));
                        }
                        if (complianceCategoryCriteriaRow != null)
                        {
                            // The criteria JSON is stored once at the layout level under its own
                            // CRITERIA_NAME, and the tab keeps only the name. For example, a
                            // criteria named "X" becomes compliance["X"] with
                            // data["CRITERIA_NAME"] = "X", and a second tab with the same name
                            // overwrites the first object.
                            JSONObject reportCriteria = new JSONObject((String) complianceCategoryCriteriaRow.get("REPORT_CRITERIA"));
                            String criteriaName = (String) reportCriteria.get("CRITERIA_NAME");
                            compliance.put(criteriaName, reportCriteria);
                            data.put("CRITERIA_NAME", criteriaName);
                        }
                        // The sort runs over all container links, and the next line then filters
                        // them to the current tab, so containers come out in ascending priority
                        // within each tab.
                        subDataObject.sortRows("ADSTabVsContainer", new SortColumn[]{new SortColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"), true)});
                        Iterator<?> containerIterator = subDataObject.getRows("ADSTabVsContainer", new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL));
                        JSONArray reportGroupList = new JSONArray();
                        while (containerIterator.hasNext())
                        {
                            JSONObject reportGroup = new JSONObject();
                            Row layoutContainers = subDataObject.getRow("ADSLayoutContainers", (Row) containerIterator.next());
                            // The component id links this container to its report group criteria
                            // and report details.
                            Long componentId = (Long) subDataObject.getRow("ADSContainerVsComponent", layoutContainers).get("COMPONENT_ID");
                            String groupName = (String) layoutContainers.get("CONTAINER_NAME");
                            reportGroup.put("GROUP_NAME", groupName);
                            // Group criteria are keyed by component and layout, and when none
                            // exists REPORT_CRITERIA is left out of the group.
                            Row complianceReportGroupCriteriaRow = subDataObject.getRow("ComplianceReportGroupCriteria", new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "COMPONENT_ID"), componentId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL)));
                            // Report details are matched by component alone.
                            Row complianceReportDetailsRow = subDataObject.getRow("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
                            reportGroup.put("PRODUCT_REPORT_NAME", complianceReportDetailsRow.get("PRODUCT_REPORT_NAME"));
                            if (complianceReportGroupCriteriaRow != null)
                            {
                                reportGroup.put("REPORT_CRITERIA", new JSONObject((String) complianceReportGroupCriteriaRow.get("REPORT_CRITERIA")));
                            }
                            reportGroupList.put(reportGroup);
                        }
                        data.put("REPORT_GROUP_LIST", reportGroupList);
                        compData.put(data);
                    }
                    compliance.put("COMP_DATA", compData);
                    responseObject.put(compliance);
                }
            }
            // "DATA" is set only after every layout was processed, so a failure part way leaves no
            // partial data in the response.
            response.put("DATA", responseObject);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in migration of Custom Compliance", e);
        }

        return response;
    }
}
