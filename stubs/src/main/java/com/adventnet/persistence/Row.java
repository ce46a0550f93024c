// Stand-in for the maker's persistence layer: one row of a table. Column names are matched in any
// case and kept in upper case. A value set is turned into the Java type of its column (BIGINT
// Long, INTEGER Integer, BOOLEAN Boolean, text String, ...). A new row holds a UniqueValueHolder
// in each generated key column until it is inserted or DataAccess.generateValues fills it.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Row {
    private final String tableName;
    private final String originalTableName;
    private final TableDefinition tableDefinition;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private Map<String, Object> savedValues;
    private int operationIndex;

    public Row(String tableName) {
        this(tableName, tableName);
        if (tableDefinition != null) {
            for (ColumnDefinition column : tableDefinition.getColumnList()) {
                values.put(column.getColumnName(), column.isGenerated() ? new UniqueValueHolder(tableName, column.getColumnName(), null) : null);
            }
        }
    }

    /** A row of a table read under an alias: tableName is the alias, originalTableName the table. */
    Row(String tableName, String originalTableName) {
        this.tableName = tableName;
        this.originalTableName = originalTableName;
        this.tableDefinition = MetaDataUtil.getTableDefinition(originalTableName);
    }

    private static String key(String columnName) {
        return columnName.toUpperCase(Locale.ROOT);
    }

    /** The value; a generated key that is known already comes back as its value. */
    public Object get(String columnName) {
        Object value = columnName == null ? null : values.get(key(columnName));
        if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null) {
            return ((UniqueValueHolder) value).getValue();
        }
        return value;
    }

    /** The value of the 1-based column, in the table's column order. */
    public Object get(int columnIndex) {
        return get(getColumnName(columnIndex));
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null || value instanceof Long ? (Long) value : Long.valueOf(value.toString().trim());
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public void set(String columnName, Object value) {
        String type = getColumnType(columnName);
        values.put(key(columnName), MetaDataUtil.convert(value, type));
    }

    public void set(int columnIndex, Object value) {
        set(getColumnName(columnIndex), value);
    }

    private String getColumnName(int columnIndex) {
        List<String> names = tableDefinition != null ? tableDefinition.getColumnNames() : getColumns();
        return columnIndex >= 1 && columnIndex <= names.size() ? names.get(columnIndex - 1) : null;
    }

    public List getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public List getValues() {
        List<Object> list = new ArrayList<>();
        for (String column : values.keySet()) {
            list.add(get(column));
        }
        return list;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return originalTableName;
    }

    public TableDefinition getTableDefinition() {
        return tableDefinition;
    }

    /** The column's data type (BIGINT, INTEGER, BOOLEAN, CHAR, ...), or null for an unknown column. */
    public String getColumnType(String columnName) {
        return tableDefinition == null ? null : tableDefinition.getColumnType(columnName);
    }

    /** 1 for a row added to a DataObject, 2 for an updated one, 3 for a deleted one, 0 otherwise. */
    public int getOperationIndex() {
        return operationIndex;
    }

    void setOperationIndex(int operationIndex) {
        this.operationIndex = operationIndex;
    }

    /** The stored value held in the row, without resolving generated keys. */
    Object getRaw(String columnName) {
        return values.get(key(columnName));
    }

    /** Sets a value read from the database, without conversion. */
    void setRaw(String columnName, Object value) {
        values.put(key(columnName), value);
    }

    /** The values as last read from or written to the database; null for a row never stored. */
    Map<String, Object> getSavedValues() {
        return savedValues;
    }

    void markSaved() {
        savedValues = new LinkedHashMap<>(values);
        operationIndex = 0;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
