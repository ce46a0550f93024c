package com.calvodex.ads.fw.onpremise.mssp.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.onpremise.mssp.manageclients.integration.OnPremMSSPIntegrationChangeListenerImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.standin.license.LicenseServer;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.Tasks;
import com.calvodex.testsupport.StandInSettings;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;
import com.calvodex.testsupport.WebLogin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * This server as an MSSP (its integration listener the MSSP one, as an MSSP install names it),
 * the stand-in product playing a client: an install of this product on port 8410, with a trial
 * licence. The licence server stand-in refuses.
 */
class MSSPIntegrationSettingsAPITest {

    private static final String LISTENER = "INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL";
    private static String productListener;
    private static ProductServer client;
    private static LicenseServer licenseServer;

    @BeforeAll
    static void startClientAndLicenceServer() throws Exception {
        TestServer.baseUrl();
        productListener = CommonUtil.getProductParamValue(LISTENER);
        CommonUtil.setProductParamValue(LISTENER, OnPremMSSPIntegrationChangeListenerImpl.class.getName());
        Properties settings = StandInSettings.load("product.name=" + CommonUtil.getProductName(), "build.number=" + CommonUtil.getBuildNumber());
        client = new ProductServer(settings);
        client.start();
        licenseServer = new LicenseServer(8411);
        licenseServer.start();
    }

    @AfterAll
    static void stopThem() {
        client.stop();
        licenseServer.stop();
        CommonUtil.setProductParamValue(LISTENER, productListener);
    }

    static JSONObject call(String api, String form) throws Exception {
        return new JSONObject(WebLogin.admin().post("/RestAPI/WC/" + api, form).body());
    }

