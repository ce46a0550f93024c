/*
 * Relays an incoming REST call to one or all other registered products and writes their replies
 * back as JSON. execute strips the context path and resolves the API from the URI. It copies the
 * request parameters minus identity fields and tags them with this product's sequence number. It
 * then calls getResponseFromDest for one DESTINATION_SEQUENCE_NUMBER, or publishTOAll when
 * PUBLISH_TOALL is TRUE. Once the reply is written, updateSourceProductSeqNumber may restamp a
 * device's source from the reply status. A lazily created singleton holds no per-request state.
 */
package com.calvodex.log360.client.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.domain.HostHandler;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardClientRequestAPI {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    

    /**
     * volatile so that a thread seeing a non-null reference in the double-checked lock below also
     * sees a fully constructed object.
     */
    private static volatile ForwardClientRequestAPI instance = null;

    private ForwardClientRequestAPI() {
    }

    public static ForwardClientRequestAPI getInstance() {
        if (instance == null) {
            synchronized (ForwardClientRequestAPI.class) {
                //Check for null again as multiple threads can reach the above step
                if (instance == null) {
                    instance = new ForwardClientRequestAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Always returns null because the result goes into the response body. Failures are logged and
     * become HTTP 500 only if nothing has been written yet.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response) {

        String destination = request.getParameter("DESTINATION_SEQUENCE_NUMBER");
        String product_action = request.getParameter("PUBLISH_TOALL");
        boolean responseWritten = false;

        try {
            String seq_number = request.getParameter("SEQUENCE_ID");
            LOGGER.info("Request recived from  : " + seq_number);

            String requestURI = request.getRequestURI();
            String contextPath = request.getContextPath();
            // replaceFirst treats contextPath as a regex. With context "/app" and URI
            // "/app/RestAPI/X" the result is "/RestAPI/X".
            requestURI = requestURI.replaceFirst(contextPath, "");
            LOGGER.info("ForwardClientRequest requestURI " + requestURI);
            LOGGER.info("ForwardClientRequest contextPath " + contextPath);
            Properties parameters = getParameters(request);

            // Collapses doubled slashes before the lookup, so "//RestAPI/X" becomes "/RestAPI/X".
            JSONObject apiDetails = RestAPIUtil.getAPIDetails(requestURI.replaceAll("//", "/"), parameters);
            // Added after the lookup, so targets receive this product's sequence number but it
            // plays no part in resolving the API.
            parameters.put("FORWARD_FROM", ProductUniqueSeqGenerator.getCurrentSeqNumber());

            if (apiDetails == null) {
                throw new Exception(ADSAPIErrorHandler.API_NOT_FOUND);
            }

            JSONObject responseResult = new JSONObject();

            // With neither a destination nor the broadcast flag, only a message is written and no
            // source restamp happens.
            if (product_action == null && destination == null) {
                responseResult.put("REQUEST", "Request has invalid destination address");
                LOGGER.info("Invalid Host");
                CommonUtil.setResponseText(response, responseResult.toString());
                LOGGER.info("destination Host  : " + destination);
                return null;
            }

            // The match is case-insensitive, so "true" also broadcasts. Any other value takes the
            // single-destination path.
            if (product_action != null && product_action.equalsIgnoreCase("TRUE")) {
                LOGGER.info("Started publish data to All products");
                responseResult = publishTOAll(seq_number, apiDetails, parameters);
                LOGGER.info("Publish data to All products Completed");
            } else {
                LOGGER.info("Started publish data to selected destination : " + destination);
                LOGGER.info("Parameters  " + parameters);
                responseResult = getResponseFromDest(apiDetails, parameters, destination);
                LOGGER.info("Publish data to selected destination Completed");
            }

            LOGGER.info("ResponseResult  : " + responseResult);
            CommonUtil.setResponseText(response, responseResult.toString());
            // Set before the restamp, so a failure there does not try to set status 500 after the
            // body has been written.
            responseWritten = true;
            updateSourceProductSeqNumber(parameters, responseResult, seq_number, destination);

        } catch (Exception exp) {
            LOGGER.info("Unable to process Client request reason : " + exp.getMessage());
            if (!responseWritten) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }

        return null;
    }

    /**
     * Acts only when CHANGETO_INHERITED is present. On SUCCESS, a TRUE flag passes destination
     * then source and any other value passes source then destination. On FAILED with a non-TRUE
     * flag, the destination-then-source order is used anyway. Broadcast replies are keyed by
     * product id and carry no top-level status, so they are only logged.
     */
    private void updateSourceProductSeqNumber(Properties parameters, JSONObject responseResult, String source, String destination) throws JSONException, DataAccessException {

        String action = parameters.getProperty("CHANGETO_INHERITED");

        if (action != null) {
            boolean flag = action.equalsIgnoreCase("TRUE");
            String domain = parameters.getProperty("DOMAIN_NAME");
            String devicename = parameters.getProperty("HOST_NAME");

            if (responseResult.has("sSTATUS") && responseResult.optString("sSTATUS").equalsIgnoreCase("SUCCESS")) {

                if (flag) {
                    HostHandler.changeDeviceSourceStamp(domain, devicename, destination, source);
                } else {
                    HostHandler.changeDeviceSourceStamp(domain, devicename, source, destination);
                }

            } else if (responseResult.has("eSTATUS") && responseResult.optString("eSTATUS").equalsIgnoreCase("FAILED") && !flag) {
                LOGGER.info("Target device retured error, anyway trying to change source id");
                HostHandler.changeDeviceSourceStamp(domain, devicename, destination, source);
            } else {
                LOGGER.info("Target device retured invalid responce");
            }

        }

    }

    /**
     * Targets every ADSProductDetails row whose SEQUENCE_ID differs from both this product's and
     * the requester's, and whose PRODUCT_ID differs from this product's. The result maps each
     * PRODUCT_ID string to its reply. A failure for one product stores its message and the loop
     * continues.
     */
    private JSONObject publishTOAll(String seq_number, JSONObject apiDetails, Properties parameters) throws JSONException, Exception {
        JSONObject responseResult = new JSONObject();
        Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), ProductUniqueSeqGenerator.getCurrentSeqNumber(), QueryConstants.NOT_EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), seq_number, QueryConstants.NOT_EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL));

        DataObject dobj = CommonUtil.getPersistence().get("ADSProductDetails", crit);

        if (!dobj.isEmpty()) {
            // One RestAPI object serves every target, so each reply is read right after its own
            // execute.
            RestAPI api = new RestAPI();
            Iterator rows = dobj.getRows("ADSProductDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                try {
                    api.execute((Long) row.get("PRODUCT_ID"), apiDetails.optString("API_NAME"), parameters);
                    responseResult.put(row.get("PRODUCT_ID").toString(), api.getResponseJSON());
                } catch (Exception exp) {
                    responseResult.put(row.get("PRODUCT_ID").toString(), "Exception occurred : " + exp.getMessage());
                }
            }
        }
        LOGGER.info("responseResult  : " + responseResult);
        return responseResult;
    }

    /**
     * Finds the product by sequence id and calls the API on the first matching PRODUCT_ID. Returns
     * an empty object when no row matches.
     */
    private JSONObject getResponseFromDest(JSONObject apiDetails, Properties parameters, String dest) throws JSONException, Exception {
        JSONObject responseResult = new JSONObject();

        Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), dest, QueryConstants.EQUAL);

        DataObject dobj = CommonUtil.getPersistence().get("ADSProductDetails", crit);

        if (!dobj.isEmpty()) {
            RestAPI api = new RestAPI();

            api.execute((Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"), apiDetails.optString("API_NAME"), parameters);
            responseResult = api.getResponseJSON();
        } else {
            LOGGER.info("Selected destination not found in Log360  : " + dest);
        }

        LOGGER.info("responseResult  : " + responseResult);
        return responseResult;
    }

    private Properties getParameters(HttpServletRequest request) {
        Properties properties = new Properties();
        Enumeration paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String paramName = (String) paramNames.nextElement();
            // The five excluded names are never forwarded to the target products.
            if (paramName != null && !paramName.equals("domainName") && !paramName.equals("isProductUser") && !paramName.equals("userName") && !paramName.equals("PRODUCT_NAME") && !paramName.equals("HANDSHAKE_KEY")) {
                // Only the first value of a multi-valued parameter is kept.
                properties.put(paramName, request.getParameter(paramName));
            }
        }
        return properties;
    }

}
