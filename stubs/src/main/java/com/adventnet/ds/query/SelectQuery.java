// Stand-in for the maker's persistence layer (query API): a select over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {

    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    void removeSelectColumn(Column column);

    /** A copy of the select columns; changing it does not change the query. */
    List getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    void removeSortColumn(SortColumn sortColumn);

    /** A copy of the sort columns; changing it does not change the query. */
    List getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    /** The table the select starts from. */
    Table getBaseTable();

    Object clone();
}
