/*
 * Lists the CLIENT_ID of every row in FwMSSPClients, read through the framework DBUtil with no
 * filter.
 */
package com.calvodex.ads.fw.common.mssp.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The clients of an MSSP server (FwMSSPClients).
 */
public class MSSPClientUtil
{
    private MSSPClientUtil()
    {
    }

    public static List<Long> getClientsIDList()
    {
        List<Long> clientIds = new ArrayList<>();
        Iterator<Row> rows = DBUtil.getRows("FwMSSPClients", (Criteria) null);
        while (rows.hasNext()) {
            // The order is whatever the row iterator gives. An empty table gives an empty list.
            clientIds.add((Long) rows.next().get("CLIENT_ID"));
        }
        return clientIds;
    }
}
