package com.calvodex.log360.server.globalsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class GlobalSearchHandlerTest {

    /**
     * The admin's tabs Home, Reports (no reports: dropped), Compliance and Admin: the global
     * search, from the running server, offers Compliance with its actions and Admin with the
     * products whose devices are allocated.
     */
    @Test
    void searchTreeKeepsComplianceAndAdminTabsOfTheUser() throws Exception {
        ADSLayoutAPITest.sql("DELETE FROM ADSAAATabs WHERE TAB_ID BETWEEN 9201 AND 9204",
                "INSERT INTO ADSAAATabs (TAB_ID, TAB_NAME, TAB_DISPLAY_NAME, TAB_URL, TAB_ORDER) VALUES (9201, 'Home', 'Home', '/home', 1), "
                        + "(9202, 'Reports', 'Reports', '/reports', 2), (9203, 'Compliance', 'Compliance', '/compliance', 3), (9204, 'Admin', 'Admin', '/admin', 4)",
                "INSERT INTO ADSAAATabsVsRole (TAB_ID, ROLE_ID) SELECT TAB_ID, 1 FROM ADSAAATabs WHERE TAB_ID BETWEEN 9201 AND 9204");
        try {
            String answer = ADSLayoutAPITest.login().send(HttpRequest.newBuilder(URI.create(com.calvodex.testsupport.TestServer.baseUrl()
                    + "/RestAPI/WC/GlobalSearch?mTCall=getGlobalSearchData")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
            JSONArray tabs = new JSONArray(answer);

            assertEquals(2, tabs.length(), answer);
            assertEquals("COMPLIANCE", tabs.getJSONObject(0).getString("NAME"));
            assertEquals("ADMIN", tabs.getJSONObject(1).getString("NAME"));
        } finally {
            ADSLayoutAPITest.sql("DELETE FROM ADSAAATabs WHERE TAB_ID BETWEEN 9201 AND 9204");
        }
    }
}
