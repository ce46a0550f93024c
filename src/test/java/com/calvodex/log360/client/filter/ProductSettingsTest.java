/*
 * Sets the browser title of the user with ID 1 directly in the database. It then fetches the apps
 * home page through a logged-in client, with a settings refresh asked for in the query, and checks
 * that the page's title element carries that text. The finally block sets the column back to NULL
 * even when the check fails, so later tests see no personalised title.
 */
package com.calvodex.log360.client.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.testsupport.TestServer;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ProductSettingsTest {

    /** The admin's personalised browser title is what the pages show once his settings are read again. */
    @Test
    void pagesShowTheUsersPersonalisedTitle() throws Exception {
        ADSLayoutAPITest.sql("UPDATE ADSPersonalizeSettings SET BROWSER_TITLE = 'Night Console' WHERE USER_ID = 1");
        try {
            String page = ADSLayoutAPITest.login().send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/AppsHome.do?refreshSettings=true")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();

            assertTrue(page.contains("<title>Night Console</title>"), page);
        } finally {
            ADSLayoutAPITest.sql("UPDATE ADSPersonalizeSettings SET BROWSER_TITLE = NULL WHERE USER_ID = 1");
        }
    }
}
