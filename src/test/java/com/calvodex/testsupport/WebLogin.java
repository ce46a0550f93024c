package com.calvodex.testsupport;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * A browser of the running server (TestServer): it keeps its cookies and does not follow
 * redirects, so a test sees where the server sends it.
 */
public final class WebLogin {

    private static WebLogin admin;
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * The default admin's browser, logged in once for the tests of a run (the request-security
     * layer lets a client address post only so many logins a minute).
     */
    public static synchronized WebLogin admin() throws Exception {
        if (admin == null) {
            admin = as("admin", "admin");
        }
        return admin;
    }

    /** A browser logged in through the login form; the login must succeed. */
    public static WebLogin as(String userName, String password) throws Exception {
        WebLogin browser = new WebLogin();
        HttpResponse<String> login = browser.post("/j_security_check", "j_username=" + userName + "&j_password=" + password);
        if (login.statusCode() != 302) {
            throw new AssertionError("Login of " + userName + " refused: " + login.statusCode() + " " + login.body());
        }
        return browser;
    }

    public HttpClient client() {
        return client;
    }

    public CookieManager cookies() {
        return (CookieManager) client.cookieHandler().get();
    }

    public HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A form post (application/x-www-form-urlencoded). */
    public HttpResponse<String> post(String path, String form) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Where a redirect answer sends the browser, or "" for another answer. */
    public static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }
}
