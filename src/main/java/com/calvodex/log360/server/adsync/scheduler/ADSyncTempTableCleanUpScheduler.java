/*
 * executeTask computes one cutoff time and passes it to three cleaners, each of which ORs
 * STARTS_WITH criteria on TableDetails.TABLE_NAME. Each cleaner then walks the criteria that
 * QueryOptimizer yields for the TABLE_ID column, ANDing each one with the prefix criteria to fetch
 * matching rows. The multi-DC cleaner also skips tables listed in ADSADSyncMultiDCResults. The
 * prefixes for the sync-objects cleaner come from ADSADSyncObjects rows at run time. The cleaners
 * run in sequence inside one try, so an exception in one ends the run for those after it.
 */
package com.calvodex.log360.server.adsync.scheduler;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryOptimizer;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncTempTableCleanUpScheduler implements Task{
// Drops AD sync temp tables whose creation time (stored in the table description) is older than four hours, or unknown
    
    private static final Logger LOGGER = Logger.getLogger(ADSyncTempTableCleanUpScheduler.class.getName());
    /**
     * These are protected so subclasses can build the same TableDetails queries; PRIMARY_COLUMN is
     * the column QueryOptimizer is given.
     */
    protected static final String TABLE_DETAILS = "TableDetails";
    protected static final String TABLE_NAME = "TABLE_NAME";
    protected static final String PRIMARY_COLUMN = "TABLE_ID";
    
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            // The cutoff is epoch milliseconds, computed once so all three cleaners share the same
            // threshold.
            Long staleTableId = getTimeForTableDeletion();
            cleanLinkedAttrTempTable(staleTableId);
            cleanMultiDcTempTable(staleTableId);
            cleanADSyncObjectsTempTable(staleTableId);
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occured :", e);
        }

    }

    public void stopTask() throws TaskExecutionException {
        
    }    
    
    protected void cleanMultiDcTempTable(Long staleTableId) throws Exception {
        QueryOptimizer queryOptimizer = null;
        DataObject dataObject = null;
        Iterator iterator = null;
        Row row= null;
        Criteria criteria = new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "MultiDC_", QueryConstants.STARTS_WITH);
        criteria = criteria.or( new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "MDC_",QueryConstants.STARTS_WITH));
        criteria = criteria.or( new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "MultiDCResultTemp_",QueryConstants.STARTS_WITH));
        criteria = criteria.or( new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "MULTI_DC_",QueryConstants.STARTS_WITH));
        // Result tables are read once before the loop and matched by exact string equality; a
        // listed table is never dropped here, however old.
        ArrayList<String> resultTables = getMultiDCResultTable();
        queryOptimizer = new QueryOptimizer(TABLE_DETAILS,null,Arrays.asList(PRIMARY_COLUMN),criteria,DBHandler.getPersistence(),3000,true);
        while(queryOptimizer.hasNext()) {
			// ANDing with the prefix criteria keeps each fetch limited to matching table names.
			dataObject = DBHandler.getPersistence().get(TABLE_DETAILS,queryOptimizer.next().and(criteria));
			iterator = dataObject.getRows(TABLE_DETAILS);
			while(iterator.hasNext()){
				row = (Row) iterator.next();
                String tableName =(String) row.get(TABLE_NAME).toString();
                if(!resultTables.contains(tableName)) {
                    TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                    // The description must be a decimal epoch-millisecond string; any other text
                    // makes Long.parseLong throw, which stops this cleaner and the ones after it.
                    String creationTime = tableDefinition.getDescription();
                
                    if(creationTime != null && !creationTime.isEmpty()) {
                        Long tableCreatedTime = Long.parseLong(creationTime);
                        // A table created exactly at the cutoff is dropped too; for example, with
                        // a cutoff of 5,600,000 a description of "5600000" drops the table and
                        // "5600001" keeps it.
                        if(tableCreatedTime <= staleTableId) {
                            DataAccess.dropTable(tableName);
                        }
                    }
                    else {
                        DataAccess.dropTable(tableName);
                    }
                }
            }
        }
    }

    /**
     * Reads every row unfiltered; an empty table gives an empty list, so no multi-DC table is
     * spared.
     */
    protected ArrayList<String> getMultiDCResultTable() throws DataAccessException {
        DataObject dataObject = null;
        Iterator<Row> iterator = null;
        Row result = null;
        dataObject = CommonUtil.getPersistence().get("ADSADSyncMultiDCResults",(Criteria) null);
        iterator = dataObject.getRows("ADSADSyncMultiDCResults");
        ArrayList<String> tables = new ArrayList<String>();
        while (iterator.hasNext()) {
            result = iterator.next();
            tables.add((String) result.get("TABLE_NAME"));
        }
        return tables;
    }

    /**
     * The same age rule applies to six linked-attribute and cross-domain prefixes, with no list of
     * tables to spare.
     */
    protected void cleanLinkedAttrTempTable(Long staleTableId) throws Exception {
        QueryOptimizer queryOptimizer = null;
        DataObject dataObject = null;
        Iterator iterator = null;
        Row row= null;
        Criteria criteria = new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "ADSADLinkedAttributesDeleteInfo_", QueryConstants.STARTS_WITH);
        criteria = criteria.or(new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "ADSADLinkedAttrUpdateInfo_",QueryConstants.STARTS_WITH));
        criteria = criteria.or(new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "ADSADCrossDomainAttrsDeleteInfo_",QueryConstants.STARTS_WITH));     
        criteria = criteria.or(new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "ADSADLinkedAttrMemberDetails_",QueryConstants.STARTS_WITH));
        criteria = criteria.or(new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "ADSADCrossDomainMemberDetails_",QueryConstants.STARTS_WITH));
        criteria = criteria.or(new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "ADSADLinkedAttrManagerDetails_",QueryConstants.STARTS_WITH));
        queryOptimizer = new QueryOptimizer(TABLE_DETAILS,null,Arrays.asList(PRIMARY_COLUMN),criteria,DBHandler.getPersistence(),3000,true);
        while(queryOptimizer.hasNext()) {
			dataObject = DBHandler.getPersistence().get(TABLE_DETAILS,queryOptimizer.next().and(criteria));
			iterator = dataObject.getRows(TABLE_DETAILS);
			while(iterator.hasNext()){
				row = (Row) iterator.next();
                String tableName =(String) row.get(TABLE_NAME).toString();
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                String creationTime = tableDefinition.getDescription();
                if(creationTime != null && !creationTime.isEmpty()) {
                    Long tableCreatedTime = Long.parseLong(creationTime);
                    if(tableCreatedTime <= staleTableId) {
                        DataAccess.dropTable(tableName);
                    }
                }
                else {
                    DataAccess.dropTable(tableName);
                }    
            }
        }
    }

    protected void cleanADSyncObjectsTempTable(Long staleTableId) throws Exception {
        QueryOptimizer queryOptimizer = null;
        DataObject dataObject = null;
        Iterator iterator = null;
        Row row= null;
        dataObject = DBHandler.getPersistence().get("ADSADSyncObjects",(Criteria) null);
        // MSSQL_TEMP is always included, so that prefix is still cleaned when ADSADSyncObjects has
        // no rows.
        Criteria criteria = new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), "MSSQL_TEMP", QueryConstants.STARTS_WITH);
        iterator = dataObject.getRows("ADSADSyncObjects");
        while(iterator.hasNext()) {
            row = (Row) iterator.next();
            String tableName = (String) row.get("TABLE_NAME");
            String tempTableName;
            if(tableName != null && !tableName.isEmpty())
            {
                    tempTableName = tableName;
            }
            else
            {
                    // Without a TABLE_NAME, the prefix is the object type plus an underscore; for
                    // example, OBJECT_TYPE "User" gives "User_".
                    tempTableName = row.get("OBJECT_TYPE").toString()+ "_";
            }
            criteria = criteria.or(new Criteria(Column.getColumn(TABLE_DETAILS, TABLE_NAME), tempTableName, QueryConstants.STARTS_WITH, true));
        }
        queryOptimizer = new QueryOptimizer(TABLE_DETAILS,null,Arrays.asList(PRIMARY_COLUMN),criteria,DBHandler.getPersistence(),3000,true);

        while(queryOptimizer.hasNext()) {
            dataObject = DBHandler.getPersistence().get(TABLE_DETAILS, queryOptimizer.next().and(criteria));
            iterator = dataObject.getRows(TABLE_DETAILS);
            while( iterator.hasNext() ){
                row = (Row) iterator.next();
                String tableName =(String) row.get(TABLE_NAME).toString();
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                String creationTime = tableDefinition.getDescription();
                if(creationTime != null && !creationTime.isEmpty()) {
                    Long tableCreatedTime = Long.parseLong(creationTime);
                    if(tableCreatedTime <= staleTableId) {
                        DataAccess.dropTable(tableName);
                    }
                }
                else {
                    DataAccess.dropTable(tableName);
                }    
            }
        }

    }

    /**
     * Subtracts four hours from the current time; for example, a current value of 20,000,000 ms
     * gives 20,000,000 − 14,400,000 = 5,600,000.
     */
    protected Long getTimeForTableDeletion() {
        Date date = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR, -4);
        return calendar.getTimeInMillis();
    }
}
