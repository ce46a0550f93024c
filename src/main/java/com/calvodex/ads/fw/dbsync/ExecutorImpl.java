package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a received row to the module's table: an add or update goes to the row its unique
 * columns find (added when none), a delete removes the rows they find. Writes go through the
 * DBSyncPersistence bean, so they are passed on to this server's own subscribers. The product's
 * subclass is named under dbsync.executor in framework_impl.properties.
 */
public class ExecutorImpl {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/** Module name to table name. */
	protected Map<String, String> moduleTableMap = DBSyncModulesContainer.getModuleTableMap();

	protected boolean canExecute(String moduleName) {
		return moduleName != null && moduleTableMap.containsKey(moduleName);
	}

	/**
	 * "success", or the reason the row was not applied.
	 */
	public String execute(JSONObject jsonRow) {
		String moduleName = jsonRow.optString("MODULE_NAME");
		try {
			if (!canExecute(moduleName)) {
				return "Module not handled here: " + moduleName;
			}
			int operation = jsonRow.getInt("OPERATION");
			String tableName = moduleTableMap.get(moduleName);
			Persistence persistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
			Criteria criteria = getUniqueCriteria(moduleName, tableName, jsonRow, operation == 2);
			DataObject existing = criteria != null ? persistence.get(tableName, criteria) : new WritableDataObject();
			if (operation == 3) {
				if (criteria == null) {
					return "No unique column to find the row of " + moduleName;
				}
				List<Row> rows = new ArrayList<>();
				existing.getRows(tableName).forEachRemaining(rows::add);
				for (Row stored : rows) {
					existing.deleteRow(stored);
				}
				persistence.update(existing);
				return "success";
			}
			Row row = constructRow(jsonRow);
			if (existing.isEmpty()) {
				DataObject dataObject = new WritableDataObject();
				dataObject.addRow(row);
				persistence.add(dataObject);
			} else {
				Row stored = existing.getFirstRow(tableName);
				boolean changed = false;
				for (Object column : row.getColumns()) {
					Object value = row.get(column.toString());
					if (jsonRowHasColumn(moduleName, jsonRow, column.toString()) && !Objects.equals(value, stored.get(column.toString()))) {
						stored.set(column.toString(), value);
						changed = true;
					}
				}
				// An unchanged row is not written, so it is not published again.
				if (changed) {
					existing.updateRow(stored);
					persistence.update(existing);
				}
			}
			return "success";
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to execute a row of " + moduleName, e);
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	private static boolean jsonRowHasColumn(String moduleName, JSONObject jsonRow, String columnName) {
		JSONArray columns = jsonRow.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject details = DBSyncModulesContainer.getColumnByName(moduleName, getName(columns.getJSONObject(i)));
			if (details != null && details.getString("COLUMN_NAME").equalsIgnoreCase(columnName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The criteria of the module's unique columns, by their original values for an update; null
	 * when the row carries none of them.
	 */
	private Criteria getUniqueCriteria(String moduleName, String tableName, JSONObject jsonRow, boolean useOriginal) {
		Criteria criteria = null;
		JSONArray columns = jsonRow.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			JSONObject details = DBSyncModulesContainer.getColumnByName(moduleName, getName(column));
			if (details == null || !details.optBoolean("UNIQUE")) {
				continue;
			}
			String value = useOriginal && column.has("ORIGINAL_VALUE") && !column.isNull("ORIGINAL_VALUE") ? column.getString("ORIGINAL_VALUE") : getValue(column);
			Criteria unique = new Criteria(Column.getColumn(tableName, details.getString("COLUMN_NAME")), toTableValue(value, details), QueryConstants.EQUAL);
			criteria = criteria == null ? unique : criteria.and(unique);
		}
		return criteria;
	}

	private static String getName(JSONObject column) {
		return column.has("COLUMN_NAME") ? column.optString("COLUMN_NAME", null) : column.optString("NAME", null);
	}

	private static String getValue(JSONObject column) {
		return column.has("COLUMN_VALUE") ? column.optString("COLUMN_VALUE", null) : column.optString("VALUE", null);
	}

	private static Object toTableValue(String value, JSONObject columnSyncDetails) {
		if (value != null && "PRODUCT_NAME".equals(columnSyncDetails.optString("VALUE_TYPE"))) {
			return CommonUtil.getProductId(value);
		}
		return value;
	}

	/**
	 * The table row the received row stands for: each column it carries, under its table name.
	 */
	protected Row constructRow(JSONObject jsonRow) {
		String moduleName = jsonRow.optString("MODULE_NAME");
		Row row = new Row(moduleTableMap.get(moduleName));
		JSONArray columns = jsonRow.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			JSONObject details = DBSyncModulesContainer.getColumnByName(moduleName, getName(column));
			if (details != null) {
				row.set(details.getString("COLUMN_NAME"), toTableValue(getValue(column), details));
			}
		}
		return row;
	}

	/**
	 * The received row's columns as {NAME: VALUE}.
	 */
	protected JSONObject getRowDetails(JSONObject jsonRow) {
		JSONObject details = new JSONObject();
		JSONArray columns = jsonRow.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			String name = getName(column);
			if (name != null) {
				details.put(name, getValue(column) == null ? JSONObject.NULL : getValue(column));
			}
		}
		return details;
	}

	/**
	 * A row that changes what technicians may be delegated (a product's domains) is passed on to
	 * the other products this server distributes to, so that their delegations follow it.
	 */
	protected void handleDelegationSyncModule(String moduleName, JSONObject jsonRow) throws Exception {
		Publisher publisher = DBSyncModulesContainer.getPublisher();
		if (!publisher.canPublish(moduleName)) {
			return;
		}
		JSONObject event = publisher.getEventToPublish();
		event.put("PUBLISHER_PRODUCT_TAG_NAME", jsonRow.optString("PUBLISHER_PRODUCT_TAG_NAME"));
		event.getJSONArray("ROWS").put(new JSONObject(jsonRow.toString()));
		DBSyncLogHandler.addEvent(event);
	}
}
