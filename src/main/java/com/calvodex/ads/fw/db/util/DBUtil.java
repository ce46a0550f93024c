/*
 * Static helpers around the persistence layer that the product uses in many places. They read a
 * table's rows, first row, single value or row count by criteria, pull rows and column values out
 * of an already fetched data object, and add or update rows from JSON. They also build select
 * columns, count query results and close JDBC and data-set resources. getRows, getCount, addRow,
 * updateRow and getQueryResultCount log a failure and return empty, 0 or nothing instead of
 * throwing, so callers cannot tell a failed read from an empty table. getDataObject, saveRow and
 * getUVHValues let DataAccessException through.
 */
package com.calvodex.ads.fw.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Table reads and writes the framework repeats. Where a method takes a useCache flag, true reads
 * through the cached persistence.
 */
public class DBUtil
{
    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    private DBUtil()
    {
    }

    private static Persistence getPersistence(boolean useCache)
    {
        return useCache ? CommonUtil.getCachedPersistence() : CommonUtil.getPersistence();
    }

    public static Iterator<Row> getRows(String tableName, Criteria criteria)
    {
        // Reads uncached.
        return getRows(tableName, criteria, false);
    }

    /**
     * The rows of the table that match the criteria (all rows for null); none when the table
     * cannot be read.
     */
    public static Iterator<Row> getRows(String tableName, Criteria criteria, boolean useCache)
    {
        try {
            return getPersistence(useCache).get(tableName, criteria).getRows(tableName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read " + tableName, e);
            // Returns an empty iterator instead of null so callers can loop without a check; the
            // failure shows only in the log.
            return new ArrayList<Row>().iterator();
        }
    }

    public static Row getFirstRow(String tableName, Criteria criteria)
    {
        return getFirstRow(tableName, criteria, false);
    }

    /**
     * The first matching row, or null.
     */
    public static Row getFirstRow(String tableName, Criteria criteria, boolean useCache)
    {
        Iterator<Row> rows = getRows(tableName, criteria, useCache);
        // With several matches, the first is whatever the persistence returns first; no sort is
        // applied here.
        return rows.hasNext() ? rows.next() : null;
    }

    public static Object getColumnValue(String tableName, String columnName, Criteria criteria, boolean useCache)
    {
        Row row = getFirstRow(tableName, criteria, useCache);
        // Null both when no row matches and when the column holds null.
        return row != null ? row.get(columnName) : null;
    }

    /**
     * The number of matching rows; 0 when the table cannot be read.
     */
    public static Long getCount(String tableName, Criteria criteria)
    {
        try {
            // Always reads uncached. The count is the number of rows in the fetched data object,
            // not a database COUNT.
            return (long) CommonUtil.getPersistence().get(tableName, criteria).size(tableName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to count the rows of " + tableName, e);
            return 0L;
        }
    }

    /**
     * The rows whose column has the value, or the whole table for a null column.
     */
    public static DataObject getDataObject(String tableName, String columnName, Object value) throws DataAccessException
    {
        return getDataObject(tableName, columnName, value, QueryConstants.EQUAL);
    }

    public static DataObject getDataObject(String tableName, String columnName, Object value, int comparator) throws DataAccessException
    {
        // A null column gives null criteria, which reads the whole table; comparator takes a
        // QueryConstants value such as EQUAL.
        Criteria criteria = columnName != null ? new Criteria(Column.getColumn(tableName, columnName), value, comparator) : null;
        return CommonUtil.getPersistence().get(tableName, criteria);
    }

    public static List<Row> getListOfRows(DataObject dataObject, String tableName, Criteria criteria)
    {
        List<Row> rows = new ArrayList<>();
        // Filters the rows already held in the data object.
        Iterator<Row> iterator = dataObject.getRows(tableName, criteria);
        while (iterator.hasNext()) {
            rows.add(iterator.next());
        }
        return rows;
    }

    public static Object[] getValuesFromDO(DataObject dataObject, String tableName, String columnName)
    {
        // Null criteria gives one value per row of the table in the data object, in row order,
        // nulls included.
        return getValuesFromDO(dataObject, tableName, columnName, null).toArray();
    }

    public static List<Object> getValuesFromDO(DataObject dataObject, String tableName, String columnName, Criteria criteria)
    {
        List<Object> values = new ArrayList<>();
        for (Row row : getListOfRows(dataObject, tableName, criteria)) {
            values.add(row.get(columnName));
        }
        return values;
    }

    /**
     * Adds a row made of the JSON's keys and values.
     */
    public static void addRow(String tableName, JSONObject rowJSON)
    {
        try {
            Row row = new Row(tableName);
            // Each JSON key is used as a column name. JSONObject.NULL becomes a real null;
            // otherwise the row would get the NULL marker object.
            for (String column : rowJSON.keySet()) {
                row.set(column, rowJSON.isNull(column) ? null : rowJSON.get(column));
            }
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            // The failure is only logged; the caller is not told that the row was not added.
            LOGGER.log(Level.SEVERE, "Unable to add a row to " + tableName, e);
        }
    }

    /**
     * Stores a row looked up in found: added when found is empty (the row is a new one), else
     * updated there.
     */
    public static void saveRow(DataObject found, Row row) throws DataAccessException
    {
        // found must be the result of looking the row up: empty means the row is new. In the
        // update branch, setLastEventId passes found's own first row, which updateRow then
        // replaces.
        if (found.isEmpty()) {
            DataObject added = new WritableDataObject();
            added.addRow(row);
            DataAccess.add(added);
        } else {
            found.updateRow(row);
            DataAccess.update(found);
        }
    }

    /**
     * Sets the JSON's columns in every matching row.
     */
    public static void updateRow(String tableName, Criteria criteria, JSONObject rowJSON)
    {
        try {
            UpdateQuery query = new UpdateQueryImpl(tableName);
            for (String column : rowJSON.keySet()) {
                // Uses the same null handling as addRow.
                query.setUpdateColumn(column, rowJSON.isNull(column) ? null : rowJSON.get(column));
            }
            query.setCriteria(criteria);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to update " + tableName, e);
        }
    }

    public static void updateRows(String tableName, Criteria criteria, String columnName, Object value)
    {
        // Putting a null value into a new JSONObject removes the key, so a null value leaves no
        // column to set.
        updateRow(tableName, criteria, new JSONObject().put(columnName, value));
    }

    public static List<Column> getSelectColumnList(String tableName, String[] columnNames)
    {
        List<Column> columns = new ArrayList<>();
        for (String columnName : columnNames) {
            columns.add(Column.getColumn(tableName, columnName));
        }
        return columns;
    }

    /**
     * The columns, each aliased &lt;table&gt;_&lt;column&gt;.
     */
    public static List<Column> getSelectColumnListWithAlias(String tableName, String[] columnNames)
    {
        List<Column> columns = new ArrayList<>();
        for (String columnName : columnNames) {
            // For table User and column NAME the alias is User_NAME, so same-named columns of
            // joined tables stay apart in the result.
            columns.add(Column.getColumn(tableName, columnName, tableName + "_" + columnName));
        }
        return columns;
    }

    /**
     * The value generated for the pattern in the table (UVHValues.GENVALUES), or null.
     */
    public static Long getUVHValues(String pattern, String tableName) throws DataAccessException
    {
        // Both PATTERN and TABLE_NAME must match; the first matching row is used.
        Criteria criteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
        Row row = CommonUtil.getPersistence().get("UVHValues", criteria).getFirstRow("UVHValues");
        // The cast expects GENVALUES to be read as a Long.
        return row != null ? (Long) row.get("GENVALUES") : null;
    }

    public static int getQueryResultCount(SelectQuery query)
    {
        // A plain count of result rows, with no distinct column.
        return getQueryResultCount(query, null, null, false);
    }

    /**
     * The number of result rows of the query; with distinct, the number of different values of
     * the table's column among them. 0 when the query fails.
     */
    public static int getQueryResultCount(SelectQuery query, String tableName, String columnName, boolean distinct)
    {
        // Declared outside the try so that finally can close whatever was opened before a failure.
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            int count = 0;
            Set<Object> values = new HashSet<>();
            // Counts by walking every result row rather than running a COUNT. With distinct,
            // columnName is read from each row and the values are compared with equals, and a null
            // counts as one value. For example, values 5, 5 and 7 give 3 rows but 2 distinct
            // values.
            while (dataSet.next()) {
                count++;
                if (distinct) {
                    values.add(dataSet.getValue(columnName));
                }
            }
            return distinct ? values.size() : count;
        } catch (Exception e) {
            // tableName appears only in this message and is null for the one-argument form.
            LOGGER.log(Level.SEVERE, "Unable to count the result of a query on " + tableName, e);
            return 0;
        } finally {
            // Closes the data set before the connection.
            safeClose(null, dataSet, null, null, connection);
        }
    }

    /**
     * True when the product runs its own database server.
     */
    public static boolean isBuiltInDB()
    {
        // Compares the StartDBServer setting case-insensitively; a missing setting gives false.
        return "true".equalsIgnoreCase(PersistenceInitializer.getConfigurationValue("StartDBServer"));
    }

    /**
     * Closes whatever is not null, logging instead of throwing.
     */
    public static void safeClose(ResultSet resultSet, DataSet dataSet, PreparedStatement preparedStatement, Statement statement, Connection connection)
    {
        // Closed in this order, result set first and connection last, so each resource is closed
        // before the ones it depends on; a failed close does not stop the rest.
        AutoCloseable[] resources = {resultSet, dataSet, preparedStatement, statement, connection};
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to close " + resource, e);
                }
            }
        }
    }
}
