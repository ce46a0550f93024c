package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the event that publishes row changes to other products: ROWS of {MODULE_NAME, OPERATION
 * (1 add, 2 update, 3 delete), PUBLISHER_PRODUCT_TAG_NAME, COLUMNS [{NAME, VALUE,
 * ORIGINAL_VALUE}]}. Rows are built either column by column (createRow, addColumn, addRowtoEvent)
 * or from a changed table row (addRow).
 */
public class Publisher {

	/** While received rows are applied: the product they came from, kept on what they change. */
	private static final ThreadLocal<String> ORIGIN = new ThreadLocal<>();

	private JSONArray rows = new JSONArray();
	private JSONObject currentRow;
	/** The stored values of the row being published, when it is an update. */
	protected Row originalRow;

	public void createRow(String moduleName, int operation) {
		currentRow = new JSONObject();
		currentRow.put("MODULE_NAME", moduleName);
		currentRow.put("OPERATION", operation);
		currentRow.put("PUBLISHER_PRODUCT_TAG_NAME", ORIGIN.get() != null ? ORIGIN.get() : CommonUtil.getProductTagName());
		currentRow.put("COLUMNS", new JSONArray());
	}

	/**
	 * Rows published by this thread from now on keep the given publisher, so that they are not
	 * sent back to it; null ends this.
	 */
	static void setOrigin(String publisherTagName) {
		if (publisherTagName == null) {
			ORIGIN.remove();
		} else {
			ORIGIN.set(publisherTagName);
		}
	}

	/**
	 * Adds a column to the row being built; a null value is sent as absent.
	 */
	public void addColumn(String name, Object value, Object originalValue) {
		JSONObject column = new JSONObject();
		column.put("NAME", name);
		column.put("VALUE", value == null ? JSONObject.NULL : value.toString());
		column.put("ORIGINAL_VALUE", originalValue == null ? JSONObject.NULL : originalValue.toString());
		currentRow.getJSONArray("COLUMNS").put(column);
	}

	public void addRowtoEvent() {
		if (currentRow != null) {
			rows.put(currentRow);
			currentRow = null;
		}
	}

	/**
	 * The event of the rows added so far; the publisher starts a new one.
	 */
	public JSONObject getEventToPublish() {
		JSONObject event = new JSONObject();
		event.put("PUBLISHER_PRODUCT_TAG_NAME", CommonUtil.getProductTagName());
		event.put("ROWS", rows);
		rows = new JSONArray();
		return event;
	}

	/**
	 * Only the rows of configured modules are published.
	 */
	protected boolean canPublish(String moduleName) {
		return DBSyncModulesContainer.getModule(moduleName) != null;
	}

	/**
	 * Publishes the change the row holds (its operation index), with every synced column.
	 */
	public void addRow(Row row) throws Exception {
		addRow(row, row.getColumns());
	}

	/**
	 * Publishes the change the row holds with the given columns and the module's unique columns.
	 */
	public void addRow(Row row, List<String> columnList) throws Exception {
		String moduleName = DBSyncModulesContainer.getTableModuleMap().get(row.getOriginalTableName());
		if (moduleName == null || !canPublish(moduleName)) {
			return;
		}
		List<String> columns = new ArrayList<>(columnList);
		for (String unique : DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName)) {
			if (columns.stream().noneMatch(unique::equalsIgnoreCase)) {
				columns.add(unique);
			}
		}
		createRow(moduleName, row.getOperationIndex());
		for (String column : columns) {
			JSONObject details = DBSyncModulesContainer.getColumnSyncDetails(row.getOriginalTableName(), column);
			if (details != null) {
				JSONObject constructed = constructColumn(row, details);
				addColumn(constructed.getString("NAME"), constructed.isNull("VALUE") ? null : constructed.opt("VALUE"), constructed.isNull("ORIGINAL_VALUE") ? null : constructed.opt("ORIGINAL_VALUE"));
			}
		}
		addRowtoEvent();
	}

	/**
	 * Publishes a row with the given operation, whatever change it holds: used to publish stored
	 * data.
	 */
	void publishRow(Row row, int operation) throws Exception {
		String moduleName = DBSyncModulesContainer.getTableModuleMap().get(row.getOriginalTableName());
		if (moduleName == null || !canPublish(moduleName)) {
			return;
		}
		createRow(moduleName, operation);
		for (Object column : row.getColumns()) {
			JSONObject details = DBSyncModulesContainer.getColumnSyncDetails(row.getOriginalTableName(), column.toString());
			if (details != null) {
				JSONObject constructed = constructColumn(row, details);
				addColumn(constructed.getString("NAME"), constructed.opt("VALUE"), constructed.opt("ORIGINAL_VALUE"));
			}
		}
		addRowtoEvent();
	}

	/**
	 * Publishes the rows of one write, the stored values of each updated row given.
	 */
	void publishRows(List<Row> changedRows, List<Row> storedRows) throws Exception {
		for (int i = 0; i < changedRows.size(); i++) {
			originalRow = storedRows.get(i);
			try {
				addRow(changedRows.get(i));
			} finally {
				originalRow = null;
			}
		}
	}

	/**
	 * The column as it travels: {NAME, VALUE, ORIGINAL_VALUE}. A product id of a PRODUCT_NAME
	 * column travels as the product's name; a key not generated yet travels as absent.
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) {
		String columnName = columnSyncDetails.getString("COLUMN_NAME");
		Object value = toEventValue(row.get(columnName), columnSyncDetails);
		Object original = originalRow != null ? toEventValue(originalRow.get(columnName), columnSyncDetails) : value;
		JSONObject column = new JSONObject();
		column.put("NAME", columnSyncDetails.getString("NAME"));
		column.put("VALUE", value == null ? JSONObject.NULL : value);
		column.put("ORIGINAL_VALUE", original == null ? JSONObject.NULL : original);
		return column;
	}

	private static Object toEventValue(Object value, JSONObject columnSyncDetails) {
		if (value == null || value instanceof UniqueValueHolder) {
			return null;
		}
		if ("PRODUCT_NAME".equals(columnSyncDetails.optString("VALUE_TYPE"))) {
			return CommonUtil.getProductName(Long.valueOf(value.toString()));
		}
		return value.toString();
	}
}
