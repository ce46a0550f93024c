/*
 * Maps a module name to its class path through the module table and instantiates module classes
 * through WhitelistedReflectionHandler, checked against Log360MigrationInterface. It also builds a
 * dependency-ordered description of related tables from their foreign keys and checks a product
 * integration flag.
 */
package com.calvodex.log360.server.Log360Migration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Log360MigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(Log360MigrationUtil.class.getName());


    /**
     * Returns CLASS_PATH of the first row whose MODULE_NAME equals the name. It returns null when
     * no row matches or the lookup throws; the exception is logged, not rethrown.
     */
    public static String getClassName(String moduleName) {
        String classPath = null;
        try {
            Criteria c = new Criteria(Column.getColumn(TableNameConstants.LOG360_MIGRATION_MODULES.TABLE, TableNameConstants.LOG360_MIGRATION_MODULES.MODULE_NAME), moduleName, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get(TableNameConstants.LOG360_MIGRATION_MODULES.TABLE, c);
            if (obj.containsTable(TableNameConstants.LOG360_MIGRATION_MODULES.TABLE)) {
                Row row = obj.getFirstRow(TableNameConstants.LOG360_MIGRATION_MODULES.TABLE);
                classPath = row.getString(TableNameConstants.LOG360_MIGRATION_MODULES.CLASS_PATH);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception: ", e);
        }
        return classPath;
    }

    /**
     * The interface name is given to the reflection handler as the required type. Any failure is
     * logged and returns null, which the handler's tasks treat as a skipped module.
     */
    public static Log360MigrationInterface loadClass(String className) {
        Log360MigrationInterface classObject = null;
        try {
            WhitelistedReflectionHandler classHandler = new WhitelistedReflectionHandler();
            classHandler.forName(className, "", Log360MigrationInterface.class.getName());
            classObject = (Log360MigrationInterface) classHandler.newInstance();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception: ", e);
        }
        return classObject;
    }

    /**
     * Walks foreign keys depth-first and appends each table to orderToBeMaintained only after the
     * master tables it references, giving a parents-first order. For each visited table it records
     * UVH_GENERATOR_KEYS (column names) and FOREIGN_KEY_DETAILS, which maps each local FK column
     * to masterTable+referencedColumn. Example: B has A_ID referencing A.ID, and both are in
     * doTableNames. Calling with B records B and recurses into A, which is appended first. Then
     * A_ID maps to A+ID and B is appended, giving [A, B].
     */
    public static void getRelationalTableDetails(List<String> orderToBeMaintained, String tableName, List<String> doTableNames, JSONObject relationalTableDetails,List<String> tablesToBeSkipped) {
        try {
            TableDefinition tb = MetaDataUtil.getTableDefinitionByName(tableName);
            JSONObject tableDetails = new JSONObject();
            int[] uvhIndices = tb.getUVHColumnIndices();
            List<String> uvhColumnNameList = new ArrayList<>();
            if (uvhIndices != null) {
                for (int uvhIndex : uvhIndices) {
                    // UVH indices are 1-based while the column list is 0-based, hence the minus
                    // one.
                    uvhColumnNameList.add(((ColumnDefinition) tb.getColumnList().get(uvhIndex - 1)).getColumnName());
                }
            }
            tableDetails.put("UVH_GENERATOR_KEYS", uvhColumnNameList);
            List<ForeignKeyDefinition> foreignKeyList = tb.getForeignKeyList();
            JSONObject foreignKeyDetailsList = new JSONObject();
            tableDetails.put("FOREIGN_KEY_DETAILS", foreignKeyDetailsList);
            // Stored before the foreign keys are walked so the has() check below sees this table
            // while its masters are visited, which keeps self-references and cycles from recursing
            // forever.
            relationalTableDetails.put(tableName, tableDetails);
            for (ForeignKeyDefinition foreignKey : foreignKeyList) {
                String masterTableName = foreignKey.getMasterTableName();
                // Master tables listed in tablesToBeSkipped are left out
                if(tablesToBeSkipped.contains(masterTableName)){
                    continue;
                }
                // A master is visited only if it is not yet ordered, not yet described, and in
                // doTableNames. A master outside doTableNames that is not already ordered aborts
                // the walk.
                if (!orderToBeMaintained.contains(masterTableName) && !relationalTableDetails.has(masterTableName) && doTableNames.contains(masterTableName)) {
                    getRelationalTableDetails(orderToBeMaintained, masterTableName, doTableNames, relationalTableDetails,tablesToBeSkipped);
                } else if (!orderToBeMaintained.contains(masterTableName) && !doTableNames.contains(masterTableName)) {
                    throw new Exception(masterTableName + " is not available in the dataObject " + tableName);
                }
                List<ForeignKeyColumnDefinition> foreignKeyDefinitionList = foreignKey.getForeignKeyColumns();
                for (ForeignKeyColumnDefinition foreignKeyColumnDefinition : foreignKeyDefinitionList) {
                    ColumnDefinition columnDefinition = foreignKeyColumnDefinition.getReferencedColumnDefinition();
                    String fkColumnName = String.valueOf(foreignKeyColumnDefinition.getLocalColumnDefinition().getColumnName());
                    String fkRefColumnName = String.valueOf(columnDefinition.getColumnName());
                    foreignKeyDetailsList.put(fkColumnName, masterTableName + "+" + fkRefColumnName);

                }
            }
            relationalTableDetails.put(tableName, tableDetails);
            orderToBeMaintained.add(tableName);
        } catch (Exception e) {
            // Checked exceptions, including the missing-master one, surface as RuntimeException
            // through every recursive level; tables already added to the lists stay there.
            throw new RuntimeException(e);
        }
    }
    public static Boolean isELAIntegrated(){
        return CommonUtil.isProductIntegrated(CommonUtil.getProductId("CalvoDex EventLog Analyzer"));
    }
}
