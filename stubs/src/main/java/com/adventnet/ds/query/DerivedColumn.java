// Stand-in for the maker's persistence layer (query API): a sub-select used as the value of an
// IN / NOT_IN criteria. SQL needs no name for it there, so the alias is only kept for display.
package com.adventnet.ds.query;

public class DerivedColumn {
    private final String alias;
    private final SelectQuery subQuery;

    public DerivedColumn(String alias, SelectQuery subQuery) {
        this.alias = alias;
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return alias + "(" + subQuery + ")";
    }
}
