package com.calvodex.ads.fw.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.TestServer;
import com.calvodex.testsupport.WebLogin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class ADSLayoutAPITest {

    /**
     * Statements run in order on one statement object, and an exception from any one stops those
     * after it.
     */
    public static void sql(String... statements) throws Exception {
        PersistenceInitializer.isColdStart();
        try (Connection connection = PersistenceInitializer.openConnection(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /** The default admin's browser, logged in once for the run (WebLogin.admin()). */
    public static HttpClient login() throws Exception {
        return WebLogin.admin().client();
    }

    /**
     * The response status is not checked. A body starting with "{" is parsed as JSON, and anything
     * else is wrapped as {"BODY": text}, so callers always get a JSONObject.
     */
    public static JSONObject post(HttpClient client, String path, String form) throws Exception {
        HttpResponse<String> answer = client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        return answer.body().startsWith("{") ? new JSONObject(answer.body()) : new JSONObject().put("BODY", answer.body());
    }

    /**
     * The whole JSON goes into one form field, so {"tabId":1} becomes
     * params=%7B%22tabId%22%3A1%7D.
     */
    static String params(JSONObject params) {
        return "params=" + URLEncoder.encode(params.toString(), StandardCharsets.UTF_8);
    }

    /**
     * The seeded dashboard tab (1) holds a quick-links container (ADSQuickLinksDataProvider) and
     * EventLog Analyzer's device widget (the stand-in): the containers load, the quick links come
     * from their provider and lead into the integrated product, the product's widget gets its
     * icon classes from Log360DashboardAdapter, and a widget for a domain the product does not
     * know shows Log360DashboardErrorHandler's component with the domain in its sub-message.
     */
    @Test
    void dashboardLoadsContainersAndWidgetsThroughTheProductsAdapter() throws Exception {
        HttpClient client = login();
        Properties settings = StandInProduct.settings();
        ProductServer product = new ProductServer(settings);
        product.start();
        // Deleting first lets the insert succeed whether or not a row for product 3 already
        // exists.
        sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3",
                "INSERT INTO ADSProductDetails (PRODUCT_ID, PROTOCOL, HOST, PORT, CONTEXT) VALUES (3, 'http', '127.0.0.1', " + settings.getProperty("port") + ", '')");
        try {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + settings.getProperty("port") + "/RestAPI/P2P/DEVICE_MANAGEMENT"))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
                            "operation=addDevices&componentId=1&categoryName=test.local&categoryType=DOMAIN&deviceIds=" + URLEncoder.encode("[\"PC-1\"]", StandardCharsets.UTF_8))).build(),
                    HttpResponse.BodyHandlers.discarding());
            JSONObject containers = post(client, "/RestAPI/WC/ADSLayout?mTCall=loadContainers", params(new JSONObject().put("tabId", 1)));
            // Quick Links is the first product entry's first container, and Devices is the
            // second's.
            assertEquals("Quick Links", containers.getJSONArray("PRODUCTS").getJSONObject(0).getJSONArray("DATA").getJSONArray(0).getJSONObject(0).getString("CONTAINER_NAME"));
            assertEquals("Devices", containers.getJSONArray("PRODUCTS").getJSONObject(1).getJSONArray("DATA").getJSONArray(0).getJSONObject(0).getString("CONTAINER_NAME"));

            JSONObject quickLinks = post(client, "/RestAPI/WC/ADSLayout?mTCall=getWidgetData", params(new JSONObject().put("CONTAINER_ID", 1)));
            assertEquals("http://127.0.0.1:" + settings.getProperty("port") + "/index2.do?url=emberapp#/reports", quickLinks.getJSONArray("1").getJSONObject(0).getString("URL"));

            JSONObject devices = post(client, "/RestAPI/WC/ADSLayout?mTCall=getWidgetData", params(new JSONObject().put("CONTAINER_ID", 2).put("domainName", "test.local")));
            // The icon class sits in the third cell of the first row.
            assertEquals("fw-s2-inline-icon fw-icn-join", devices.getJSONArray("ROWS").getJSONArray(0).getJSONObject(2).getString("CLASS"));

            JSONObject error = post(client, "/RestAPI/WC/ADSLayout?mTCall=getWidgetData", params(new JSONObject().put("CONTAINER_ID", 2).put("domainName", "nowhere.local")));
            assertEquals("The domain nowhere.local is not configured in EventLog Analyzer.", error.getJSONObject("ERROR_COMPONENT").getString("SUB_MESSAGE"));
        } finally {
            // This runs even when an assertion fails, so the row and the server do not outlast the
            // test.
            sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
            product.stop();
        }
    }
}
