/*
 * Asks the running server's migration API for the Dashboard, ComplianceConfiguration and
 * ProductNotification modules and checks what each one carries. A predefined compliance layout
 * 9902, with one tab and one criteria row, is seeded so the export has something to include. The
 * clean statement deletes layout 9902 before seeding and again in the finally block.
 */
package com.calvodex.log360.server.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DashboardMigrationHandlerTest {

    /** The migration export, from the running server, carries the admin's dashboard tabs (the seeded one), the predefined compliance criteria and the notification settings. */
    @Test
    void dashboardComplianceAndNotificationSettingsAreExported() throws Exception {
        String[] clean = {"DELETE FROM ADSLayout WHERE LAYOUT_ID = 9902"};
        ADSLayoutAPITest.sql(clean);
        ADSLayoutAPITest.sql("INSERT INTO ADSLayout (LAYOUT_ID, LAYOUT_NAME, USER_ID) VALUES (9902, 'PCI DSS', NULL)",
                "INSERT INTO ADSLayoutTabs (TAB_ID, LAYOUT_ID, TAB_NAME) VALUES (9902, 9902, 'Requirement 10')",
                "INSERT INTO CompliancePolicy (LAYOUT_ID, IS_PREDEFINED) VALUES (9902, TRUE)",
                "INSERT INTO ComplianceCategoryCriteria (TAB_ID, LAYOUT_ID, REPORT_CRITERIA) VALUES (9902, 9902, '{\"CRITERIA_NAME\":\"Logons\"}')");
        try {
            // The module names travel as a JSON array in the single URL-encoded form field
            // requiredModulesList.
            JSONArray modules = new JSONArray().put("Dashboard").put("ComplianceConfiguration").put("ProductNotification");
            JSONObject data = ADSLayoutAPITest.post(ADSLayoutAPITest.login(), "/RestAPI/WC/Log360MigrationApi?mTCall=getMigrationData",
                    "requiredModulesList=" + URLEncoder.encode(modules.toString(), StandardCharsets.UTF_8)).getJSONObject("migrationData");

            // The first dashboard entry belongs to the admin login, and its DOMAINNAME and its
            // first tab name, Overview, come from the seed data.
            JSONObject admin = data.getJSONObject("Dashboard").getJSONArray("DATA").getJSONObject(0);
            assertEquals("PRODUCT_AUTHENTICATION", admin.getJSONObject("AaaLogin").getString("DOMAINNAME"));
            assertEquals("Overview", admin.getJSONArray("CONNECTED_TABLE").getJSONObject(0).getJSONObject("ADSLayoutTabs").getString("TAB_NAME"));
            // REPORT_CRITERIA is stored as JSON text and comes back here as an object, so its
            // CRITERIA_NAME can be read directly.
            JSONObject compliance = data.getJSONObject("ComplianceConfiguration").getJSONArray("DATA").getJSONObject(0);
            assertEquals("PCI DSS", compliance.getString("LAYOUT_NAME"));
            assertEquals("Logons", compliance.getJSONObject("REPORT_CRITERIA").getString("CRITERIA_NAME"));
            // For notifications, only the presence of the disk space alert setting is checked.
            assertTrue(data.getJSONObject("ProductNotification").getJSONObject("DATA").has("DISK_SPACE_ALERT"));
        } finally {
            ADSLayoutAPITest.sql(clean);
        }
    }
}
