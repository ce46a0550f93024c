package com.calvodex.testsupport;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.ads.fw.integration.IntegrationSettingsAPI;
import com.calvodex.standin.product.ProductServer;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/** EventLog Analyzer (product 3) played by the stand-in of stubs/conf/productserver.properties. */
public final class StandInProduct {

    public static final String SEQUENCE_ID = "9503";

    private StandInProduct() {
    }

    /** The stand-in's settings (its files found from the repository root), with the given name=value pairs changed. */
    public static Properties settings(String... changes) throws Exception {
        return StandInSettings.load(changes);
    }

    /** The integration save of the README (the stand-in as EventLog Analyzer) as a form. */
    public static String saveForm() throws Exception {
        return "UPDATE_TYPE=save&PRODUCT_NAME=CalvoDex+EventLog+Analyzer&PROTOCOL=http&HOST=127.0.0.1&PORT=" + settings().getProperty("port")
                + "&USERNAME=admin&PASSWORD=admin&SEQUENCE_ID=" + SEQUENCE_ID;
    }

    /** The settings the integration action makes of that save request. */
    public static JSONObject integrationSettings() throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : saveForm().split("&")) {
            parameters.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
        return IntegrationSettingsAPI.getInstance().processProductSettingsParams(request);
    }

    /** Stores the product as integrated on this host, at the stand-in's port. */
    public static void integrate() throws Exception {
        TestServer.baseUrl();
        ADSLayoutAPITest.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3",
                "INSERT INTO ADSProductDetails (PRODUCT_ID, SEQUENCE_ID, INTEGRATED_PRODUCT_NAME, PROTOCOL, HOST, PORT, CONTEXT, IS_REMOTELY_HOSTED) VALUES (3, '"
                        + SEQUENCE_ID + "', 'CalvoDex Log360', 'http', '127.0.0.1', " + settings().getProperty("port") + ", '', FALSE)");
    }

    /** The stand-in, started, with the product integrated. */
    public static ProductServer start(String... changes) throws Exception {
        integrate();
        ProductServer product = new ProductServer(settings(changes));
        product.start();
        return product;
    }

    /** Stops the stand-in and forgets the integration. */
    public static void stop(ProductServer product) throws Exception {
        product.stop();
        ADSLayoutAPITest.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
    }
}
