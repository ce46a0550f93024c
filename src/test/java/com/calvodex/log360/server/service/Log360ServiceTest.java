package com.calvodex.log360.server.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;

import java.io.File;
import java.lang.reflect.Field;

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
}
