/*
 * Counts, per product name, how often users reached another product through "jumpTo" or through
 * the apps pane, using two count columns on one row per product in the inherited dataObject.
 * accept restricts counting to server-status calls on the JumpToAction path. updateDo raises the
 * matching column or creates the row. getClickData reads the stored counts for one product
 * straight from persistence.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

class ProductUsageTracker extends UsageTracker {

    private static Logger out = Logger.getLogger(ProductUsageTracker.class.getName());

    private static final String PRODUCT_USAGE_TRACK_TABLE = "ADSProductUsageTracking";
    private static final String APPSPANE_USAGE_COUNT = "APPSPANE_USAGE_COUNT";
    private static final String JUMPTO_USAGE_COUNT = "JUMPTO_USAGE_COUNT";
    private static final String PRODUCT_NAME = "PRODUCT_NAME";

    ProductUsageTracker(int capacity) {
        super(capacity,PRODUCT_USAGE_TRACK_TABLE);
    }

    @Override
    void updateDo(HttpServletRequest request) {
        String initiator;
        try {
            initiator = request.getParameter("initiator");
            // Requests without an initiator are ignored and counted nowhere.
            if (initiator == null) {
                return;
            }
            // Any initiator other than exactly "jumpTo" is counted as apps-pane use; for example
            // "appsPane" and "" both go to APPSPANE_USAGE_COUNT.
            String col = initiator.equals("jumpTo")? JUMPTO_USAGE_COUNT : APPSPANE_USAGE_COUNT;
            // The request parameter is also named PRODUCT_NAME, the same string as the column.
            Criteria criteria = new Criteria(Column.getColumn(PRODUCT_USAGE_TRACK_TABLE,PRODUCT_NAME), request.getParameter(PRODUCT_NAME), QueryConstants.EQUAL);
            // Fetch the row which matches the criteria
            Row row = dataObject.getRow(PRODUCT_USAGE_TRACK_TABLE, criteria);
            if(row != null){
                // A stored 2 becomes 3; the value is unboxed, so the column must hold a Long.
                row.set(col, (Long)row.get(col) + 1);
                dataObject.updateRow(row);
            }else{
                // A new row sets only the column for this initiator plus the product name.
                row = new Row(PRODUCT_USAGE_TRACK_TABLE);
                row.set(col, 1L);
                row.set(PRODUCT_NAME, request.getParameter(PRODUCT_NAME));
                dataObject.addRow(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out.log(Level.INFO,"Exception while processing tracking data for " + this.getClass().getSimpleName()+ " with Error : " + e.getMessage());
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        return request.getRequestURI().startsWith("/JumpToAction") && "getServerStatus".equals(request.getParameter("mTCall"));
    }

    JSONObject getClickData(String productName) {
        JSONObject obj = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn(PRODUCT_USAGE_TRACK_TABLE, PRODUCT_NAME), productName , QueryConstants.EQUAL);
            // Reads from persistence, not from dataObject, so the result reflects what has been
            // stored in the database.
            DataObject dO = CommonUtil.getPersistence().get(PRODUCT_USAGE_TRACK_TABLE, c);
            // With no stored row, or when an exception is logged below, the method returns an
            // empty JSON object instead of null.
            if (!dO.isEmpty()) {
                // Only the first matching row is read when more than one row has this product
                // name.
                obj.put(JUMPTO_USAGE_COUNT, dO.getRow(PRODUCT_USAGE_TRACK_TABLE).get(JUMPTO_USAGE_COUNT));
                obj.put(APPSPANE_USAGE_COUNT, dO.getRow(PRODUCT_USAGE_TRACK_TABLE).get(APPSPANE_USAGE_COUNT));
            }
        }catch(Exception e){
            out.log(Level.INFO,"Exception while getting JumpTo Clicks "+e.getMessage());
        }
        return obj;
    }

}
