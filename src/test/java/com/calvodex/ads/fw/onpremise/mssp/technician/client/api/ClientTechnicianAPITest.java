package com.calvodex.ads.fw.onpremise.mssp.technician.client.api;

import static com.calvodex.ads.fw.onpremise.mssp.servlet.MSSPUpdateProductDetailsTest.callAsMssp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.onpremise.mssp.servlet.MSSPUpdateProductDetailsTest;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.TestDb;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ClientTechnicianAPITest {

    /**
     * The MSSP creates its technician here (sync: ADD) and deletes it (it is disabled); a second
     * ADD of the same technician fails and the sync answers 7425.
     */
    @Test
    void msspCreatesAndDeletesItsTechnicianHere() throws Exception {
        ProductServer mssp = MSSPUpdateProductDetailsTest.integrateMssp();
        // The nanosecond suffix keeps the name unique across runs, so the first ADD never meets an
        // account left by an earlier run.
        String name = "mssptech" + System.nanoTime();
        // The user list names one account in the ADS Authentication domain, and both the sync call
        // and the delete call use it.
        String user = "userDetails=" + URLEncoder.encode("[{\"domainName\":\"ADS Authentication\",\"userList\":[\"" + name + "\"]}]", StandardCharsets.UTF_8);
        String sync = "/RestAPI/WC/ClientTechnicianAPI?mTCall=syncTechnician";
        try {
            String add = user + "&ACTIONS=" + URLEncoder.encode("[\"ADD\"]", StandardCharsets.UTF_8) + "&SELECTED_ROLES=Operator&PASSWORD=Tech%40123";
            JSONObject added = new JSONObject(callAsMssp(sync, add));
            // The whole reply is passed as the failure message, so a refused ADD shows its reason.
            assertEquals("0", added.getString("STATUS_CODE"), added.toString());
            assertEquals("ACTIVE", TestDb.value("SELECT s.STATUS FROM AaaUserStatus s JOIN AaaLogin l ON l.USER_ID = s.USER_ID WHERE l.NAME = ?", name));
            // The identical form is sent again; 7425 is compared as hex "1D01".
            assertEquals(Long.toHexString(7425).toUpperCase(), new JSONObject(callAsMssp(sync, add)).getString("STATUS_CODE"));

            // The reply is not checked; the effect is read from the database instead.
            callAsMssp("/RestAPI/WC/ClientTechnicianAPI?mTCall=deleteTechnician", user);
            assertEquals("DISABLED", TestDb.value("SELECT s.STATUS FROM AaaUserStatus s JOIN AaaLogin l ON l.USER_ID = s.USER_ID WHERE l.NAME = ?", name));
        } finally {
            MSSPUpdateProductDetailsTest.removeMssp(mssp);
        }
    }
}
