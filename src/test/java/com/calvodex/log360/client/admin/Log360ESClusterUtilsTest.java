package com.calvodex.log360.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.TestDb;

import java.net.http.HttpClient;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Log360ESClusterUtilsTest {

    /**
     * Counts product 3's component rows; TestDb.value returns the count as text, so "0" means none
     * are left.
     */
    private static final String COMPONENT = "SELECT COUNT(*) FROM ESComponentDetails WHERE PRODUCT_ID = 3";

    /**
     * Deleting first and then inserting keeps exactly one row for product 3 with the given status.
     */
    private static void component(String status) throws Exception {
        TestDb.sql("DELETE FROM ESComponentDetails WHERE PRODUCT_ID = 3");
        TestDb.sql("INSERT INTO ESComponentDetails (PRODUCT_ID, STATUS) VALUES (3, ?)", status);
    }

    /** A product whose node is in the cluster asks to be removed: its component is removed in the background and the admin is told to wait. */
    @Test
    void componentOfARemovedProductIsRemovedInTheBackground() throws Exception {
        ProductServer product = StandInProduct.start("es.supported=true", "server.os=Windows");
        try {
            component("ads.admin.serchenginemgmt.display.active");

            JSONObject removal = ADSLayoutAPITest.post(HttpClient.newHttpClient(), "/RestAPI/WC/RemoveIntegrationAPI", "PRODUCT_NAME=CalvoDex+EventLog+Analyzer");

            assertEquals("ads.admin.integration_settings.message.removing.data.refresh.after.sometime", removal.getString("eSTATUS"));
            // Polls up to 60 times at 500 ms, about 30 seconds, for the background removal; the
            // assertion below fails if the row is still there.
            for (int i = 0; i < 60 && !"0".equals(TestDb.value(COMPONENT)); i++) {
                Thread.sleep(500);
            }
            assertEquals("0", TestDb.value(COMPONENT));
            while (Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(frame -> frame.getClassName().equals(Log360ESClusterUtils.class.getName()) && frame.getMethodName().equals("run"))) {
                Thread.sleep(200);
            }
        } finally {
            StandInProduct.stop(product);
            TestDb.sql("DELETE FROM ESComponentDetails WHERE PRODUCT_ID = 3");
        }
    }

    /** A product that cannot be asked is taken as supported unless its stored status says Linux or distributed. */
    @Test
    void unreachableProductIsJudgedByItsStoredStatus() throws Exception {
        StandInProduct.integrate();
        // Port 1 on localhost gives settings for a product that cannot be asked.
        JSONObject settings = new JSONObject().put("PRODUCT_ID", 3L).put("PROTOCOL", "http").put("HOST", "127.0.0.1").put("PORT", 1).put("CONTEXT", "");
        try {
            component("ads.admin.serchenginemgmt.display.linuxnotsupported");
            // The stored linuxnotsupported status alone makes the answer false.
            assertFalse(Log360ESClusterUtils.isESSupported(settings, false));
            component("ads.admin.serchenginemgmt.display.active");
            // With an active stored status, the same unreachable product counts as supported.
            assertTrue(Log360ESClusterUtils.isESSupported(settings, false));
        } finally {
            ADSLayoutAPITest.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
            TestDb.sql("DELETE FROM ESComponentDetails WHERE PRODUCT_ID = 3");
        }
    }
}
