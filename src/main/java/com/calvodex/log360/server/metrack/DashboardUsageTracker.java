/*
 * Tracks views per dashboard tab and totals them per product. updateDo counts loadContainers
 * requests under /ADSLayout whose params ask for tracking, keeping one ACCESS_COUNT row per TAB_ID
 * in the ADSDashboardTracking dataObject. getClickCount joins the product-to-template mapping, the
 * layout tabs and that tracking table to total the counts recorded for one product's tabs.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

class DashboardUsageTracker extends UsageTracker {
    private static Logger out = Logger.getLogger(DashboardUsageTracker.class.getName());
    private static final String DASHBOARD_TRACK_TABLE = "ADSDashboardTracking"; //no18n
    private static final String ADSTABTEMPLATEVSPRODUCTMAPPING = "ADSTabTemplatesVsProductMapping";
    private static final String ADSLAYOUTTABS = "ADSLayoutTabs";
    private static final String POINT_PRODUCT_ID = "POINT_PRODUCT_ID";
    private static final String TEMPLATE_ID = "TEMPLATE_ID";
    private static final String TAB_ID = "TAB_ID";
    private static final String ACCESS_COUNT = "ACCESS_COUNT";
    /**
     * Set by getClickCount on each call and closed in its finally block.
     */
    private DataSet dataSet = null;
    private Connection connection = null;

    DashboardUsageTracker(int capacity) {
        super(capacity, DASHBOARD_TRACK_TABLE);
    }

    @Override
    void updateDo(HttpServletRequest request) {
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            // optBoolean gives false when trackRequest is absent, so such requests are skipped; a
            // missing or unparsable params value throws inside the try and is only logged.
            if (!params.optBoolean("trackRequest"))  //no18n
                return;
            String tabId = params.optString("tabId");
            // The criterion compares tabId as a string, while a new row stores it parsed as a
            // long, so a non-numeric tabId with no existing row fails in parseLong and is logged.
            Criteria criteria = new Criteria(Column.getColumn(DASHBOARD_TRACK_TABLE, "TAB_ID"), tabId, QueryConstants.EQUAL);
            Row row = dataObject.getRow(DASHBOARD_TRACK_TABLE, criteria);
            if (row != null) {
                // For example, an ACCESS_COUNT of 3 becomes 4.
                row.set("ACCESS_COUNT", (Long) row.get("ACCESS_COUNT") + 1);
                dataObject.updateRow(row);
            } else {
                row = new Row(DASHBOARD_TRACK_TABLE);
                row.set("TAB_ID", Long.parseLong(tabId));
                row.set("ACCESS_COUNT", 1L);
                dataObject.addRow(row);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while processing tracking data for " + getClass().getSimpleName() + " with Error : " + e.getMessage());
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        return request.getRequestURI().startsWith("/ADSLayout")
                && "loadContainers".equals(request.getParameter("mTCall")); //no18n
    }

    /**
     * Sums ACCESS_COUNT over every tracked tab whose template maps to productId; for example, tabs
     * with 5 and 7 give 12. No match gives 0, and an error returns the partial sum reached so far.
     */
    Long getClickCount(Long productId) {
        Long count = 0L;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ADSTABTEMPLATEVSPRODUCTMAPPING)); //no18n
            sq.addSelectColumn(Column.getColumn(DASHBOARD_TRACK_TABLE, ACCESS_COUNT));//no18n
            sq.setCriteria(new Criteria(Column.getColumn(ADSTABTEMPLATEVSPRODUCTMAPPING, POINT_PRODUCT_ID), productId, QueryConstants.EQUAL));
            sq.addJoin(new Join(ADSTABTEMPLATEVSPRODUCTMAPPING, ADSLAYOUTTABS, new String[]{TEMPLATE_ID}, new String[]{TEMPLATE_ID}, Join.INNER_JOIN));
            sq.addJoin(new Join(ADSLAYOUTTABS, DASHBOARD_TRACK_TABLE, new String[]{TAB_ID}, new String[]{TAB_ID}, Join.INNER_JOIN));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The query runs on its own connection from RelationalAPI rather than through
            // dataObject.
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                count = count + dataSet.getAsLong(ACCESS_COUNT);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error Occurred while getting Dashboard ClickCount : " + e.getMessage());
        } finally {
            // Closes the data set and connection whether or not the query succeeded.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return count;
    }
}
