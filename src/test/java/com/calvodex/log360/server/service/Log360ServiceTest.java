package com.calvodex.log360.server.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Log360ServiceTest {

    /**
     * A cold start on a database that already holds a distributed EventLog Analyzer (one integrated
     * before the move) takes that integration off and tells the product; the shared cold-start
     * steps write the security-advisory settings.
     */
    @Test
    void coldStartRemovesTheIntegrationOfADistributedEventLogAnalyzer() throws Exception {
        ProductServer product = StandInProduct.start("distributed=true");
        product.getState().records("parents").put("CalvoDex Log360", new JSONObject());
        Field coldStart = PersistenceInitializer.class.getDeclaredField("coldStart");
        coldStart.setAccessible(true);
        File advisorySettings = new File(System.getProperty("server.home"), "conf/secalt.properties");
        boolean hadAdvisorySettings = advisorySettings.exists();
        coldStart.set(null, true);
        try {
            new Log360Service().handleColdStart();

            assertFalse(CommonUtil.isProductIntegrated(3L));
            assertFalse(product.getState().records("parents").has("CalvoDex Log360"));
            assertTrue(advisorySettings.exists());
        } finally {
            coldStart.set(null, false);
            if (!hadAdvisorySettings) {
                advisorySettings.delete();
            }
            StandInProduct.stop(product);
        }
    }

    /** A failed last update whose logs are not yet stored runs the usage upload, which stores its logs and reports the failure. */
    @Test
    void failedLastUpdateHasItsLogsStoredAndReported() throws Exception {
        TestServer.baseUrl();
        new Log360Service().stop(); // ends the usage uploads that the start scheduled, so only this call's upload can store the logs
        long build = 90000 + System.currentTimeMillis() % 10000;
        TestDb.sql("INSERT INTO ADSRUMAudit (PRODUCT_ID, VERSION, BUILD_NO, UPDATED_TIME, STATUS, STATUS_MESSAGE) SELECT PRODUCT_ID, 'q7-ppm', ?, ?, 'FAILED', 'disk full'"
                + " FROM ADSProducts WHERE PRODUCT_NAME = ?", build, System.currentTimeMillis(), CommonUtil.getProductName());
        try {
            new Log360Service().updatePPMFailure();

            File forms = new File(System.getProperty("server.home"), "metrack/forms.json");
            for (int i = 0; i < 600 && !(forms.exists() && Files.readString(forms.toPath()).contains("\"BUILD_NO\": " + build)); i++) {
                Thread.sleep(100);
            }
            assertTrue(BonitasUpload.isLogsUploaded(build));
            assertTrue(Files.readString(forms.toPath()).contains("\"LOGS_URL\": \"file:"), "the failed update carries its logs");
        } finally {
            TestDb.sql("DELETE FROM ADSRUMAudit WHERE VERSION = 'q7-ppm'");
        }
    }
}
