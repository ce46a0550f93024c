// Stand-in for the maker's persistence layer (query API): an ORDER BY column.
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;
    private final boolean caseSensitive;
    private final Boolean nullsFirst;

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public SortColumn(Column column, boolean ascending) {
        this(column, ascending, true, null);
    }

    /** caseSensitive false sorts text ignoring case; nullsFirst null keeps the database's order of nulls. */
    public SortColumn(Column column, boolean ascending, boolean caseSensitive, Boolean nullsFirst) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
        this.nullsFirst = nullsFirst;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Boolean isNullsFirst() {
        return nullsFirst;
    }
}
