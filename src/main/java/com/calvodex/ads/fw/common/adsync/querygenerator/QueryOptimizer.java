package com.calvodex.ads.fw.common.adsync.querygenerator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Splits the rows of a table that match a criteria into pages of at most pageSize rows, so a large
 * table is read a page at a time. Each page is a criteria on the first primary-key column.
 */
public class QueryOptimizer implements Iterator<Criteria> {

    private final String tableName;
    private final String primaryColumn;
    private final List<List<Object>> pages = new ArrayList<>();
    private int nextPage = 0;

    /**
     * The keys are read with selectQuery when one is given, else from the table by criteria; the
     * pages follow the key order, ascending or not.
     */
    public QueryOptimizer(String tableName, SelectQuery selectQuery, List<String> primaryColumns, Criteria criteria,
            Persistence persistence, int pageSize, boolean isAscending) throws DataAccessException {
        this.tableName = tableName;
        this.primaryColumn = primaryColumns.get(0);
        DataObject rows = selectQuery != null ? persistence.get(selectQuery) : persistence.get(tableName, criteria);
        List<Comparable> keys = new ArrayList<>();
        Iterator<Row> iterator = rows.getRows(tableName);
        while (iterator.hasNext()) {
            keys.add((Comparable) iterator.next().get(primaryColumn));
        }
        Collections.sort(keys);
        if (!isAscending) {
            Collections.reverse(keys);
        }
        for (int start = 0; start < keys.size(); start += pageSize) {
            pages.add(new ArrayList<>(keys.subList(start, Math.min(start + pageSize, keys.size()))));
        }
    }

    @Override
    public boolean hasNext() {
        return nextPage < pages.size();
    }

    @Override
    public Criteria next() {
        return new Criteria(Column.getColumn(tableName, primaryColumn), pages.get(nextPage++).toArray(), QueryConstants.IN);
    }
}
