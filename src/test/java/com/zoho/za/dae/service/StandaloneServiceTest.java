package com.zoho.za.dae.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.testsupport.TestServer;
import com.zoho.za.dae.elastic.LogIndexer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StandaloneServiceTest {

    /** In its own JVM: the service started as its command starts it, then one record indexed; prints the record's index. */
    public static void main(String[] args) throws Exception {
        StandaloneService.main(new String[0]);
        System.out.println("INDEX " + LogIndexer.indexRecord(new JSONObject().put("TIME", System.currentTimeMillis()).put("HOSTNAME", "standalone")).getIndexName());
        System.exit(0);
    }

    /** The standalone service indexes into the indices of this server's product (its unique id), as the server does. */
    @Test
    void recordIndexedByTheStandaloneServiceLandsInTheProductsIndex() throws Exception {
        TestServer.baseUrl();
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + System.getProperty("server.home"),
                "-cp", System.getProperty("java.class.path"), StandaloneServiceTest.class.getName()).redirectErrorStream(true).start();
        String output = new String(service.getInputStream().readAllBytes());

        assertEquals(0, service.waitFor(), output);
        String uid = CommonUtil.getProductParamValue("PRODUCT_UNIQUE_ID");
        assertTrue(output.contains("INDEX dae_log360_" + uid + "_logs_"), uid + "\n" + output);
    }
}
