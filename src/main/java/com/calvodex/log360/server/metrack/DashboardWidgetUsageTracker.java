/*
 * Records one row for each add-widget request in the dashboard widgets table, storing the product
 * name and the widget name. Product names come from a product-id-to-name map, which is filled once
 * from the ADSProducts table when the class is initialized. accept picks out the requests to
 * count. updateDo builds the row, appends it to the inherited dataObject and writes it at once
 * with DataAccess.update.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DashboardWidgetUsageTracker extends UsageTracker {

    private static Logger out = Logger.getLogger(DashboardWidgetUsageTracker.class.getName());
    private static final String PRODUCT_NAME = "PRODUCT_NAME";
    private static final String WIDGET_NAME = "WIDGET_NAME";
    /**
     * Filled only by the static block below, so a product id that is missing from ADSProducts maps
     * to a null product name.
     */
    private static HashMap<Long, String> productIdVsNameMap = new HashMap<Long, String>();

    static {
        // When getRows returns null the map stays empty, and every recorded row then has a null
        // product name.
        Iterator<Row> rowIterator = DBUtil.getRows("ADSProducts", null);
        if (rowIterator != null) {
            while (rowIterator.hasNext()) {
                Row templateRow = rowIterator.next();
                Long productId = (Long) templateRow.get("PRODUCT_ID");
                String productName = (String) templateRow.get("PRODUCT_NAME");
                productIdVsNameMap.put(productId, productName);
            }
        }
    }

    DashboardWidgetUsageTracker(int updateThreshold) {
        super(updateThreshold, METrackConstants.METRACKER_DASHBOARD_WIDGETS);
    }

    @Override
    void updateDo(HttpServletRequest request) { // DO - Data Object
        // The JSON is parsed outside the try, so a missing or malformed request parameter throws
        // to the caller instead of being logged.
        JSONObject params = new JSONObject(request.getParameter("request"));
        String widgetName = params.optString("CONTAINER_NAME");
        // optLong gives 0 when the key is absent, so the lookup below uses 0L.
        Long productId = params.optLong("POINT_PRODUCT_ID");

        try {
            // Each call adds a new row instead of raising a count, so adding the same widget twice
            // gives two rows.
            Row row = new Row(METrackConstants.METRACKER_DASHBOARD_WIDGETS);
            row.set(PRODUCT_NAME, productIdVsNameMap.get(productId));
            row.set(WIDGET_NAME, widgetName);
            dataObject.addRow(row);
            DataAccess.update(dataObject);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while processing DO ", e);
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        // Both tests must pass, and because the comparison is written as "addWidget".equals, a
        // missing mTCall parameter yields false rather than an exception.
        return request.getRequestURI().startsWith("/RestAPI/WC/ADSLayout") && "addWidget".equals(request.getParameter("mTCall"));
    }
}
