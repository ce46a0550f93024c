/*
 * Stores received DB sync events in ADSDBSyncEvents and reads them back in pages for applying.
 * storeBatchEvents writes one table row per event row, keeping the row's JSON and its publisher's
 * product name. getBatchEventsToExecute regroups the stored rows into events by EVENT_ID and pages
 * over whole events by position. deleteBatchEvents empties the whole table, so it belongs after
 * every stored page has been read and applied.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the received DB sync events in ADSDBSyncEvents (EVENT_ID, ROW, MODULE_NAME, PRODUCT_NAME,
 * ROW_ID) until they are applied, one row of the table for each row of an event.
 */
public class MSSPSubscriberImpl {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	private static final String TABLE = "ADSDBSyncEvents";

	public void storeBatchEvents(JSONArray events) {
		try {
			// All rows are collected into one data object and written by a single add, so a
			// failure while building them stops before anything is written.
			DataObject dataObject = new WritableDataObject();
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				JSONArray rows = event.getJSONArray("ROWS");
				for (int j = 0; j < rows.length(); j++) {
					JSONObject row = rows.getJSONObject(j);
					Row eventRow = new Row(TABLE);
					eventRow.set("EVENT_ID", event.getLong("EVENT_ID"));
					eventRow.set("ROW", row.toString());
					eventRow.set("MODULE_NAME", row.optString("MODULE_NAME"));
					// The publisher's tag is stored as a product name; when reading back, the name
					// is turned into PRODUCT_ID using the first stored row of each event.
					Long publisherId = CommonUtil.getProductIdByTagName(row.optString("PUBLISHER_PRODUCT_TAG_NAME"));
					eventRow.set("PRODUCT_NAME", publisherId == null ? null : CommonUtil.getProductName(publisherId));
					dataObject.addRow(eventRow);
				}
			}
			DataAccess.add(dataObject);
		} catch (Exception e) {
			out.log(Level.SEVERE, "Unable to store DB sync events", e);
			// Rethrown unchecked so the caller knows the events were not kept.
			throw new IllegalStateException("Unable to store DB sync events", e);
		}
	}

	public void deleteBatchEvents() {
		try {
			// The delete has no criterion, so it clears every stored event; a failure is only
			// logged.
			DataAccess.delete(new DeleteQueryImpl(TABLE));
		} catch (Exception e) {
			out.log(Level.SEVERE, "Unable to delete the applied DB sync events", e);
		}
	}

	/**
	 * The stored events from the given position in event order, at most count of them:
	 * [{EVENT_ID, PRODUCT_ID, ROWS}].
	 */
	public JSONArray getBatchEventsToExecute(int startIndex, int count) {
		JSONArray batch = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
			query.addSelectColumn(Column.getColumn(TABLE, "*"));
			query.addSortColumn(new SortColumn(TABLE, "EVENT_ID", true));
			query.addSortColumn(new SortColumn(TABLE, "ROW_ID", true));
			Iterator<Row> rows = DataAccess.get(query).getRows(TABLE);
			// The sort by EVENT_ID, then ROW_ID, keeps each event's rows adjacent, which this
			// grouping needs. Position counts distinct events from -1, so the first event is 0.
			// For example, with startIndex 2 and count 3, the events at positions 2, 3 and 4 are
			// returned and the loop stops on reaching position 5. Rows at positions 0 and 1 are
			// read but skipped because event stays null.
			int position = -1;
			Long previousEventId = null;
			JSONObject event = null;
			while (rows.hasNext()) {
				Row row = rows.next();
				Long eventId = (Long) row.get("EVENT_ID");
				if (!eventId.equals(previousEventId)) {
					position++;
					previousEventId = eventId;
					if (position >= startIndex + count) {
						break;
					}
					event = null;
					if (position >= startIndex) {
						event = new JSONObject().put("EVENT_ID", eventId).put("ROWS", new JSONArray());
						event.put("PRODUCT_ID", CommonUtil.getProductId((String) row.get("PRODUCT_NAME")));
						batch.put(event);
					}
				}
				if (event != null) {
					event.getJSONArray("ROWS").put(new JSONObject((String) row.get("ROW")));
				}
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Unable to read the stored DB sync events", e);
		}
		return batch;
	}
}
