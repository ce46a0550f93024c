/*
 * Counts how often each dashboard template is added or updated, keyed by template name in
 * METrackerDashboardTemplates. A static map from template id to name is loaded once from
 * ADSTabTemplates when the class initialises. accept selects addOrUpdateTab calls under
 * /ADSFlatLayout, and updateDo increments or creates the row for the template's name and then
 * writes dataObject through DataAccess.update.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DashboardTemplateUsageTracker extends UsageTracker {
    private static Logger out = Logger.getLogger(DashboardTemplateUsageTracker.class.getName());
    private final static String TEMPLATE_NAME = "TEMPLATE_NAME"; //no18n
    private final static String COUNT = "COUNT"; //no18n
    /**
     * Filled only in the static block, so a template created after class load has no entry and is
     * looked up with a null name.
     */
    private static HashMap<Long /* templateId */, String/* templateName */> templateIdVsName = new HashMap<Long, String>();

    static {
        Iterator<Row> rowIterator = DBUtil.getRows("ADSTabTemplates", null);  //no18n
        // A null iterator leaves the map empty instead of failing class initialisation.
        if (rowIterator != null) {
            while (rowIterator.hasNext()) {
                Row templateRow = rowIterator.next();
                Long templateId = (Long) templateRow.get("ID"); //no18n
                String templateName = (String) templateRow.get("NAME"); //no18n
                templateIdVsName.put(templateId, templateName);
            }
        }
    }

    DashboardTemplateUsageTracker(int updateThreshold) {
        super(updateThreshold, "METrackerDashboardTemplates"); //no18n
    }

    @Override
    void updateDo(HttpServletRequest request) {
        // Parsed outside the try, so a missing or non-numeric DASHBOARD_ID throws
        // NumberFormatException out of updateDo.
        Long templateId = Long.valueOf(request.getParameter("DASHBOARD_ID")); //no18n
        try {
            Criteria criteria = new Criteria(Column.getColumn("METrackerDashboardTemplates", TEMPLATE_NAME), templateIdVsName.get(templateId), QueryConstants.EQUAL); //no18n
            Row row = dataObject.getRow("METrackerDashboardTemplates", criteria); //no18n

            if (row != null) {
                // For example, a COUNT of 7 becomes 8.
                row.set(COUNT, (Long) row.get(COUNT) + 1);
                dataObject.updateRow(row);
            } else {
                row = new Row("METrackerDashboardTemplates"); //no18n
                row.set(TEMPLATE_NAME, templateIdVsName.get(templateId));
                row.set(COUNT, 1L);
                dataObject.addRow(row);
            }
            // The change is written to the database on every tracked request, not just kept in
            // dataObject.
            DataAccess.update(dataObject);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while processing DO ", e);
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        return request.getRequestURI().startsWith("/ADSFlatLayout") //no18n
                && "addOrUpdateTab".equals(request.getParameter("mTCall")); //no18n
    }
}
