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
     * The admin's seeded tabs Reports (no reports: dropped), Compliance, Admin and Config (not
     * searched): the global search, from the running server, offers Compliance with its actions
     * and Admin with the products whose devices are allocated.
     */
    @Test
    void searchTreeKeepsComplianceAndAdminTabsOfTheUser() throws Exception {
        String answer = ADSLayoutAPITest.login().send(HttpRequest.newBuilder(URI.create(com.calvodex.testsupport.TestServer.baseUrl()
                + "/RestAPI/WC/GlobalSearch?mTCall=getGlobalSearchData")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
        JSONArray tabs = new JSONArray(answer);

        assertEquals(2, tabs.length(), answer);
        assertEquals("COMPLIANCE", tabs.getJSONObject(0).getString("NAME"));
        assertEquals("ADMIN", tabs.getJSONObject(1).getString("NAME"));
    }
}
