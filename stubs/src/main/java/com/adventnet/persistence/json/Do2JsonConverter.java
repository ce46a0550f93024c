// Stand-in for the maker's persistence layer: a DataObject as JSON text, an object keyed by the
// lower-case table name, each an array of rows keyed by lower-case column name (null values left
// out).
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class Do2JsonConverter {

    public static String getSerializedJsonString(DataObject dataObject) {
        JSONObject json = new JSONObject();
        for (Object tableName : dataObject.getTableNames()) {
            JSONArray rows = new JSONArray();
            for (Iterator<Row> it = dataObject.getRows(tableName.toString()); it.hasNext();) {
                Row row = it.next();
                JSONObject values = new JSONObject();
                for (Object column : row.getColumns()) {
                    Object value = row.get(column.toString());
                    if (value != null) {
                        boolean plain = value instanceof Number || value instanceof Boolean || value instanceof String;
                        values.put(column.toString().toLowerCase(Locale.ROOT), plain ? value : value.toString());
                    }
                }
                rows.put(values);
            }
            json.put(tableName.toString().toLowerCase(Locale.ROOT), rows);
        }
        return json.toString();
    }
}
