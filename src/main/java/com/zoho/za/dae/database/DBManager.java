package com.zoho.za.dae.database;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Database writes of the data engine.
 */
public class DBManager {

    /**
     * Sets one column of the table's rows that match the criteria; with dbSync the change is
     * published to the integrated products. The number of rows changed.
     */
    public static int executeUpdateQuery(String tableName, Criteria criteria, String columnToUpdate, Object valueToUpdate, boolean dbSync) throws Exception {
        UpdateQuery query = new UpdateQueryImpl(tableName);
        query.setCriteria(criteria);
        query.setUpdateColumn(columnToUpdate, valueToUpdate);
        return CommonUtil.getPersistence(dbSync).update(query);
    }
}
