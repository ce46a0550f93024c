package com.calvodex.log360.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInSettings;
import com.calvodex.testsupport.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HomeActionAPITest {

    /**
     * A Long, so it matches the PRODUCT_ID type both in the Criteria and in the Row.
     */
    private static final Long ELA = 3L;

    /**
     * Uses a new session-less client for each call and returns the full response, not parsed JSON,
     * so the status code can be checked as well.
     */
    private static HttpResponse<String> post(String url, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * EventLog Analyzer, integrated on this host (the stand-in), asks through the dispatcher for
     * its migration status; the server asks the product and answers with what it said. An unknown
     * action gets the error handler's code; a product that is not integrated is refused.
     */
    @Test
    void integratedProductsCallGetsTheMigrationStatusFromTheProduct() throws Exception {
        String baseUrl = TestServer.baseUrl();
        Properties settings = StandInSettings.load();
        // The same settings supply the port written into the integration row, so the server calls
        // the instance started here.
        ProductServer product = new ProductServer(settings);
        product.start();
        Criteria elaDetails = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), ELA, QueryConstants.EQUAL);
        try {
            // Deleting any existing row first keeps the add below from clashing with a leftover
            // integration for product 3.
            DataAccess.delete(elaDetails);
            WritableDataObject integration = new WritableDataObject();
            Row row = new Row("ADSProductDetails");
            row.set("PRODUCT_ID", ELA);
            row.set("INTEGRATED_PRODUCT_NAME", "CalvoDex Log360");
            row.set("PROTOCOL", "http");
            row.set("HOST", "127.0.0.1");
            // The port setting is text and is parsed with Integer.valueOf, so a missing or
            // non-numeric port fails the test here.
            row.set("PORT", Integer.valueOf(settings.getProperty("port")));
            integration.addRow(row);
            DataAccess.add(integration);

            HttpResponse<String> status = post(baseUrl + "/RestAPI/WC/HomeActionAPI?mTCall=getMigrationStatus", "PRODUCT_NAME=CalvoDex+EventLog+Analyzer");
            assertEquals(200, status.statusCode());
            // completedPercentage 50 is what the product answers. The server passes it through in
            // a 200 response.
            assertEquals(50, new JSONObject(status.body()).getInt("completedPercentage"));

            HttpResponse<String> unknown = post(baseUrl + "/RestAPI/WC/NoSuchAPI", "PRODUCT_NAME=CalvoDex+EventLog+Analyzer");
            // An unknown API name gets 403 with the error handler's ERROR_CODE "00000006", even
            // when the product name is integrated.
            assertEquals(403, unknown.statusCode());
            assertEquals("00000006", new JSONObject(unknown.body()).getString("ERROR_CODE"));

            HttpResponse<String> stranger = post(baseUrl + "/RestAPI/WC/HomeActionAPI?mTCall=getMigrationStatus", "PRODUCT_NAME=CalvoDex+ADAudit+Plus");
            // No integration row exists for this product name, so the same getMigrationStatus call
            // is refused with 401.
            assertEquals(401, stranger.statusCode());
        } finally {
            // Runs before the product stops, so no integration row is left pointing at a port that
            // is no longer served.
            DataAccess.delete(elaDetails);
            product.stop();
        }
    }

    /** An action's view name is forwarded to its page; without a login, an API call is refused. */
    @Test
    void viewIsForwardedToItsPageAndCallsWithoutLoginAreRefused() throws Exception {
        String baseUrl = TestServer.baseUrl();
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/Login.do")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, login.statusCode());
        // The body is passed as the failure message to show which page was served in its place.
        assertTrue(login.body().contains("action=\"/j_security_check\""), login.body());

        HttpResponse<String> refused = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails")).build(), HttpResponse.BodyHandlers.ofString());
        // The same client has not logged in, so the API call is refused.
        assertEquals(401, refused.statusCode());
    }
}
