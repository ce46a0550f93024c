package com.calvodex.log360.client.api;

import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * This is the container class which is used for error handling of the Rest API
 * module. If there are common error handling that the implementing source has
 * to make, then they can be added to this container. <br /> Error Handling for
 * the Product-to-Product web service. Helps to encapsulate all the
 * services and will have a common error response, whatever may be the transport
 * used. (SOAP, REST etc).
 */
public class ADSAPIErrorHandler implements RestAPIErrorHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    private Properties getFormattedStatus(String severity, String statusMsg, String errorCode) {
        Properties props = new Properties();
        try {
            props.put("SEVERITY", severity);
            props.put("STATUS_MESSAGE", statusMsg);
            props.put("ERROR_CODE", errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;

    }

    public static final String NO_PRODUCT_CONFIGURED = "00000001";
    public static final String SERVICE_UNAVILABLE = "00000002";
    public static final String HSKEY_AUTH_FAILED = "00000003";
    public static final String NO_USER_FOUND = "00000004";
    public static final String NO_DOMAIN_ACCESS = "00000005";
    public static final String API_NOT_FOUND = "00000006";
    public static final String INVALID_PARAMS = "00000007";
    public static final String ORG_NOT_FOUND = "00000008";
    public static final String ORG_NOT_INITIALIZED = "00000009";

    public Properties getErrorProperties(String errorCode) {
        return getErrorProperties(errorCode, null);
    }

    @Override
    public Properties getErrorProperties(String errorCode, Properties params) {
        if (errorCode.equals(NO_PRODUCT_CONFIGURED)) {
            return getFormattedStatus("SEVERE", "Product to product connection not configured.", NO_PRODUCT_CONFIGURED);
        } else if (errorCode.equals(SERVICE_UNAVILABLE)) {
            return getFormattedStatus("SEVERE", "Server Temporarily Unavailable.", SERVICE_UNAVILABLE);
        } else if (errorCode.equals(HSKEY_AUTH_FAILED)) {
            return getFormattedStatus("SEVERE", "Product to product authentication failed.", HSKEY_AUTH_FAILED);
        } else if (errorCode.equals(NO_USER_FOUND)) {
            return getFormattedStatus("SEVERE", "User account not found", NO_USER_FOUND);
        } else if (errorCode.equals(NO_DOMAIN_ACCESS)) {
            return getFormattedStatus("SEVERE", "Users have no permission to manage a certain domain.", NO_DOMAIN_ACCESS);
        } else if (errorCode.equals(API_NOT_FOUND)) {
            return getFormattedStatus("SEVERE", "Requested API is not found.", API_NOT_FOUND);
        } else if (errorCode.equals(INVALID_PARAMS)) {
            return getFormattedStatus("SEVERE", "Mandatory attributes needed for user creation are missing.", INVALID_PARAMS);
        } else if (errorCode.equals("00000014")) {
            return getFormattedStatus("SEVERE", "This functionality has been disabled in the demo.", "00000014");
        } else if (errorCode.equals(ORG_NOT_FOUND)) {
            return getFormattedStatus("SEVERE", "ads.error.organization.not.configured", ORG_NOT_FOUND);
        } else if (errorCode.equals(ORG_NOT_INITIALIZED)) {
            return getFormattedStatus("SEVERE", "ads.error.organization.not.initialized", ORG_NOT_INITIALIZED);
        }

        return null;
    }

}
