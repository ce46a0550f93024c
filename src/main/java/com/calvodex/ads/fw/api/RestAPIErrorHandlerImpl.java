/*
 * Turns an error code into the properties shown for it: SEVERITY, STATUS_MESSAGE and ERROR_CODE.
 * The product's configured handler is asked first. Only when that handler yields null, or is not
 * configured, does the framework's ERRORS table of the REST API settings fill them in.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The framework's error handler: the product's handler (ERROR_HANDLER_CLASS of conf/RestAPI.json)
 * answers first; the framework's own codes (ERRORS of the same file) answer the rest.
 */
public class RestAPIErrorHandlerImpl implements RestAPIErrorHandler {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    public Properties getErrorProperties(String errorCode) {
        return getErrorProperties(errorCode, null);
    }

    @Override
    public Properties getErrorProperties(String errorCode, Properties params) {
        // A null code has no properties, and neither handler is asked.
        if (errorCode == null) {
            return null;
        }
        Properties errorProps = null;
        try {
            RestAPIErrorHandler productHandler = (RestAPIErrorHandler) RestAPIUtil.getConfiguredInstance("ERROR_HANDLER_CLASS");
            if (productHandler != null) {
                errorProps = productHandler.getErrorProperties(errorCode, params);
            }
        } catch (Exception e) {
            // A failing product handler is logged and treated like one that returned null, so the
            // framework's table still answers.
            LOGGER.log(Level.SEVERE, "The product's REST API error handler failed", e);
        }
        JSONObject frameworkErrors = RestAPIUtil.getRestAPIConf().optJSONObject("ERRORS");
        // A code listed in ERRORS becomes SEVERITY SEVERE, the listed text as STATUS_MESSAGE, and
        // the code itself. A code in neither place stays null.
        if (errorProps == null && frameworkErrors != null && frameworkErrors.has(errorCode)) {
            errorProps = new Properties();
            errorProps.put("SEVERITY", "SEVERE");
            errorProps.put("STATUS_MESSAGE", frameworkErrors.getString(errorCode));
            errorProps.put("ERROR_CODE", errorCode);
        }
        return errorProps;
    }
}
