/*
 * Checks that the usage data gathered for integrated products includes report clicks. Product 5 is
 * seeded as activated, with a details row on port 1 of the loopback address and one tracked report
 * whose access count is 4. That report is registered through ReportsHandler, and the finally block
 * removes these rows and the product's reports. Tracker.getInstance() is called before
 * METrackHandler.getIntegratedProductsData() is read.
 */
package com.calvodex.log360.server.metrack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.ads.fw.reports.ReportsHandler;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class METrackHandlerTest {

    /** Product 5 integrated (trackers created as the usage filter creates them) on a closed port, with reports in the reports tab and 4 report views. */
    @Test
    void integratedProductWithReportsCarriesItsReportClicks() throws Exception {
        // Rows for product 5 left by earlier runs are deleted before the inserts, so the inserts
        // cannot clash with them.
        ADSLayoutAPITest.sql("DELETE FROM ADSReportsTracking WHERE PRODUCT_ID = 5", "DELETE FROM ADSReports WHERE PRODUCT_ID = 5", "DELETE FROM ADSProductInfos WHERE PRODUCT_ID = 5",
                "INSERT INTO ADSProductInfos (PRODUCT_ID, IS_ACTIVATED) VALUES (5, TRUE)",
                "INSERT INTO ADSProductDetails (PRODUCT_ID, SEQUENCE_ID, PROTOCOL, HOST, PORT, CONTEXT) VALUES (5, '9505', 'http', '127.0.0.1', 1, '')",
                "INSERT INTO ADSReportsTracking (PRODUCT_ID, REPORT_ID, MENU_ID, ACCESS_COUNT) VALUES (5, 9501, 1, 4)");
        try {
            ReportsHandler.addReportsToDB(new JSONArray().put(new JSONObject().put("REPORT_ID", 9501).put("REPORT_NAME", "Logons").put("PRODUCT_ID", 5)), null);

            Tracker.getInstance();
            Properties product = null;
            // Picks the entry whose INTEGRATED_PRODUCT matches the expected product name. If no
            // entry matches, product stays null and the assertion throws.
            for (Properties entry : METrackHandler.getIntegratedProductsData()) {
                if ("CalvoDex Office365 Manager Plus".equals(entry.get("INTEGRATED_PRODUCT"))) {
                    product = entry;
                }
            }
            // The ACCESS_COUNT of 4 seeded for report 9501 must come back as REPORTS_CLICKS.
            assertEquals(4, product.get("REPORTS_CLICKS"));
        } finally {
            ADSLayoutAPITest.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 5", "DELETE FROM ADSProductInfos WHERE PRODUCT_ID = 5", "DELETE FROM ADSReportsTracking WHERE PRODUCT_ID = 5");
            ReportsHandler.deleteReports(5L);
        }
    }
}
