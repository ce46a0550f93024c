package com.calvodex.ads.fw.onpremise.mssp.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInSettings;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** This server as a client of an MSSP (another product of the suite, played by the stand-in). */
public class MSSPUpdateProductDetailsTest {

    public static final String MSSP = "CalvoDex Log360 MSSP";

    /** The MSSP's call of this server's path: the answer's body. */
    public static String callAsMssp(String path, String form) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form + "&PRODUCT_NAME=" + URLEncoder.encode(MSSP, StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * The MSSP, known to the suite's product list and answering on this host, integrates this
     * server with its MSSP_SUPPORT feature on; the stand-in that plays it, to be stopped.
     */
    public static ProductServer integrateMssp() throws Exception {
        TestServer.baseUrl();
        TestDb.sql("INSERT INTO ADSProducts (PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) SELECT ?, 'Log360 MSSP', 'LOG360MSSP' WHERE NOT EXISTS (SELECT 1 FROM ADSProducts WHERE PRODUCT_NAME = ?)", MSSP, MSSP);
        CommonUtil.storeProductDetails();
        Properties settings = StandInSettings.load("product.name=" + MSSP);
        ProductServer mssp = new ProductServer(settings);
        mssp.start();
        String features = "{\"FEATURES\":[{\"FEATURE_NAME\":\"MSSP_SUPPORT\",\"IS_ENABLED\":true,\"DB_SYNC_MODULE_NAME\":\"\",\"IS_DB_SYNC_ENABLED\":true}]}";
        assertEquals("success", callAsMssp("/servlet/UpdateProductDetails", "INTEGRATED_PRODUCT_NAME=" + URLEncoder.encode(MSSP, StandardCharsets.UTF_8)
                + "&UPDATE_TYPE=save&PROTOCOL=http&HOST=mssp.invalid&HOST_NAMES=" + URLEncoder.encode("[\"127.0.0.1\"]", StandardCharsets.UTF_8)
                + "&PORT=" + settings.getProperty("port") + "&CONTEXT=&SEQUENCE_ID=4242&ADDITIONAL_PARAMS=" + URLEncoder.encode(features, StandardCharsets.UTF_8)));
        return mssp;
    }

    /** Removes the integration as the MSSP does; the stand-in is stopped. */
    public static String removeMssp(ProductServer mssp) throws Exception {
        mssp.stop();
        return callAsMssp("/servlet/UpdateProductDetails", "INTEGRATED_PRODUCT_NAME=" + URLEncoder.encode(MSSP, StandardCharsets.UTF_8) + "&UPDATE_TYPE=remove");
    }

    /**
     * The MSSP is stored at the host this server reaches it on (of HOST_NAMES, not the HOST it
     * sent) with MSSP support on; its removal drops the row and turns the support off.
     */
    @Test
    void msspIntegratesAndRemovesThisServer() throws Exception {
        ProductServer mssp = integrateMssp();
        assertEquals("127.0.0.1", TestDb.value("SELECT d.HOST FROM ADSProductDetails d JOIN ADSProducts p ON p.PRODUCT_ID = d.PRODUCT_ID WHERE p.PRODUCT_NAME = ?", MSSP));
        assertTrue(OnPremMSSPClientUtil.isMSSPIntegrated());

        assertEquals("success", removeMssp(mssp));
        assertNull(TestDb.value("SELECT d.HOST FROM ADSProductDetails d JOIN ADSProducts p ON p.PRODUCT_ID = d.PRODUCT_ID WHERE p.PRODUCT_NAME = ?", MSSP));
        assertFalse(OnPremMSSPClientUtil.isMSSPIntegrated());
    }
}
