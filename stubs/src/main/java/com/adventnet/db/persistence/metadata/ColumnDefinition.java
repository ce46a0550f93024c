// Stand-in for the maker's persistence layer (table metadata): a column as the database defines it.
// Data types use the layer's names: BIGINT, INTEGER, BOOLEAN, CHAR (all text), DOUBLE, FLOAT,
// DECIMAL, TIMESTAMP, DATE, TIME, BLOB.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    private final String tableName;
    private final String columnName;
    private final String dataType;
    private final boolean generated;
    private ColumnDefinition parentColumn;

    public ColumnDefinition(String tableName, String columnName, String dataType, boolean generated) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.generated = generated;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
    }

    /** Whether the database generates the value (a serial or identity column). */
    public boolean isGenerated() {
        return generated;
    }

    /** The column this one references through a foreign key, or null. */
    public ColumnDefinition getParentColumn() {
        return parentColumn;
    }

    void setParentColumn(ColumnDefinition parentColumn) {
        this.parentColumn = parentColumn;
    }

    @Override
    public String toString() {
        return tableName + "." + columnName + " " + dataType;
    }
}
