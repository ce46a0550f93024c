/*
 * Gives the common layer static DB helpers. Reads, counts and updates are passed straight to
 * com.calvodex.ads.fw.db.util.DBUtil, while deletes and join queries are built here with the
 * persistence query API. No state is kept, so each call stands on its own.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The common form of the framework's DB helpers; com.calvodex.ads.fw.db.util.DBUtil does the
 * work.
 */
public class DBUtil
{
    /**
     * Private constructor: only the static methods are meant to be used.
     */
    private DBUtil()
    {
    }

    public static Iterator<Row> getRows(String tableName, Criteria criteria)
    {
        return com.calvodex.ads.fw.db.util.DBUtil.getRows(tableName, criteria);
    }

    public static Iterator<Row> getRows(String tableName, Criteria criteria, boolean useCache)
    {
        return com.calvodex.ads.fw.db.util.DBUtil.getRows(tableName, criteria, useCache);
    }

    public static Row getFirstRow(String tableName, Criteria criteria)
    {
        return com.calvodex.ads.fw.db.util.DBUtil.getFirstRow(tableName, criteria);
    }

    public static Row getRowFromTable(String tableName, Criteria criteria)
    {
        // Same result as getFirstRow, under another name.
        return com.calvodex.ads.fw.db.util.DBUtil.getFirstRow(tableName, criteria);
    }

    public static long getCount(String tableName, Criteria criteria)
    {
        return com.calvodex.ads.fw.db.util.DBUtil.getCount(tableName, criteria);
    }

    public static void updateRow(String tableName, Criteria criteria, JSONObject rowJSON)
    {
        com.calvodex.ads.fw.db.util.DBUtil.updateRow(tableName, criteria, rowJSON);
    }

    public static void deleteRow(String tableName, Criteria criteria) throws DataAccessException
    {
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        // Deletes all matching rows in one call, not just the first. Failures reach the caller as
        // DataAccessException.
        CommonUtil.getPersistence().delete(query);
    }

    /**
     * A query on the first table joined to the second on the columns, with the criteria, that
     * selects every column.
     */
    public static SelectQuery getJoinQuery(String tableName, String joinTableName, String column, String joinColumn, int joinType, Criteria criteria)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        // Selecting * without a table name asks for the columns of both joined tables.
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn(null, "*"));
        // Joins on a single column pair. joinType is passed on as is, for example Join.INNER_JOIN.
        query.addJoin(new Join(tableName, joinTableName, new String[]{column}, new String[]{joinColumn}, joinType));
        // A null criteria leaves the query unfiltered, so every joined row is selected.
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }
}
