package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Turns an error code into the error object sent to clients: ERROR_CODE, STATUS_MESSAGE and
 * SEVERITY from the REST error handler; an unknown code gets the unknown-error message.
 */
public class ADSErrorHandler
{
    private ADSErrorHandler()
    {
    }

    public static JSONObject getErrorObject(String errorCode)
    {
        JSONObject error = new JSONObject();
        error.put("ERROR_CODE", errorCode);
        Properties properties = new RestAPIErrorHandlerImpl().getErrorProperties(errorCode);
        if (properties != null) {
            for (String key : properties.stringPropertyNames()) {
                error.put(key, properties.getProperty(key));
            }
        }
        if (!error.has("STATUS_MESSAGE")) {
            error.put("STATUS_MESSAGE", "ads.statuscode.displaytext.unknown_error");
            error.put("SEVERITY", "SEVERE");
        }
        return error;
    }
}
