/*
 * Counts report openings by product, report and optional menu, keeping ACCESS_COUNT rows in the
 * inherited dataObject. accept restricts counting to Reports requests whose mTCall is
 * "unspecified", and updateDo finds or creates the matching row. getCount sums the stored access
 * counts for a product, and getCustomizedCount counts a product's rows in ADSReports. The two
 * query methods share the connection and dataSet fields, which each one reassigns and closes in
 * its finally block.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

class ReportsTracker extends UsageTracker {

    private static Logger out = Logger.getLogger(ReportsTracker.class.getName());

    private static final String REPORTS_TRACK_TABLE = "ADSReportsTracking";
    private static final String REPORT_ID = "REPORT_ID";
    private static final String PRODUCT_ID = "PRODUCT_ID";
    private static final String MENU_ID = "MENU_ID";
    private static final String ACCESS_COUNT = "ACCESS_COUNT";

    /**
     * Instance state shared by getCount and getCustomizedCount; neither field holds anything
     * meaningful between calls.
     */
    private DataSet dataSet = null;
    private Connection connection = null;

    ReportsTracker(int capacity) {
        super(capacity,REPORTS_TRACK_TABLE);
    }

    @Override
    void updateDo(HttpServletRequest request) {
        String productId;
        String reportId;
        String menuId;
        productId = request.getParameter("productId");
        reportId = request.getParameter("reportId");
        menuId = request.getParameter("menuId");
        // productId and reportId are required, while menuId is optional.
        if (productId == null || reportId == null){
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn(REPORTS_TRACK_TABLE, PRODUCT_ID), productId, QueryConstants.EQUAL);
        // Without a menu id the criteria leave MENU_ID open, so they match the first row for this
        // product and report whatever its menu.
        if(menuId == null) {
            criteria = criteria.and(new Criteria(Column.getColumn(REPORTS_TRACK_TABLE, REPORT_ID), reportId, QueryConstants.EQUAL));
        }else{
            Criteria reportCriteria = new Criteria(Column.getColumn(REPORTS_TRACK_TABLE, REPORT_ID), reportId, QueryConstants.EQUAL);
            Criteria menuCriteria = new Criteria(Column.getColumn(REPORTS_TRACK_TABLE, MENU_ID), menuId, QueryConstants.EQUAL);
            // With a menu id the row must match all three of product, menu and report.
            criteria = criteria.and(menuCriteria).and(reportCriteria);
        }
        try {
            // Fetch the row which matches the criteria
            Row row = dataObject.getRow(REPORTS_TRACK_TABLE, criteria);
            if(row != null){
                row.set(ACCESS_COUNT, (Long)row.get(ACCESS_COUNT) + 1);
                dataObject.updateRow(row);
            }else{
                row = new Row(REPORTS_TRACK_TABLE);
                // Non-numeric ids throw NumberFormatException inside the try and are only logged.
                // For example, productId "12" and reportId "7" with no menu create (12, 7, null,
                // 1), and the next identical request raises the count to 2.
                row.set(PRODUCT_ID, Long.parseLong(productId));
                row.set(REPORT_ID, Long.parseLong(reportId));
                row.set(MENU_ID, menuId != null ? Long.parseLong(menuId):null);
                row.set(ACCESS_COUNT, 1L);
                dataObject.addRow(row);
            }
        }catch (Exception e){
            out.log(Level.INFO,"Exception while processing tracking data for " + this.getClass().getSimpleName()+ " with Error : " + e.getMessage());
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        return request.getRequestURI().startsWith("/Reports") && "unspecified".equals(request.getParameter("mTCall"));
    }

    /**
     * Returns the total ACCESS_COUNT for one product from the database, or 0 when there are no
     * rows or the query fails.
     */
    int getCount(Long productId){
        int count = 0;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(REPORTS_TRACK_TABLE));
            // A single SUM over the filtered rows needs no GROUP BY and always yields one result
            // row.
            Column totalCount = Column.getColumn(REPORTS_TRACK_TABLE, ACCESS_COUNT).summation();
            totalCount.setColumnAlias("TOTAL_COUNT");
            sq.addSelectColumn(totalCount);

            Criteria c = new Criteria(Column.getColumn(REPORTS_TRACK_TABLE, PRODUCT_ID), productId, QueryConstants.EQUAL);
            sq.setCriteria(c);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);

            if (dataSet.next()) {
                Long val = dataSet.getAsLong("TOTAL_COUNT");
                // SUM over no matching rows is SQL NULL, which maps to 0 here; totals above
                // Integer.MAX_VALUE wrap when narrowed to int.
                count = val != null ? val.intValue() : 0;
            }
        }catch (Exception e){
            out.log(Level.INFO,"Error Occurred while getting reports count : "+e.getMessage()+"pid:"+productId);
        } finally {
            // Closes the result set and connection on every path, including after an exception.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return count;
    }

    /**
     * Returns how many ADSReports rows belong to one product, or 0 when there are none or the
     * query fails.
     */
    int getCustomizedCount(Long productId){
        int count = 0;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSReports"));
            Column customizedCount = Column.getColumn("ADSReports", PRODUCT_ID).count();
            customizedCount.setColumnAlias("CUSTOMIZED_COUNT");
            sq.addSelectColumn(customizedCount);

            Criteria c = new Criteria(Column.getColumn("ADSReports", PRODUCT_ID), productId, QueryConstants.EQUAL);
            sq.setCriteria(c);

            // Grouping by the one filtered product gives at most one group, so a product with no
            // reports returns no row and count stays 0.
            List<Column> groupList = new ArrayList<>();
            groupList.add(new Column("ADSReports", PRODUCT_ID));
            GroupByClause gr = new GroupByClause(groupList);
            sq.setGroupByClause(gr);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);

            // For example, a product with 5 rows in ADSReports gives one row with CUSTOMIZED_COUNT
            // 5, and 5 is returned.
            if (dataSet.next()) {
                Long val = dataSet.getAsLong("CUSTOMIZED_COUNT");
                count = val != null ? val.intValue() : 0;
            }
        }catch (Exception e){
            out.log(Level.INFO,"Error Occurred while getting CustomizedCount : "+e.getMessage());
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return count;
    }
}
