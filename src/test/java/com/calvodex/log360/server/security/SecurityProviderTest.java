package com.calvodex.log360.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calvodex.testsupport.TestServer;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The throttles of conf/security.conf, counted per session: 30 requests a minute each. */
class SecurityProviderTest {

    @Test
    void throttlesCountEachSessionOnItsOwn() throws Exception {
        HttpClient first = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The product's dynamic key "requestID" is the session, which the first request opens.
        for (int i = 0; i < 30; i++) {
            assertNotEquals(429, status(first, "/servlet/Log360MigrationServlet"), "request " + i);
        }
        assertEquals(429, status(first, "/servlet/Log360MigrationServlet"));
        // The session cookie (JSESSIONIDLOG360, as SecurityAuthenticationImpl reads it) keys the export throttle.
        for (int i = 0; i < 30; i++) {
            assertNotEquals(429, status(first, "/RestAPI/WC/ExportAPI"), "request " + i);
        }
        assertEquals(429, status(first, "/RestAPI/WC/ExportAPI"));

        HttpClient second = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertNotEquals(429, status(second, "/servlet/Log360MigrationServlet"));
        assertNotEquals(429, status(second, "/RestAPI/WC/ExportAPI"));
    }

    private static int status(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
