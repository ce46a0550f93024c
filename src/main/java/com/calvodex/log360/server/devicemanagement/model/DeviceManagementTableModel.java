/*
 * Serves paged table data for the device management screens, and only to the default admin.
 * execute picks the data source from TABLE_NAME and reads productId from
 * CUSTOM_STRUCTURE.REQUEST_PARAMS, plus optional paging, search and filter fields from the
 * request. It copies the resulting rows and total count into the ResponseBuilder. Results without
 * rows go back as an ERROR status object; thrown exceptions become an INVALID_REQUEST status,
 * except the unauthorized case, which is rethrown to the caller.
 */
package com.calvodex.log360.server.devicemanagement.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.log360.server.devicemanagement.autoallocation.AutoAllocationUtil;
import com.calvodex.log360.server.domain.HostHandler;
import com.calvodex.log360.server.util.Log360Util;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Device Management Table Model
 */

public class DeviceManagementTableModel extends ClientTableModel
{

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try
        {
            // Non-admins get a cleared response and an Exception built with the UNAUTHORIZED
            // status as its cause; since Exception(Throwable) uses the cause's toString as its
            // message, the catch block can recognise it by that text and rethrow the status
            // itself.
            if (!UserHandler.isDefaultAdmin())
            {
                responseBuilder.reset();
                throw new Exception(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNAUTHORIZED));
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle(requestHandler.getLocale());

            String tableName = requestJSON.optString("TABLE_NAME");
            // CUSTOM_STRUCTURE, REQUEST_PARAMS and productId are required: if any is missing the
            // JSON getter throws and the request ends with INVALID_REQUEST.
            JSONObject reqParams = requestJSON.getJSONObject("CUSTOM_STRUCTURE").getJSONObject("REQUEST_PARAMS");
            Long productId = reqParams.getLong("productId");
            // Paging fields are passed on as null when absent rather than given defaults here.
            Integer startIdx =  requestJSON.has("STARTFROM") ? requestJSON.getInt("STARTFROM"):null;
            Integer limit = requestJSON.has("LIMIT") ? requestJSON.getInt("LIMIT"):null;
            String searchText = requestJSON.optString("SEARCH_VALUE");
            JSONObject filterQuery = requestJSON.optJSONObject("FILTER_QUERY");

            // Names are matched in order. The policy, allocation and duplicate tables need the
            // exact name in any letter case, while the two add-device tables match any name
            // starting with their prefix, case-sensitively. A name matching none leaves the
            // response untouched.
            if (tableName.equalsIgnoreCase("AUTO_ALLOC_POLICIES_TABLE"))
            {
                JSONObject result = AutoAllocationUtil.getPolicies(productId, startIdx, limit, searchText);
                responseBuilder.setResponse(result.getJSONArray("POLICY_LIST"));
                responseBuilder.setTotalCount(result.getLong("TOTAL_COUNT"));
            }

            else if (tableName.equalsIgnoreCase("DEVICE_ALLOCATION_MANAGEMENT_TABLE"))
            {
                JSONObject result = HostHandler.getDevices(productId, requestJSON, requestHandler.getLocale());
                if (result.has("tableData"))
                {
                    responseBuilder.setResponse(result.getJSONArray("tableData"));
                }
                else
                {
                    // Without tableData the whole result goes back under ERROR, and the total
                    // count still falls back to 0 through optLong.
                    responseBuilder.setStatus(new JSONObject().put("ERROR", result));
                }
                responseBuilder.setTotalCount(result.optLong("totalCount"));
            }

            else if (tableName.startsWith("ADD_DOMAIN_DEVICE_TABLE"))
            {
                JSONObject result = HostHandler.getUnallocatedDomainDevices(productId, reqParams.optString("categoryName", null), startIdx, limit, searchText, filterQuery, rb);
                if (result.has("ERROR"))
                {
                    responseBuilder.setStatus(new JSONObject().put("ERROR", result));
                }
                else
                {
                    responseBuilder.setResponse(result.getJSONArray("tableData"));
                    responseBuilder.setTotalCount(result.optLong("totalCount"));
                }
            }

            else if (tableName.startsWith("ADD_WKG_DEVICE_TABLE"))
            {
                // Unlike the domain branch there is no ERROR check here; a result without
                // tableData throws and becomes INVALID_REQUEST.
                JSONObject result = HostHandler.getUnallocatedWorkgroupDevices(productId, reqParams.optString("categoryName", null), startIdx, limit, searchText, filterQuery, rb);
                responseBuilder.setResponse(result.getJSONArray("tableData"));
                responseBuilder.setTotalCount(result.optLong("totalCount"));
            }

            else if (tableName.equalsIgnoreCase("DUPLICATE_DEVICE_TABLE"))
            {
                // The user's date-time format is added to reqParams, which changes the request
                // JSON itself, so the remote operation receives it inside the params string.
                reqParams.put("DATE_FORMAT", PersonalizeHandler.getDateTimeFormat(requestHandler.getRequest()));

                Properties prop = new Properties();
                prop.setProperty("operation", "getDuplicateDevices");
                prop.setProperty("params", reqParams.toString());

                JSONObject devices = Log360Util.formatStatusResponse(productId, Log360Util.executeRestAPI(productId, "DEVICE_MANAGEMENT", prop));
                // The formatted response may wrap its payload in STATUS; unwrapping lets the
                // tableData check below handle both shapes.
                devices = devices.has("STATUS") ? devices.getJSONObject("STATUS") : devices;

                if (devices.has("tableData"))
                {
                    responseBuilder.setResponse(devices.getJSONArray("tableData"));
                }
                else
                {
                    responseBuilder.setStatus(new JSONObject().put("ERROR", devices));
                }
                responseBuilder.setTotalCount(devices.optLong("totalCount"));
            }

        }
        catch (Exception ex)
        {
			logger.log(Level.SEVERE, "Exception in DeviceManagementTableModel", ex);
            if (ex.toString().contains(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNAUTHORIZED).toString()))
            {
                throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNAUTHORIZED);
            }
            // Any other failure, including JSON errors from missing fields, reaches the client as
            // an INVALID_REQUEST status instead of an exception.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.INVALID_REQUEST));
        }
    }
}
