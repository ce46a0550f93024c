/*
 * Exports device auto-allocation policies for one product ID so they can be migrated. It reads
 * them through joins from the policy table to its component links and on to the product component
 * table. isModuleMigrationRequired runs a shorter form of the query and reports whether any
 * matched policy is enabled. getMigrationData adds the policy-to-object links and a left-joined
 * allocation settings table, then serialises three of the joined tables into one JSON object. Both
 * methods use the same PRODUCT_ID criterion, so a change to the filtered product must be made in
 * both. Database failures are logged and turned into false or an empty result instead of being
 * thrown.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeviceAllocationManagementMigration implements Log360MigrationInterface {
    private static Logger LOGGER = Logger.getLogger(DeviceAllocationManagementMigration.class.getName());

    /**
     * Returns true when any matching policy row has IS_ENABLED true. No row, null
     * flags or a database error all give false.
     */
    @Override
    public boolean isModuleMigrationRequired() {
        // The policy table is the base. The two inner joins drop any policy with no component
        // link, and any link whose component has no product component row.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LOG360DeviceAutoAllocationPolicy"));
        Join componentJoin = new Join("LOG360DeviceAutoAllocationPolicy","LOG360AAPolicyVsComponent",new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN);
        Join productJoin = new Join("LOG360AAPolicyVsComponent","ADSProductComponents",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN);
        selectQuery.addJoin(componentJoin);
        selectQuery.addJoin(productJoin);
        selectQuery.addSelectColumn(Column.getColumn("LOG360AAPolicyVsComponent","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSProductComponents","*"));
        selectQuery.addSelectColumn(Column.getColumn("LOG360DeviceAutoAllocationPolicy","*"));
        // Only policies linked through a component whose PRODUCT_ID equals 3 are considered.
        Criteria selectQueryCriteria = new Criteria(Column.getColumn("ADSProductComponents","PRODUCT_ID"), Integer.valueOf(3), QueryConstants.EQUAL);
        selectQuery.setCriteria(selectQueryCriteria);
        try{
            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
            if (!dataObject.containsTable("LOG360DeviceAutoAllocationPolicy")) {
                return false;
            } else {
                Iterator rows = dataObject.getRows("LOG360DeviceAutoAllocationPolicy");
                while (rows.hasNext()) {
                    Object enabled = ((Row) rows.next()).get("IS_ENABLED");
                    // The null check must come first, because casting and unboxing a null flag
                    // would throw. The first enabled row ends the scan.
                    if (enabled != null && (Boolean) enabled) {
                        return true;
                    }
                }
                return false;
            }
        }catch (DataAccessException e){
            LOGGER.log(Level.SEVERE,"Exception in DeviceAllocationManagementMigration:isModuleMigrationRequired()",e);
        }
        return false;
    }

    /**
     * Returns an object with the keys LOG360DeviceAutoAllocationPolicy, Log360AAPolicyVsObject and
     * LOG360DeviceAllocationSettings, each holding what JSONUtil extracts for that table. The
     * component and product tables are selected for the joins and the criterion but are not
     * exported. The keys are literal strings that readers must match exactly as written.
     */
    @Override
    public JSONObject getMigrationData() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LOG360DeviceAutoAllocationPolicy"));
        Join componentJoin = new Join("LOG360DeviceAutoAllocationPolicy","LOG360AAPolicyVsComponent",new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN);
        Join productJoin = new Join("LOG360AAPolicyVsComponent","ADSProductComponents",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN);
        // This is an inner join, so a policy with no object link row is left out of the export
        // even if it has component links.
        Join join = new Join("LOG360DeviceAutoAllocationPolicy","LOG360AAPolicyVsObject",new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN);
        // This is a left join, so policies are still exported when the product has no allocation
        // settings row.
        Join statusJoin = new Join("ADSProductComponents","LOG360DeviceAllocationSettings",new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"},Join.LEFT_JOIN);
        selectQuery.addJoin(componentJoin);
        selectQuery.addJoin(join);
        selectQuery.addJoin(productJoin);
        selectQuery.addJoin(statusJoin);
        selectQuery.addSelectColumn(Column.getColumn("LOG360AAPolicyVsComponent","*"));
        selectQuery.addSelectColumn(Column.getColumn("LOG360DeviceAutoAllocationPolicy","*"));
        selectQuery.addSelectColumn(Column.getColumn("LOG360AAPolicyVsObject","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSProductComponents","*"));
        selectQuery.addSelectColumn(Column.getColumn("LOG360DeviceAllocationSettings","*"));
        Criteria criteria = new Criteria(Column.getColumn("ADSProductComponents","PRODUCT_ID"),Integer.valueOf(3),QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        JSONObject allocationPolicyData = new JSONObject();
        try{
            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
            allocationPolicyData.put("LOG360DeviceAutoAllocationPolicy",JSONUtil.getTableDataAsJSON(dataObject,"LOG360DeviceAutoAllocationPolicy"));
            allocationPolicyData.put("Log360AAPolicyVsObject",JSONUtil.getTableDataAsJSON(dataObject,"LOG360AAPolicyVsObject"));
            allocationPolicyData.put("LOG360DeviceAllocationSettings",JSONUtil.getTableDataAsJSON(dataObject,"LOG360DeviceAllocationSettings"));
        }catch (DataAccessException e){
            LOGGER.log(Level.SEVERE,"Exception in DeviceAllocationManagementMigration:getMigrationData()",e);
        }
        return allocationPolicyData;
    }
}
