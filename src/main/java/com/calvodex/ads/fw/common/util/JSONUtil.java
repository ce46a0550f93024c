/*
 * Converts between org.json values, Properties and persistence rows. getTableDataAsJSON reads the
 * rows through the shared persistence and turns each one into an object with getRowAsJSON. The
 * other methods are independent conversions and checks, and safePut logs a failure where put would
 * throw.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON, properties, arrays and table rows.
 */
public class JSONUtil
{
    private static final Logger LOGGER = Logger.getLogger(JSONUtil.class.getName());

    private JSONUtil()
    {
    }

    /**
     * The rows of the table that match the criteria (all rows for null), one object per row keyed
     * by column name.
     */
    public static JSONArray getTableDataAsJSON(String tableName, Criteria criteria) throws DataAccessException
    {
        // A null criteria reads all rows of the table.
        return getTableDataAsJSON(CommonUtil.getPersistence().get(tableName, criteria), tableName);
    }

    public static JSONArray getTableDataAsJSON(DataObject dataObject, String tableName)
    {
        JSONArray rows = new JSONArray();
        // If reading fails midway, the failure is logged and the rows converted so far are
        // returned.
        try {
            Iterator<?> iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                rows.put(getRowAsJSON((Row) iterator.next()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the rows of " + tableName, e);
        }
        return rows;
    }

    static JSONObject getRowAsJSON(Row row)
    {
        JSONObject json = new JSONObject();
        for (Object column : row.getColumns()) {
            Object value = row.get(column.toString());
            // JSONObject.NULL keeps the key in the object, whereas putting null would drop it.
            json.put(column.toString(), value != null ? value : JSONObject.NULL);
        }
        return json;
    }

    public static boolean hasObject(JSONArray array, String value)
    {
        for (int i = 0; i < array.length(); i++) {
            // Elements are compared by their text, so the array [5] matches "5". The value must
            // not be null, because equals is called on it.
            if (value.equals(String.valueOf(array.opt(i)))) {
                return true;
            }
        }
        return false;
    }

    public static Properties getProperties(JSONObject json)
    {
        Properties properties = new Properties();
        for (String key : json.keySet()) {
            // Every value is stored as text, so a nested object becomes its JSON text and
            // JSONObject.NULL becomes "null".
            properties.put(key, String.valueOf(json.get(key)));
        }
        return properties;
    }

    public static JSONObject getJSONObject(Properties properties)
    {
        JSONObject json = new JSONObject();
        // stringPropertyNames skips entries whose key or value is not a String.
        for (String key : properties.stringPropertyNames()) {
            json.put(key, properties.get(key));
        }
        return json;
    }

    public static boolean isJSONValid(String text)
    {
        // The text is tried as an object first and then as an array. "[1,2]" fails as an object
        // but is valid as an array, and "abc" is neither.
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException objectException) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException arrayException) {
                return false;
            }
        }
    }

    /**
     * Puts the value, logging instead of throwing when it cannot be put.
     */
    public static void safePut(JSONObject json, String key, Object value)
    {
        try {
            // put can throw, for example on Double.NaN or a null key. That failure is logged and
            // the object is left unchanged.
            json.put(key, value);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to put the key {0}", key);
        }
    }

    public static Object[] toArray(JSONArray array)
    {
        Object[] values = new Object[array.length()];
        for (int i = 0; i < array.length(); i++) {
            values[i] = array.get(i);
        }
        return values;
    }

    public static List<Long> toLongList(JSONArray array)
    {
        List<Long> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getLong also accepts numeric text such as "12". Any other element throws, and no
            // partial list is returned.
            values.add(array.getLong(i));
        }
        return values;
    }
}
