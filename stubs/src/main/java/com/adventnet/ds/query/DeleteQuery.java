// Stand-in for the maker's persistence layer (query API): a DELETE of the rows of one table that
// match a criteria, which may name joined tables.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    String getTableName();
}
