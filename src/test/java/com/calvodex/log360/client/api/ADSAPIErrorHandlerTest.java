package com.calvodex.log360.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ADSAPIErrorHandlerTest {

    /**
     * The dispatcher's error handler answers with the product's errors first; codes the product
     * does not know fall to the framework's own, and unknown codes have no properties.
     */
    @Test
    void productErrorsComeFirstThenTheFrameworksOwn() {
        Properties demo = new RestAPIErrorHandlerImpl().getErrorProperties("00000014", null);
        assertEquals("This functionality has been disabled in the demo.", demo.getProperty("STATUS_MESSAGE"));
        Properties framework = new RestAPIErrorHandlerImpl().getErrorProperties("00000010", null);
        assertEquals("You are not authorized to perform this operation.", framework.getProperty("STATUS_MESSAGE"));
        assertNull(new RestAPIErrorHandlerImpl().getErrorProperties("99999999", null));
    }
}
