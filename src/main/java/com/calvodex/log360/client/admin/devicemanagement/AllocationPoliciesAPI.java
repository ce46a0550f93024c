/*
 * Handlers behind the device allocation policy screens. Each reads a JSON string from the "params"
 * request parameter, passes its ids and flags to AutoAllocationUtil or DeviceManagementUtil, and
 * writes a JSON reply itself before returning null. The three policy handlers build the reply with
 * ResponseBuilder and report exceptions as a status code. The two sync-settings handlers build a
 * plain JSONObject and send it through CommonUtil.setResponseJSON. A single shared instance comes
 * from getInstance.
 */
package com.calvodex.log360.client.admin.devicemanagement;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.devicemanagement.autoallocation.AutoAllocationUtil;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AllocationPoliciesAPI
{
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object and never a half-built one.
     */
    private static volatile AllocationPoliciesAPI instance = null;

    /**
     * Private so the only way to get an instance is getInstance.
     */
    private AllocationPoliciesAPI()
    {
    }

    public static AllocationPoliciesAPI getInstance()
    {
        // The first check skips the lock once the instance exists, and the second check inside the
        // lock stops two threads that both saw null from each creating one.
        if (instance == null)
        {
            synchronized (AllocationPoliciesAPI.class)
            {
                if (instance == null)
                {
                    instance = new AllocationPoliciesAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Needs productId, policyId and componentId in params; replies with the policy data under
     * "policyData" and the component's name under "COMPONENT_NAME".
     */
    public String getPolicyDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler req = new ClientRequestHandler(request, response);
        req.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            String params = request.getParameter("params");
            // A missing or malformed params value, or any missing key read with getLong, throws
            // and is reported through the catch below.
            JSONObject reqJson = new JSONObject(params);
            responseBuilder.addKeyPair("policyData", AutoAllocationUtil.getPolicyDetails(reqJson.getLong("productId"), reqJson.getLong("policyId"),reqJson.getLong("componentId")));
            responseBuilder.addKeyPair("COMPONENT_NAME", DeviceManagementUtil.getComponentName(reqJson.getLong("componentId")));
        }
        catch (Exception ex)
        {
            // Every failure here, parsing included, is reported as INVALID_REQUEST rather than
            // FAILED.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.INVALID_REQUEST));
            ex.printStackTrace();
        }
        // The reply is written on both the success and the failure path; null is returned because
        // nothing is left for the caller to render.
        req.writeResponse(responseBuilder.getResponse());
        return null;
    }

    public String updatePolicy(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler req = new ClientRequestHandler(request, response);
        req.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            String params = request.getParameter("params");
            JSONObject reqJson = new JSONObject(params);
            // A null result from updatePolicy means the update did not take effect, and a non-null
            // one is the id the client should use from now on.
            Long policyId = AutoAllocationUtil.updatePolicy(reqJson.getLong("policyId"), reqJson.getLong("deviceCountLimit"),
                    5L, reqJson.getJSONObject("selectedObjects"), reqJson.getLong("componentId"), reqJson.getBoolean("is_mapping_enabled"), reqJson.getBoolean("IS_DEVICE_COUNT_ENABLED"),reqJson.getJSONObject("IS_EXCLUDE_CHILD"));
            // For example, a returned id of 42 gives newPolicyId 42 with "success", while null
            // echoes the requested policyId with "danger" and the error message key.
            responseBuilder.addKeyPair("newPolicyId", policyId != null ? policyId : reqJson.getLong("policyId"));
            responseBuilder.addKeyPair("STATUS_CLASS", policyId != null ? "success" : "danger");
            responseBuilder.addKeyPair("STATUS_MSG", policyId != null ? "ads.admin.device_allocation.policy.update.success_msg" : "ads.admin.device_allocation.policy.update.error_msg");
        }
        catch (Exception ex)
        {
            // Exceptions are reported as FAILED status only, without the newPolicyId or
            // STATUS_CLASS keys the client reads on the normal path.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED));
            ex.printStackTrace();
        }
        req.writeResponse(responseBuilder.getResponse());
        return null;
    }

    public String resetPolicy(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler req = new ClientRequestHandler(request, response);
        req.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            String params = request.getParameter("params");
            JSONObject reqJson = new JSONObject(params);
            // On a successful reset the client is pointed at the default policy id; on failure it
            // keeps the policy it sent.
            boolean status = AutoAllocationUtil.resetPolicy(reqJson.getLong("policyId"));
            responseBuilder.addKeyPair("newPolicyId", status ? AutoAllocationUtil.getDefaultPolicyId() : reqJson.getLong("policyId"));
            responseBuilder.addKeyPair("STATUS_CLASS", status ? "success" : "danger");
            responseBuilder.addKeyPair("STATUS_MSG", status ? "ads.admin.device_allocation.policy.reset.success_msg" : "ads.admin.device_allocation.policy.reset.error_msg");
        }
        catch (Exception ex)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED));
            ex.printStackTrace();
        }
        req.writeResponse(responseBuilder.getResponse());
        return null;
    }

    public String updateInheritedDeviceSyncSettings(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject requestJSON;
        JSONObject responseJSON = new JSONObject();
        try
        {
            requestJSON = new JSONObject(request.getParameter("params"));
            responseJSON = DeviceManagementUtil.updateInheritedDeviceSyncSettings(requestJSON);
            // optBoolean yields false when IS_SUCCESS is absent, so a result without the flag is
            // shown as an error.
            if (responseJSON.optBoolean("IS_SUCCESS"))
            {
                responseJSON.put("STATUS_MESSAGE", "ads.admin.device_allocation.sync_settings.update.success_msg");
                responseJSON.put("STATUS_CLASS", "success");
            }
            else
            {
                responseJSON.put("STATUS_MESSAGE", "ads.admin.device_allocation.sync_settings.update.error_msg");
                responseJSON.put("STATUS_CLASS", "danger");
            }
        }
        catch (Exception ex)
        {
            // If parsing fails, responseJSON is still the empty object made above, so the reply
            // carries only these two error keys.
            JSONUtil.safePut(responseJSON, "STATUS_MESSAGE", "ads.admin.device_allocation.sync_settings.update.error_msg");
            JSONUtil.safePut(responseJSON, "STATUS_CLASS", "danger");
            ex.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseJSON.toString());
        return null;
    }

    public String getInheritedDeviceSyncSettings(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseJSON = new JSONObject();
        try
        {
            String params = request.getParameter("params");
            JSONObject reqJson = new JSONObject(params);
            // On any failure responseJSON stays the empty object, so the client receives "{}" with
            // no status fields.
            responseJSON = DeviceManagementUtil.getInheritedDeviceSyncSettings(reqJson.getLong("productId"));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, responseJSON.toString());
        return null;
    }
}
