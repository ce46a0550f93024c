package com.calvodex.ads.fw.common.api;

import java.util.Properties;

/**
 * Turns the error code of a failed REST API call into the properties of its answer: SEVERITY,
 * STATUS_MESSAGE and ERROR_CODE. Returns null for a code it doesn't know.
 */
public interface RestAPIErrorHandler {

    Properties getErrorProperties(String errorCode, Properties params);
}
