// Stand-in for the maker's persistence layer (table metadata): a table as the database defines it,
// read by MetaDataUtil.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private final String tableName;
    private final String description;
    private final List<ColumnDefinition> columnList;
    private final PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
    private final List<ForeignKeyDefinition> foreignKeyList;

    public TableDefinition(String tableName, String description, List<ColumnDefinition> columnList, List<String> primaryKeyColumns,
            List<ForeignKeyDefinition> foreignKeyList) {
        this.tableName = tableName;
        this.description = description;
        this.columnList = columnList;
        this.primaryKey.getColumnList().addAll(primaryKeyColumns);
        this.foreignKeyList = foreignKeyList;
        for (ForeignKeyDefinition foreignKey : foreignKeyList) {
            for (ForeignKeyColumnDefinition pair : foreignKey.getForeignKeyColumns()) {
                pair.getLocalColumnDefinition().setParentColumn(pair.getReferencedColumnDefinition());
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    /** The table's comment; tables made at run time keep their creation time there. */
    public String getDescription() {
        return description;
    }

    public List<ColumnDefinition> getColumnList() {
        return columnList;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition column : columnList) {
            names.add(column.getColumnName());
        }
        return names;
    }

    /** The column of that name in any case, or null. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition column : columnList) {
            if (column.getColumnName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    public String getColumnType(String columnName) {
        ColumnDefinition column = getColumnDefinitionByName(columnName);
        return column == null ? null : column.getDataType();
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeyList;
    }

    /** 1-based positions of the columns whose values the database generates, or null if none. */
    public int[] getUVHColumnIndices() {
        int[] indices = new int[columnList.size()];
        int count = 0;
        for (int i = 0; i < columnList.size(); i++) {
            if (columnList.get(i).isGenerated()) {
                indices[count++] = i + 1;
            }
        }
        return count == 0 ? null : java.util.Arrays.copyOf(indices, count);
    }
}
