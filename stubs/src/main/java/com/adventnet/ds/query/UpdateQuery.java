// Stand-in for the maker's persistence layer (query API): an UPDATE of the rows of one table
// that match a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();

    /** Column name to new value, in the order they were set. */
    Map<String, Object> getUpdateColumns();
}
