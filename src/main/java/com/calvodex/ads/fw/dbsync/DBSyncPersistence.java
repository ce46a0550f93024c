/*
 * Turns each write of the persistence bean into a DB sync event for rows of tables mapped to a
 * sync module. The event is built from the rows before the write runs: for deletes by criteria,
 * the rows the criteria match; for updates, also each row's stored copy. After the write returns,
 * the event goes to the sync log and a background delivery is started. A failure while building
 * the event is only logged, while a failing write throws before anything is logged.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The persistence bean DBSyncPersistence: writes as the plain persistence does, and publishes the
 * changed rows of the DB sync modules' tables to the products this server distributes to.
 */
public class DBSyncPersistence extends Persistence {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Lets add, update and the deletes share one publish-then-write path while still throwing
	 * super's checked DataAccessException.
	 */
	private interface Write {
		void run() throws DataAccessException;
	}

	@Override
	public void add(DataObject dataObject) throws DataAccessException {
		writeAndPublish(dataObject, () -> super.add(dataObject));
	}

	@Override
	public void update(DataObject dataObject) throws DataAccessException {
		writeAndPublish(dataObject, () -> super.update(dataObject));
	}

	@Override
	public void delete(Row row) throws DataAccessException {
		// The single row is published as given; the publisher drops it if its table belongs to no
		// module.
		List<Row> rows = new ArrayList<>();
		rows.add(row);
		deleteAndPublish(rows, () -> super.delete(row));
	}

	@Override
	public int delete(Criteria criteria) throws DataAccessException {
		// Walks down the left side of a compound criteria to its first plain condition, whose
		// column's table alias is taken as the table to read. For example, (A.x = 1 and B.y = 2)
		// or C.z = 3 gives A.
		Criteria first = criteria;
		while (first.getOperator() != null) {
			first = first.getLeftCriteria();
		}
		// The matching rows must be read now, because after the delete they are gone.
		List<Row> rows = getSyncedRows(first.getColumn().getTableAlias(), criteria);
		// A one-element array lets the lambda hand super's count back out.
		int[] count = new int[1];
		deleteAndPublish(rows, () -> count[0] = super.delete(criteria));
		return count[0];
	}

	@Override
	public int delete(DeleteQuery query) throws DataAccessException {
		List<Row> rows = getSyncedRows(query.getTableName(), query.getCriteria());
		int[] count = new int[1];
		deleteAndPublish(rows, () -> count[0] = super.delete(query));
		return count[0];
	}

	private static List<Row> getSyncedRows(String tableName, Criteria criteria) throws DataAccessException {
		List<Row> rows = new ArrayList<>();
		// Tables in no module skip the read, so their deletes cost no extra query and publish
		// nothing.
		if (DBSyncModulesContainer.getTableModuleMap().containsKey(tableName)) {
			DataAccess.get(tableName, criteria).getRows(tableName).forEachRemaining(rows::add);
		}
		return rows;
	}

	private void deleteAndPublish(List<Row> rows, Write write) throws DataAccessException {
		Publisher publisher = DBSyncModulesContainer.getPublisher();
		try {
			for (Row row : rows) {
				publisher.publishRow(row, ActionInfo.DELETE);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, "Unable to publish deleted rows", e);
		}
		// If the write throws, logAndDistribute is skipped, so nothing is logged for a failed
		// write.
		write.run();
		logAndDistribute(publisher.getEventToPublish());
	}

	/**
	 * The event is built before the write, while the rows still tell their change, and logged
	 * after it succeeds.
	 */
	private void writeAndPublish(DataObject dataObject, Write write) throws DataAccessException {
		Publisher publisher = DBSyncModulesContainer.getPublisher();
		try {
			List<Row> changed = new ArrayList<>();
			List<Row> stored = new ArrayList<>();
			for (Object operation : dataObject.getOperations()) {
				Row row = ((ActionInfo) operation).getValue();
				// Rows of unsynced tables are skipped in both lists, which keeps changed and
				// stored index-aligned for publishRows.
				if (!DBSyncModulesContainer.getTableModuleMap().containsKey(row.getOriginalTableName())) {
					continue;
				}
				changed.add(row);
				// Only an update needs the stored copy, which supplies ORIGINAL_VALUE. Adds and
				// deletes get null to keep the two lists the same length.
				stored.add(row.getOperationIndex() == ActionInfo.UPDATE ? getStoredRow(row) : null);
			}
			publisher.publishRows(changed, stored);
		} catch (Exception e) {
			out.log(Level.WARNING, "Unable to publish changed rows", e);
		}
		write.run();
		logAndDistribute(publisher.getEventToPublish());
	}

	/**
	 * The row as stored, found by its primary key.
	 */
	private static Row getStoredRow(Row row) throws DataAccessException {
		Criteria criteria = null;
		// ANDs one equality per primary key column, so a key of (ID, NAME) gives ID = id and NAME
		// = name.
		for (String column : row.getTableDefinition().getPrimaryKey().getColumnList()) {
			Criteria key = new Criteria(Column.getColumn(row.getOriginalTableName(), column), row.get(column), QueryConstants.EQUAL);
			criteria = criteria == null ? key : criteria.and(key);
		}
		// A table with no primary key columns yields no criteria and so no stored row.
		if (criteria == null) {
			return null;
		}
		Iterator<Row> rows = DataAccess.get(row.getOriginalTableName(), criteria).getRows(row.getOriginalTableName());
		return rows.hasNext() ? rows.next() : null;
	}

	private static void logAndDistribute(JSONObject event) {
		// A write that touched no synced rows leaves ROWS empty and logs nothing.
		if (event.getJSONArray("ROWS").isEmpty()) {
			return;
		}
		try {
			DBSyncLogHandler.addEvent(event);
			// Delivery runs on the single daemon thread, so the writer does not wait on other
			// products.
			DBSynchronizer.syncInBackground();
		} catch (Exception e) {
			out.log(Level.SEVERE, "Unable to log a DB sync event", e);
		}
	}
}
