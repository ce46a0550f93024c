/*
 * Sends one request to /Home.do with an NTLM Authorization header and no session, and expects a
 * 302 to the login page. It uses a plain HttpClient, which does not follow redirects by default.
 */
package com.calvodex.log360.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.testsupport.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class Log360NTLMSSOAuthenticatorTest {

    /** Without a Windows domain's NTLM provider, a browser's NTLM negotiation ends at the login page. */
    @Test
    void ntlmNegotiationWithoutProviderLeadsToTheLoginPage() throws Exception {
        // A new client has no cookie handler, so no earlier session can carry this request
        // through. The header value is sent exactly as written.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/Home.do"))
                .header("Authorization", "NTLM TlRMTVNTUAABAAAAB4IIogAAAAAAAAAAAAAAAAAAAAAKAF1YAAAADw==").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, page.statusCode());
        assertTrue(page.headers().firstValue("Location").orElse("").endsWith("/Login.do"));
    }
}
