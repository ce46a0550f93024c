/*
 * Seeds two report tabs for product 3, one with a null login and one for login 1. One report
 * category holds report 101, which is deselected. The test also sets REPOPULATE_REPORTS to true.
 * Working as admin, it fetches the reports tab to trigger a rebuild, then disables the tab, sets
 * the flag again and fetches once more. Finally it restarts the product server with an empty
 * report list and checks the stored tab with a direct query. Tab rows and the flag are deleted in
 * finally.
 */
package com.calvodex.log360.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.TestDb;

import java.net.http.HttpClient;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Log360ReportsAdapterTest {

    /**
     * EventLog Analyzer asks for its reports tab to be rebuilt: when the admin opens it, the tab is
     * built anew from the product's report list, the report he had deselected (old id 101, now
     * 1001) stays deselected, and the request is cleared. A tab he then switches off stays off
     * through the next rebuild, and is kept when the product gives no report list for one.
     */
    @Test
    void reportsTabIsRebuiltFromTheProductKeepingTheUsersDeselection() throws Exception {
        ProductServer product = StandInProduct.start();
        // The category and report rows use subselects on the tab name, so they link to whatever
        // TAB_ID the insert generated.
        ADSLayoutAPITest.sql("DELETE FROM ADSReportTabs WHERE TAB_NAME = 'EventLog Analyzer'", "DELETE FROM ADSProductParams WHERE PRODUCT_ID = 3 AND PARAM_NAME = 'REPOPULATE_REPORTS'",
                "INSERT INTO ADSReportTabs (TAB_NAME, LOGIN_ID, PRIORITY_ID) VALUES ('EventLog Analyzer', NULL, 3), ('EventLog Analyzer', 1, 3)",
                "INSERT INTO ADSReportCategories (CATEGORY_NAME, TAB_ID) SELECT 'Logons', TAB_ID FROM ADSReportTabs WHERE TAB_NAME = 'EventLog Analyzer' AND LOGIN_ID = 1",
                "INSERT INTO ADSReports (REPORT_ID, REPORT_NAME, CATEGORY_ID, IS_SELECTED, PRODUCT_ID) SELECT 101, 'User Logons', CATEGORY_ID, FALSE, 3 FROM ADSReportCategories WHERE CATEGORY_NAME = 'Logons'",
                "INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES (3, 'REPOPULATE_REPORTS', 'true')");
        try {
            HttpClient admin = ADSLayoutAPITest.login();
            // BODY holds the tabs as a JSON string, which is parsed a second time here.
            JSONArray tabs = new JSONArray(ADSLayoutAPITest.post(admin, "/RestAPI/WC/Reports?mTCall=getReportsDetails",
                    "params=" + new JSONObject().put("productId", 3)).getString("BODY"));

            // Two tab rows were seeded, but a single tab comes back for this call.
            assertEquals(1, tabs.length());
            assertEquals(2, tabs.getJSONObject(0).getJSONArray("CATEGORIES").length());
            JSONArray reports = tabs.getJSONObject(0).getJSONArray("REPORTS");
            assertEquals(3, reports.length());
            for (int i = 0; i < reports.length(); i++) {
                // Compares two booleans: IS_SELECTED must be true exactly when the id is not 1001.
                assertEquals(reports.getJSONObject(i).getLong("REPORT_ID") != 1001, reports.getJSONObject(i).getBoolean("IS_SELECTED"));
            }
            // The rebuild stores the flag as the string "false".
            assertEquals("false", CommonUtil.getProductParamValue(3L, "REPOPULATE_REPORTS"));

            ADSLayoutAPITest.post(admin, "/RestAPI/WC/Reports?mTCall=saveReportsDetails", "reportDetails="
                    + new JSONArray().put(new JSONObject().put("TAB_ID", tabs.getJSONObject(0).getLong("TAB_ID")).put("IS_ENABLED", false)));
            // Setting the flag again forces another rebuild, which shows that the disabled tab
            // survives a rebuild.
            CommonUtil.setProductParamValue("3", "REPOPULATE_REPORTS", "true");
            assertEquals(false, new JSONArray(ADSLayoutAPITest.post(admin, "/RestAPI/WC/Reports?mTCall=getReportsDetails", "params=" + new JSONObject().put("productId", 3))
                    .getString("BODY")).getJSONObject(0).getBoolean("IS_ENABLED"));

            StandInProduct.stop(product);
            // Files.writeString returns the temp file's path, which becomes the reports.json
            // argument; the file holds an empty REPORTS_LIST and an empty id map.
            product = StandInProduct.start("reports.json=" + Files.writeString(Files.createTempFile("reports", ".json"), "{\"REPORTS_LIST\":[],\"OLD_VS_ADS_REPORT_ID\":{}}"));
            CommonUtil.setProductParamValue("3", "REPOPULATE_REPORTS", "true");
            ADSLayoutAPITest.post(admin, "/RestAPI/WC/Reports?mTCall=getReportsDetails", "params=" + new JSONObject().put("productId", 3));
            // The cast to text lets the stored flag be compared as the string "false".
            assertEquals("false", TestDb.value("SELECT IS_ENABLED::text FROM ADSReportTabs WHERE TAB_NAME = ? AND LOGIN_ID = 1", "EventLog Analyzer"),
                    "no report list from the product: the user's tab stays as it was for a later rebuild");
        } finally {
            ADSLayoutAPITest.sql("DELETE FROM ADSReportTabs WHERE TAB_NAME = 'EventLog Analyzer'", "DELETE FROM ADSProductParams WHERE PRODUCT_ID = 3 AND PARAM_NAME = 'REPOPULATE_REPORTS'");
            // product was reassigned at the restart, so this stops whichever server is running
            // last.
            StandInProduct.stop(product);
        }
    }
}
