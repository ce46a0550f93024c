/*
 * Builds the default structure of a table in two steps. getTableStructure finds the table's
 * configuration row and queries its column rows ordered by INDEX. getColumnDefinition then turns
 * each column row into a JSON object. A subclass named by STRUCTURE_CLASS can override
 * getColumnDefinition to reshape the columns and still reuse the query.
 */
package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the structure of a client table from its configured columns: ADSUITableConfigurations
 * (TABLEID, TABLE_NAME) and ADSUIColumnConfigurations (TABLEID, COLUMNNAME, DISPLAY_NAME, WEIGHT,
 * INDEX, ...). Products extend it to shape the columns.
 */
public class ClientTableStructureProviderImpl {

	/** {TABLE_NAME, COLUMNS} of the table. */
	public JSONObject getTableStructure(TableUniqueIdentifier tableIdentifier) throws Exception {
		DataObject table = DataAccess.get("ADSUITableConfigurations", new Criteria(Column.getColumn("ADSUITableConfigurations", "TABLE_NAME"), tableIdentifier.getTableName(), QueryConstants.EQUAL));
		if (table.isEmpty()) {
			// Thrown as a plain Exception, not a status code.
			throw new Exception("Table " + tableIdentifier.getTableName() + " is not configured");
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
		query.addSelectColumn(Column.getColumn("ADSUIColumnConfigurations", "*"));
		// The TABLEID of the first configuration row links the table to its column rows.
		query.setCriteria(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "TABLEID"), table.getFirstValue("ADSUITableConfigurations", "TABLEID"), QueryConstants.EQUAL));
		// The sort on INDEX makes COLUMNS follow the configured column order.
		query.addSortColumn(new SortColumn("ADSUIColumnConfigurations", "INDEX", true));
		JSONObject structure = new JSONObject();
		structure.put("TABLE_NAME", tableIdentifier.getTableName());
		structure.put("COLUMNS", getColumnDefinition(tableIdentifier, DataAccess.get(query)));
		return structure;
	}

	/** Every configured column with all its values, WIDTH being its WEIGHT in percent. */
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) {
		JSONArray columns = new JSONArray();
		Iterator<?> rows = dobj.getRows("ADSUIColumnConfigurations");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject column = new JSONObject();
			for (Object name : row.getColumns()) {
				// org.json drops a key whose value is null, so a column with no value is missing
				// from its object.
				column.put((String) name, row.get((String) name));
			}
			// WIDTH is WEIGHT followed by "%", so a WEIGHT of 25 gives "25%".
			column.put("WIDTH", row.get("WEIGHT") + "%");
			columns.put(column);
		}
		return columns;
	}
}
