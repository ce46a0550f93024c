// Stand-in for the maker's persistence layer (query API): a column of a query, by name or by its
// 1-based position in the table, optionally wrapped in COUNT / SUM / DISTINCT and given an alias.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class Column implements Cloneable {
    private String tableAlias;
    private String columnName;
    private int columnIndex = -1;
    private String columnAlias;
    private String function;
    private boolean distinct;
    private String dataType;
    private int type;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, int columnIndex) {
        this.tableAlias = tableAlias;
        this.columnIndex = columnIndex;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        Column column = new Column(tableAlias, columnName);
        column.columnAlias = columnAlias;
        return column;
    }

    public Column count() {
        return derive("COUNT", false);
    }

    public Column summation() {
        return derive("SUM", false);
    }

    public Column distinct() {
        return derive(function, true);
    }

    private Column derive(String function, boolean distinct) {
        try {
            Column column = (Column) clone();
            column.function = function;
            column.distinct = distinct;
            return column;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    /** The column's name; a column given by position is looked up in the named table. */
    public String getColumnName() {
        if (columnName == null && columnIndex > 0 && tableAlias != null) {
            TableDefinition td = MetaDataUtil.getTableDefinition(tableAlias);
            if (td != null && columnIndex <= td.getColumnList().size()) {
                columnName = ((ColumnDefinition) td.getColumnList().get(columnIndex - 1)).getColumnName();
            }
        }
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public String getFunction() {
        return function;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        String name = (tableAlias == null ? "" : tableAlias + ".") + (columnName != null ? columnName : String.valueOf(columnIndex));
        return function == null ? name : function + "(" + name + ")";
    }
}