    static String encoded(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Adds the stand-in as a client of a new name; its product id. */
    static long saveClient() throws Exception {
        JSONObject saved = call("MSSPIntegrationSettingsAPI?mTCall=saveMSSPClient", "UPDATE_TYPE=save&NAME=Client" + System.nanoTime()
                + "&EMAIL=ops%40client.test&PROTOCOL=http&HOST=127.0.0.1&PORT=8410&USERNAME=admin&PASSWORD=admin");
        assertEquals("ads.admin.integration_settings.message.save_success", saved.optString("sSTATUS"), saved.toString());
        return saved.getLong("PRODUCT_ID");
    }

    static JSONObject removeClient(long clientId) throws Exception {
        return call("MSSPIntegrationSettingsAPI?mTCall=removeMSSPClient", "UPDATE_TYPE=remove&HEALTH_CHECK_NEEDED=true&NAME=x&PROTOCOL=http&HOST=127.0.0.1&PORT=8410&PRODUCT_ID=" + clientId);
    }

    /**
     * A saved client is recorded as reachable (STATUS_ID 1), with its component's licence state
     * (trial: 0) and the point its DB sync events are taken from, and listed in the default admin's
     * clients table (access to all clients); sync now pulls from it; an edit
     * renames its product; removal (its sub-licence disabled first: it has none) takes its rows
     * away.
     */
    @Test
    void clientIsAddedSyncedAndRemoved() throws Exception {
        long clientId = saveClient();
        assertEquals("SUCCESS 1", TestDb.value("SELECT STATUS || ' ' || STATUS_ID FROM FwMSSPClients WHERE CLIENT_ID = ?", clientId));
        assertEquals("0", TestDb.value("SELECT LICENSE_STATUS FROM FwMSSPCLIENTCOMPONENTDETAILS WHERE CLIENT_ID = ?", clientId));
        assertEquals("0", TestDb.value("SELECT LAST_EVENT_ID FROM ADSDBSyncSubscription WHERE PRODUCT_ID = ?", clientId));
        String table = WebLogin.admin().post("/servlet/GetTableData", "request=" + encoded("{\"TABLE_NAME\":\"MANAGE_MSSP_CLIENTS\"}")).body();
        assertTrue(table.contains("\"FwMSSPClients_PRODUCT_ID\":\"" + clientId + "\""), table);

        assertEquals("ads.admin.integration_settings.syncnow.sync_success", call("MSSPIntegrationSettingsAPI?mTCall=syncNow", "PRODUCT_ID=" + clientId).optString("sSTATUS"));

        JSONObject renamed = call("MSSPIntegrationSettingsAPI?mTCall=saveMSSPClient", "UPDATE_TYPE=update&PRODUCT_ID=" + clientId + "&NAME=Renamed" + clientId
                + "&PROTOCOL=http&HOST=127.0.0.1&PORT=8410&USERNAME=admin&PASSWORD=admin");
        assertEquals("ads.admin.integration_settings.message.update_success", renamed.optString("sSTATUS"), renamed.toString());
        assertEquals("Renamed" + clientId, TestDb.value("SELECT PRODUCT_NAME FROM ADSProducts WHERE PRODUCT_ID = ?", clientId));

        assertEquals("ads.admin.integration_settings.message.remove_success", removeClient(clientId).optString("sSTATUS"));
        assertNull(TestDb.value("SELECT NAME FROM FwMSSPClients WHERE CLIENT_ID = ?", clientId));
        assertNull(TestDb.value("SELECT PRODUCT_NAME FROM ADSProducts WHERE PRODUCT_ID = ?", clientId));
    }

    /**
     * Sub-licence jobs of a client: a requested count beyond what the (absent) licence holds is
     * refused (70005) before the licence server is asked; re-applying finds no sub-licence to
     * download (70008) and marks the components failed (2); the scheduled status refresh reads
     * the client's licence again (trial, 0).
     */
    @Test
    void subLicenceJobsStopAtTheLicenceCheck() throws Exception {
        long clientId = saveClient();
        TestDb.sql("INSERT INTO FwMSSPLicenseGroupDetails (GROUP_ID, PRODUCT_ID, LICENSE_TYPE, CATEGORY) VALUES (?, 1, 'Subscription', 'Standard')", (int) clientId);
        TestDb.sql("INSERT INTO FwMSSPLicenseComponents (PROPERTY_ID, GROUP_ID, COMPONENT_NAME, PROPERTY_NAME, DISPLAY_NAME, INPUT_TYPE, SHOW_IN_UI) VALUES (?, ?, 'CalvoDex Log360', 'NumberOfDevices', 'Devices', 'NUMBER', TRUE)", (int) clientId, (int) clientId);
        try {
            String request = "request=" + encoded("{\"clientID\":" + clientId + ",\"licenseType\":1,\"propertyDetails\":{\"CalvoDex_Log360+NumberOfDevices\":5}}");
            JSONObject refused = call("ClientLicenseAPI?mTCall=generateAndApplyClientLicense", request);
            assertEquals(Long.toHexString(70005).toUpperCase(), refused.getString("STATUS_CODE"));
            assertEquals(5, refused.getJSONArray("response").getJSONObject(0).getInt("MISSING_COMPONENT"));

            assertEquals(Long.toHexString(70008).toUpperCase(), call("ClientLicenseAPI?mTCall=applyClientLicense", "request=" + encoded("{\"clientID\":" + clientId + "}")).getString("STATUS_CODE"));
            assertEquals("2", TestDb.value("SELECT LICENSE_STATUS FROM FwMSSPCLIENTCOMPONENTDETAILS WHERE CLIENT_ID = ?", clientId));
            assertTrue(Tasks.runNow("ClientLicenseStatusUpdater"));
            assertEquals("0", TestDb.value("SELECT LICENSE_STATUS FROM FwMSSPCLIENTCOMPONENTDETAILS WHERE CLIENT_ID = ?", clientId));
        } finally {
            TestDb.sql("DELETE FROM FwMSSPLicenseComponents WHERE PROPERTY_ID = ?", (int) clientId);
            TestDb.sql("DELETE FROM FwMSSPLicenseGroupDetails WHERE GROUP_ID = ?", (int) clientId);
            removeClient(clientId);
        }
    }

    /**
     * Two technicians added on the MSSP in one request are created here and in the client they
     * are delegated to (each one's sync recorded for the client's component), and may monitor it
     * at once; adding them again is refused (2002).
     */
    @Test
    void technicianIsCreatedHereAndInTheClient() throws Exception {
        long clientId = saveClient();
        String name = "tech" + System.nanoTime();
        String technician = "userDetails=" + encoded("[{\"domainName\":\"ADS Authentication\",\"userList\":[\"" + name + "\",\"" + name + "b\"]}]")
                + "&SELECTED_ROLES=Operator&PASSWORD=Tech%40123&EMAIL_ID=tech%40client.test";
        try {
            JSONObject added = call("OnPremMSSPTechnicianAPI?mTCall=addTechnician", technician + "&clientDelegations="
                    + encoded("[{\"CLIENT_ID\":" + clientId + ",\"OPERATION\":\"ADD\"}]"));
            assertEquals("0", added.getString("STATUS_CODE"), added.toString());
            assertTrue(client.getState().records("technicians").has(name + "@ads authentication"));
            assertEquals("2", TestDb.value("SELECT COUNT(*) FROM FwMSSPClientComponentTechnicianDetails t JOIN FwMSSPCLIENTCOMPONENTDETAILS c"
                    + " ON c.COMPONENT_ID = t.COMPONENT_ID JOIN AaaLogin l ON l.USER_ID = t.USER_ID WHERE c.CLIENT_ID = ? AND t.STATUS = 0 AND l.NAME LIKE ?", clientId, name + "%"));
            String table = WebLogin.as(name, "Tech%40123").post("/servlet/GetTableData", "request=" + encoded("{\"TABLE_NAME\":\"MANAGE_MSSP_CLIENTS\"}")).body();
            assertTrue(table.contains("\"MONITOR_ENABLED\":true"), table);

            assertEquals(Long.toHexString(2002).toUpperCase(), call("OnPremMSSPTechnicianAPI?mTCall=addTechnician", technician).getString("STATUS_CODE"));
        } finally {
            removeClient(clientId);
        }
    }
}
