package com.calvodex.log360.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.testsupport.WebLogin;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ADSAPIErrorHandlerTest {

    /**
     * The dispatcher answers a call of an unknown API with the product's error; codes the product
     * does not know fall to the framework's own, and unknown codes have no properties.
     */
    @Test
    void productErrorsComeFirstThenTheFrameworksOwn() throws Exception {
        JSONObject notFound = new JSONObject(WebLogin.as("admin", "admin").get("/RestAPI/WC/NoSuchAPI").body());
        assertEquals("Requested API is not found.", notFound.getString("STATUS_MESSAGE"));
        assertEquals("00000006", notFound.getString("ERROR_CODE"));

        Properties demo = new RestAPIErrorHandlerImpl().getErrorProperties("00000014", null);
        assertEquals("This functionality has been disabled in the demo.", demo.getProperty("STATUS_MESSAGE"));
        Properties framework = new RestAPIErrorHandlerImpl().getErrorProperties("00000010", null);
        assertEquals("You are not authorized to perform this operation.", framework.getProperty("STATUS_MESSAGE"));
        assertNull(new RestAPIErrorHandlerImpl().getErrorProperties("99999999", null));
    }
}
