/*
 * Collects the parts of one client answer and merges them into a single JSON object. The response
 * data, status, key pairs and total count are kept separately until getResponse puts them
 * together. reset sets the status to SUCCESS, so a builder that is never given a status still
 * answers with success. The caller must call resolveStatusMsg once, before getResponse, so that
 * STATUS_MSG carries text rather than a bundle key.
 */
package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON answer of a client request: the data under "response", the status as
 * STATUS_CODE (hexadecimal text) and STATUS_MSG (an i18n key until resolveStatusMsg), the total
 * count for tables and any extra key pairs, all at the top level.
 */
public class ResponseBuilder
{
    private static final Logger LOGGER = Logger.getLogger(ResponseBuilder.class.getName());

    /**
     * Holds either a JSONObject or a JSONArray, or null when no data is set, in which case the
     * "response" key is left out.
     */
    private Object response;
    private JSONObject status;
    private JSONObject keyPairs;
    /**
     * Null means TOTAL_COUNT is not sent.
     */
    private Long totalCount;

    public ResponseBuilder()
    {
        reset();
    }

    public final void reset()
    {
        response = null;
        totalCount = null;
        keyPairs = new JSONObject();
        status = new JSONObject();
        // For SUCCESS (0) this gives STATUS_CODE "0" and STATUS_MSG
        // "ads.statuscode.displaytext.success".
        setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.SUCCESS));
    }

    public void setResponse(JSONObject response)
    {
        this.response = response;
    }

    public void setResponse(JSONArray response)
    {
        this.response = response;
    }

    public void setTotalCount(long totalCount)
    {
        this.totalCount = totalCount;
    }

    public void setStatus(BaseStatusCode statusCode)
    {
        // The code is sent as hexadecimal text, so INVALID_REQUEST (7427) is sent as "1D03".
        status.put("STATUS_CODE", statusCode.getStatusCode());
        status.put("STATUS_MSG", statusCode.getDisplayTextKey());
    }

    public void setStatus(JSONObject statusDetails)
    {
        // Merges the given keys into the status and overwrites any with the same name. Keys that
        // are not given keep their values.
        for (String key : statusDetails.keySet()) {
            status.put(key, statusDetails.get(key));
        }
    }

    public void addKeyPair(String key, Object value)
    {
        keyPairs.put(key, value);
    }

    public void safeAddKeyPair(String key, Object value)
    {
        try {
            addKeyPair(key, value);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to add the key {0} to the response", key);
        }
    }

    public void safeSetCustomStatusMsg(String statusMessage)
    {
        try {
            // resolveStatusMsg later looks this value up as a bundle key.
            status.put("STATUS_MSG", statusMessage);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to set the status message {0}", statusMessage);
        }
    }

    /**
     * Replaces the status message key by its text in the given locale.
     */
    public ResponseBuilder resolveStatusMsg(Locale locale)
    {
        // The key is looked up only when present. A second call would look up the resolved text as
        // if it were a key.
        String key = status.optString("STATUS_MSG", null);
        if (key != null) {
            status.put("STATUS_MSG", I18N.getInstance().getBundle(locale).getString(key));
        }
        return this;
    }

    public JSONObject getResponse()
    {
        // Each call builds a new object and leaves the builder's state unchanged.
        JSONObject result = new JSONObject();
        // Key pairs go in first, so a key pair named like a status key is overwritten by the
        // status.
        for (String key : keyPairs.keySet()) {
            result.put(key, keyPairs.get(key));
        }
        for (String key : status.keySet()) {
            result.put(key, status.get(key));
        }
        if (response != null) {
            result.put("response", response);
        }
        if (totalCount != null) {
            result.put("TOTAL_COUNT", totalCount);
        }
        return result;
    }
}
