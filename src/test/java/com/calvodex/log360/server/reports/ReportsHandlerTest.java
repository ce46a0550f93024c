/*
 * Adds a 'Tab check' tab for user 9401 and another for user 1. It then puts a non-admin credential
 * for 9401 on the thread and runs ADSAPIAuthorization.isAuthorized on a built request that saves
 * each tab. The request for the user's own tab passes; the other one throws with ORG_NOT_FOUND as
 * its message. The credential is cleared and the tabs are deleted in finally.
 */
package com.calvodex.log360.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.ads.fw.reports.ReportsHandler;
import com.calvodex.log360.client.api.ADSAPIAuthorization;
import com.calvodex.log360.client.api.ADSAPIErrorHandler;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReportsHandlerTest {

    /** A user who is not an admin may save the settings of his own reports tab, not of another user's. */
    @Test
    void reportsTabIsSavedOnlyByTheUserItBelongsTo() throws Exception {
        Long userId = 9401L;
        // The returned id is the TAB_ID that the request below names.
        Long ownTab = ReportsHandler.addProductTabEntry(userId, "Tab check", 1L, true);
        Long adminsTab = ReportsHandler.addProductTabEntry(1L, "Tab check", 1L, true);
        // Sets the credential on the current thread: user 9401, login "reader", domain "ADS
        // Authentication".
        AuthUtil.setUserCredential(new Credential(userId, null, null, null, null, "reader", "System", null, null, null, null, "ADS Authentication"));
        try {
            assertTrue(new ADSAPIAuthorization().isAuthorized(saveReports(ownTab)));
            // A refusal comes as an exception, not a false result.
            Exception refused = assertThrows(Exception.class, () -> new ADSAPIAuthorization().isAuthorized(saveReports(adminsTab)));
            assertEquals(ADSAPIErrorHandler.ORG_NOT_FOUND, refused.getMessage());
        } finally {
            AuthUtil.setUserCredential(null);
            ADSLayoutAPITest.sql("DELETE FROM ADSReportTabs WHERE TAB_NAME = 'Tab check'");
        }
    }

    /**
     * A dynamic proxy that answers only getRequestURI, and getParameter from the map. Every other
     * method returns null, which would throw for a method with a primitive return type.
     */
    private static HttpServletRequest saveReports(Long tabId) {
        // reportDetails is a JSON array of one object holding TAB_ID, the form saveReportsDetails
        // takes.
        Map<String, String> parameters = Map.of("mTCall", "saveReportsDetails", "reportDetails", new JSONArray().put(new JSONObject().put("TAB_ID", tabId)).toString());
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getRequestURI") ? "/RestAPI/WC/Reports" : method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
    }
}
