/*
 * Exports every domain with ADMIN_STATUS 1 for migration. One joined query loads the domain,
 * forest, credential and domain-controller rows into a single DataObject. getMigrationData then
 * walks the domain rows and, for each one, finds its credential and forest rows by id and gathers
 * its controller names from that same DataObject, with no further queries. The output is
 * {"DOMAIN_CONFIGURATIONS": [...]}. On an exception it is logged, and the returned object may lack
 * that key. getRowListAsJSON is a separate static helper that turns any row iterator into a JSON
 * array of column-to-value objects.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncMigration implements Log360MigrationInterface {

    private static Logger LOGGER = Logger.getLogger(SyncMigration.class.getName());

    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject syncMigrationData = new JSONObject();
        try {
            DataObject allDomainDetailsDataObject = getAllDomainDetailsDataObject();
            JSONArray domainConfigurations = new JSONArray();
            // When no domain matches, an empty array is still stored under DOMAIN_CONFIGURATIONS.
            if(!allDomainDetailsDataObject.isEmpty()) {
                // Only the domain-table rows are iterated here; rows from the joined tables are
                // picked out below by key.
                Iterator<Row> it = allDomainDetailsDataObject.getRows(ADSDomainHandler.tableName);
                while(it.hasNext()) {
                    Row domainConfiguration = it.next();
                    JSONObject domainConfigurationObject = new JSONObject();
                    // These ids are the keys used to filter the credential, forest and controller
                    // rows of this domain.
                    Long domainId = domainConfiguration.getLong("DOMAIN_ID");
                    Long credentialId = domainConfiguration.getLong("CREDENTIAL_ID");
                    Long forestId = domainConfiguration.getLong("FOREST_ID");
                    String domainName = domainConfiguration.getString("DOMAIN_NAME");
                    domainConfigurationObject.put("DOMAIN_NAME", domainName);
                    // Values are copied as stored. In org.json, putting a null removes the key, so
                    // null columns are left out of the output.
                    domainConfigurationObject.put("DOMAIN_FLAT_NAME",domainConfiguration.get("DOMAIN_FLAT_NAME"));
                    domainConfigurationObject.put("DOMAIN_DNS_NAME",domainConfiguration.get("DOMAIN_DNS_NAME"));
                    domainConfigurationObject.put("IS_AUTHENTICATION_REQUIRED",domainConfiguration.get("IS_AUTHENTICATION_REQUIRED"));
                    domainConfigurationObject.put("IS_DEFAULT_DOMAIN",domainConfiguration.get("IS_DEFAULT_DOMAIN"));
                    domainConfigurationObject.put("DOMAIN_DNS_ZONES",domainConfiguration.get("DOMAIN_DNS_ZONES"));
                    domainConfigurationObject.put("GUID",domainConfiguration.get("GUID"));
                    domainConfigurationObject.put("STATUS_MESSAGE",domainConfiguration.get("STATUS_MESSAGE"));
                    domainConfigurationObject.put("DOMAIN_FUNCTIONAL_LEVEL",domainConfiguration.get("DOMAIN_FUNCTIONAL_LEVEL"));
                    domainConfigurationObject.put("DEFAULT_NAMING_CONTEXT",domainConfiguration.get("DEFAULT_NAMING_CONTEXT"));
                    // Credentials are matched on CREDENTIAL_ID, and only the first match is used.
                    // USER_NAME is exported as USER_DISTINGUISHED_NAME. With no match, both keys
                    // are absent.
                    Iterator<Row> adsCredentials = allDomainDetailsDataObject.getRows(ADSDomainHandler.credentialsTableName,new Criteria(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
                    if(adsCredentials.hasNext()) {
                        Row credentials = adsCredentials.next();
                        domainConfigurationObject.put("USER_DISTINGUISHED_NAME",credentials.get("USER_NAME"));
                        domainConfigurationObject.put("PASSWORD",credentials.get("PASSWORD"));
                    }
                    // The forest row is matched on FOREST_ID, and only the first match is used.
                    // With no match, none of the forest keys appear.
                    Iterator<Row> adsForestConfigurations = allDomainDetailsDataObject.getRows(ADSDomainHandler.tableForestName,new Criteria(Column.getColumn(ADSDomainHandler.tableForestName, "FOREST_ID"), forestId, QueryConstants.EQUAL));
                    if(adsForestConfigurations.hasNext()) {
                        Row forestConfiguration = adsForestConfigurations.next();
                        domainConfigurationObject.put("FOREST_DN",forestConfiguration.get("FOREST_DN"));
                        domainConfigurationObject.put("FOREST_NAME",forestConfiguration.get("FOREST_NAME"));
                        domainConfigurationObject.put("ROOT_DOMAIN_NAMING_CONTEXT",forestConfiguration.get("ROOT_DOMAIN_NAMING_CONTEXT"));
                        domainConfigurationObject.put("SCHEMA_NAMING_CONTEXT",forestConfiguration.get("SCHEMA_NAMING_CONTEXT"));
                        domainConfigurationObject.put("CONFIGURATION_NAMING_CONTEXT",forestConfiguration.get("CONFIGURATION_NAMING_CONTEXT"));
                        domainConfigurationObject.put("FOREST_DNS_ZONES",forestConfiguration.get("FOREST_DNS_ZONES"));
                    }
                    // A domain can have several controllers, so every row matching DOMAIN_ID is
                    // collected. Example: rows DC1 and DC2 for domain 5 give ["DC1","DC2"]; a
                    // domain with no controllers gives an empty list. org.json stores the list as
                    // a JSON array.
                    ArrayList<String> domainControllers = new ArrayList<String>();
                    Iterator<Row> adsDcConfigurations = allDomainDetailsDataObject.getRows(ADSDomainHandler.tableDCName,new Criteria(Column.getColumn(ADSDomainHandler.tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                    Row domainControllerRow = null;
                    while(adsDcConfigurations.hasNext()) {
                        domainControllerRow = adsDcConfigurations.next();
                        domainControllers.add(domainControllerRow.getString("DOMAIN_CONTROLLER_NAME"));
                    }
                    domainConfigurationObject.put("DOMAIN_CONTROLLER_LIST",domainControllers);
                    domainConfigurations.put(domainConfigurationObject);
                }
            }
            syncMigrationData.put("DOMAIN_CONFIGURATIONS" , domainConfigurations);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Domain Migration", e);
        }
        return syncMigrationData;
    }

    /**
     * Selects all columns of the four tables in one query so that getMigrationData can resolve
     * every relation in memory.
     */
    private DataObject getAllDomainDetailsDataObject() throws DataAccessException {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
        selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName, "*"));
        selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableForestName, "*"));
        selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.credentialsTableName, "*"));
        selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableDCName, "*"));
        // LEFT joins keep a domain in the result even when it has no forest, credential or
        // controller row.
        selectQuery.addJoin(new Join(new Table(ADSDomainHandler.tableName),new Table(ADSDomainHandler.tableForestName),new String[] {"FOREST_ID"},new String[] {"FOREST_ID"},Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(new Table(ADSDomainHandler.tableName),new Table(ADSDomainHandler.credentialsTableName),new String[] {"CREDENTIAL_ID"},new String[] {"CREDENTIAL_ID"},Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(new Table(ADSDomainHandler.tableName),new Table(ADSDomainHandler.tableDCName),new String[] {"DOMAIN_ID"},new String[] {"DOMAIN_ID"},Join.LEFT_JOIN));
        // Only domains whose ADMIN_STATUS equals 1 are exported.
        selectQuery.setCriteria(new Criteria(Column.getColumn(ADSDomainHandler.tableName, "ADMIN_STATUS"),Integer.valueOf(1),QueryConstants.EQUAL));
        return DataAccess.get(selectQuery);
    }

    /**
     * Method to get list of rows as JSONArray
     *
     * @param rowsIterator Iterator having the list of rows
     */
    public static JSONArray getRowListAsJSON(Iterator rowsIterator, String tableName) {
        // Each row becomes one JSONObject keyed by column name, in iterator order.
        JSONArray tableRowsArray = null;
        try {
            Iterator columnsIterator;
            Row row;
            JSONObject tableDataJSON;
            // The array exists before the loop starts, so an exception midway returns the rows
            // converted so far instead of null.
            tableRowsArray = new JSONArray();
            while (rowsIterator.hasNext()) {
                row = (Row) rowsIterator.next();
                columnsIterator = row.getColumns().iterator();
                tableDataJSON = new JSONObject();
                while (columnsIterator.hasNext()) {
                    String columnName = (String) columnsIterator.next();
                    Object colValue = row.get(columnName);
                    // Null column values drop the key, because org.json removes a key when it is
                    // given null.
                    tableDataJSON.put(columnName, colValue);
                }
                tableRowsArray.put(tableDataJSON);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting table data as JSON", e);
        }
        return tableRowsArray;
    }
}
