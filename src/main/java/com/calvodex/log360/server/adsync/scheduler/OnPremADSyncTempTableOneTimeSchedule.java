/*
 * Runs once as a scheduled task to drop leftover temporary tables from the database. executeTask
 * reads a status value from the task's first default input row. At 0 it sets the value to 1 and
 * builds name patterns with getTempTablePattern. It then drops every database table that is not
 * listed by currentTables and whose lowercased name contains a pattern, working in batches of 50,
 * each in its own transaction. On full success it deletes its own schedule; on any error it sets
 * the value back to 0. At 1 it only resets the value to 0, so the next run does the cleanup.
 */
package com.calvodex.log360.server.adsync.scheduler;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class OnPremADSyncTempTableOneTimeSchedule implements Task {

	private static final Logger LOGGER = Logger.getLogger(OnPremADSyncTempTableOneTimeSchedule.class.getName());
	@Override
	public void stopTask() throws TaskExecutionException {

	}
	@Override
	public void executeTask(TaskContext taskContext) {
		LOGGER.log(Level.INFO,"started to drop unwanted stale tables");
		// Only the first default input row is read; VARIABLE_VALUE holds a numeric string, and a
		// non-numeric value throws here, before any of the try blocks.
		Iterator iterator = taskContext.getDefaultTaskInputs();
		Row row = (Row) iterator.next();
		int status = Integer.valueOf((String) row.get("VARIABLE_VALUE"));
		if(status==0) {
			boolean isException = false;
			try {
				// The status becomes 1 before anything is dropped, so a run that finds 1 only
				// resets it instead of starting a second cleanup.
				updateStatus(1,(Long) row.get("INSTANCE_ID"));
				long start_time = System.currentTimeMillis();
				RelationalAPI ra=RelationalAPI.getInstance();
				ArrayList<String> tablesPattern = getTempTablePattern();
				DBAdapter dbAdapter = ra.getDBAdapter();
				SQLGenerator sg = dbAdapter.getSQLGenerator();
				Transaction tx = null;
				try(Connection conn = ra.getConnection()) {
					List<String> tables = dbAdapter.getTables(conn);
					// Lowercased names registered in TableDetails; these are never dropped, even
					// when they match a pattern.
					Set<String> currentTables = currentTables();
					// Drop matching tables in batches of 50, each batch in its own transaction
					for (int outerCompareIndex = 0; outerCompareIndex < tables.size(); outerCompareIndex = outerCompareIndex+50) {
						// Example: with 120 tables the batches cover indexes 0–49, 50–99 and
						// 100–119.
						int innerBound = Math.min(outerCompareIndex+50, tables.size());
						// Any transaction bound to the thread is suspended so that each batch
						// commits or rolls back on its own; the finally block resumes it.
						tx = DataAccess.getTransactionManager().suspend();
						DataAccess.getTransactionManager().begin();
						try {
							try(Connection connection = ra.getConnection();Statement batchStmt = connection.createStatement()){
								// With auto-commit off, all drops in the batch are applied
								// together by connection.commit.
								connection.setAutoCommit(false);
								INNER_LOOP:
								for(int innerCompareIndex = outerCompareIndex; innerCompareIndex < innerBound; innerCompareIndex++) {
									String tableName = tables.get(innerCompareIndex).toLowerCase();
									if(!currentTables.contains(tableName)) {
										for (String table: tablesPattern) {
											if(tableName.contains(table)) {
												LOGGER.log(Level.INFO,"Dropping :"+ tableName);
												batchStmt.addBatch(sg.getSQLForDrop(tableName, false));
												// Jumping to the next table keeps a name that
												// matches several patterns from being added to the
												// batch twice.
												continue INNER_LOOP;
											}
										}
									}
								}
								batchStmt.executeBatch();
								connection.commit();
							}
							DataAccess.getTransactionManager().commit();
						}catch (Exception e){
							// A failing batch is rolled back and flagged, but the loop still goes
							// on to the next batch.
							LOGGER.log(Level.SEVERE, "Exception :",e);
							DataAccess.getTransactionManager().rollback();
							isException = true;
						}finally{
							DataAccess.getTransactionManager().resume(tx);
						}
					}
				}  catch(Exception e){
					LOGGER.log(Level.SEVERE, "Exception :",e);
					isException = true;
				}
				LOGGER.log(Level.INFO,"Total time taken for dropping table : "+(System.currentTimeMillis()-start_time));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception :",e);
				isException = true;
			}finally {
				try {
					// The schedule is removed only if no step failed; otherwise the status returns
					// to 0 so the task can run again.
					if(!isException) {
						SchedulerUtil.deleteScheduler(taskContext.getScheduleID());
					} else {
						updateStatus(0,(Long) row.get("INSTANCE_ID"));
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} else if(status == 1) {
			try {
				updateStatus(0,(Long) row.get("INSTANCE_ID"));
			} catch (DataAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
	/**
	 * Writes the value into VARIABLE_VALUE for each Default_Task_Input row with this INSTANCE_ID.
	 */
	private void updateStatus(int value,long instanceID) throws DataAccessException {
		UpdateQuery update_query_failed = new UpdateQueryImpl("Default_Task_Input");
		update_query_failed.setCriteria(new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL));
		update_query_failed.setUpdateColumn("VARIABLE_VALUE", value);
		CommonUtil.getPersistence().update(update_query_failed);
	}
	/**
	 * Patterns are each ADSADSyncObjects OBJECT_TYPE, lowercased with "_" appended, plus fixed
	 * prefixes; for example an OBJECT_TYPE of "User" gives "user_", which matches any table name
	 * containing "user_" anywhere.
	 */
	private ArrayList<String> getTempTablePattern() throws Exception{
		ArrayList<String> tables = new ArrayList<>();
		DataObject dataObject = DataAccess.get("ADSADSyncObjects",(Criteria) null);
		Iterator<Row> iterator = dataObject.getRows("ADSADSyncObjects");
		while(iterator.hasNext()) {
			Row row = iterator.next();
			tables.add((row.get("OBJECT_TYPE")+"_").toLowerCase());
		}
		tables.add("multidc_");
		tables.add("mdc_");
		tables.add("multidcresulttemp_");
		tables.add("mssql_temp");
		tables.add("multi_dc_");
		return tables;
	}

	/**
	 * Reads TABLE_NAME from every TableDetails row and lowercases it so that it compares with the
	 * lowercased database names.
	 */
	private Set<String> currentTables() throws Exception {
		Set<String> map = new HashSet<>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("TableDetails"));
		sq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
		sq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		Iterator<Row> it = dataObject.getRows("TableDetails");
		while (it.hasNext()) {
			Row row = it.next();
			map.add(((String) row.get("TABLE_NAME")).toLowerCase());
		}
		return map;
	}
}
