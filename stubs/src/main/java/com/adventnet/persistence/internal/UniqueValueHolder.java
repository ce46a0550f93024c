// Stand-in for the maker's persistence layer: the value of a generated key (a serial column) that
// the database has not given yet. A new Row holds one in each generated column; a row that copies
// it refers to the same key, and both see the value once the owning row is inserted. A holder read
// from a data XML carries the pattern that names it there.
package com.adventnet.persistence.internal;

public class UniqueValueHolder {
    private final String tableName;
    private final String columnName;
    private final String pattern;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName, String pattern) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.pattern = pattern;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getPattern() {
        return pattern;
    }

    /** The generated value, or null while the owning row is not inserted. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Holders of the same pattern stand for the same key; others are equal only to themselves. */
    @Override
    public boolean equals(Object other) {
        if (pattern == null || !(other instanceof UniqueValueHolder)) {
            return this == other;
        }
        return pattern.equals(((UniqueValueHolder) other).pattern);
    }

    @Override
    public int hashCode() {
        return pattern == null ? System.identityHashCode(this) : pattern.hashCode();
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UVH:" + (pattern != null ? pattern : tableName + ":" + columnName);
    }
}
