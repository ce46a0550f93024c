/*
 * Tests the /RestAPI/P2P/DEVICE_MANAGEMENT relay with a running StandInProduct. The same form body
 * is posted twice. Without DESTINATION_SEQUENCE_NUMBER the raw response body must equal the
 * invalid-destination JSON, and the product must record no devices. With the product's SEQUENCE_ID
 * added, the call reaches the product, which stores the device.
 */
package com.calvodex.log360.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForwardClientRequestAPITest {

    /**
     * A product's call to another product's API reaches the relay at the API's own URL: without a
     * destination it gets the one invalid-destination answer; with the sequence number of an
     * integrated product it gets that product's answer.
     */
    @Test
    void productCallIsRelayedToTheProductOfTheDestinationSequence() throws Exception {
        ProductServer product = StandInProduct.start();
        try {
            HttpClient client = HttpClient.newHttpClient();
            // deviceIds carries the URL-encoded JSON array ["PC-R"]; componentId 7 and the device
            // id together form the product's record key "7:PC-R".
            String call = "PRODUCT_NAME=CalvoDex+EventLog+Analyzer&operation=addDevices&componentId=7&categoryName=relay.local&categoryType=DOMAIN&deviceIds=%5B%22PC-R%22%5D";

            // A plain send with no destination, so the body string itself can be compared with the
            // refusal JSON.
            String refused = client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/RestAPI/P2P/DEVICE_MANAGEMENT"))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(call)).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertEquals(new JSONObject().put("REQUEST", "Request has invalid destination address").toString(), refused);
            // An empty devices record proves the refused call never reached the product.
            assertTrue(product.getState().records("devices").isEmpty());

            // Adding StandInProduct.SEQUENCE_ID names the integrated product as the destination;
            // the product's answer comes back under "response".
            JSONObject relayed = ADSLayoutAPITest.post(client, "/RestAPI/P2P/DEVICE_MANAGEMENT", call + "&DESTINATION_SEQUENCE_NUMBER=" + StandInProduct.SEQUENCE_ID);
            assertEquals(1, relayed.getJSONObject("response").getInt("DEVICE_COUNT"));
            assertEquals("relay.local", product.getState().records("devices").getJSONObject("7:PC-R").getString("CATEGORY_NAME"));
        } finally {
            StandInProduct.stop(product);
        }
    }
}
