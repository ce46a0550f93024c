/*
 * Handlers behind the device allocation admin screens: product tabs, components, categories, the
 * auto-allocation switch and its status, adding, retrying and deleting devices, and device status
 * updates. Most read a JSON string from the "params" request parameter. Handlers built on
 * ClientRequestHandler and ResponseBuilder always write a reply and report errors as a status code
 * plus an i18n message key, often with SHOW_FULL_PAGE_ERROR. The device handlers write the JSON
 * returned by HostHandler or Log360Util directly, and on an exception they only print the stack
 * trace and write nothing. A single shared instance comes from getInstance, created with
 * double-checked locking.
 */
package com.calvodex.log360.client.admin.devicemanagement;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.ProductActivation.ProductActivationHandler;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.domain.HostHandler;
import com.calvodex.log360.server.util.Log360Util;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceAllocationAPI
{

    /**
     * Volatile so the unlocked null check in getInstance never sees a partly constructed object.
     */
    private static volatile DeviceAllocationAPI instance = null;

    private DeviceAllocationAPI()
    {
    }

    public static DeviceAllocationAPI getInstance()
    {
        if (instance == null)
        {
            // The lock is taken only while the instance is still null; the inner check prevents a
            // second construction when two threads race here.
            synchronized (DeviceAllocationAPI.class)
            {
                if (instance == null)
                {
                    instance = new DeviceAllocationAPI();
                }
            }
        }
        return instance;
    }

    public String getTabs(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler req = new ClientRequestHandler(request, response);
        req.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            // Takes no params; the product list is localised with the bundle for the handler's
            // locale.
            responseBuilder.addKeyPair("TABS", DeviceManagementUtil.getSupportedProductsDetails(I18N.getInstance().getBundle(req.getLocale())));
        }
        catch (Exception ex)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED));
            responseBuilder.safeAddKeyPair("SHOW_FULL_PAGE_ERROR", true);
            responseBuilder.safeSetCustomStatusMsg("ads.admin.device_allocation.statusmsg.unable_to_retrieve_data");
            ex.printStackTrace();
        }
        req.writeResponse(responseBuilder.getResponse());
        return null;
    }

    public String getProductComponents(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler req = new ClientRequestHandler(request, response);
        req.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            // Only the default admin gets component data; anyone else gets FAILED with the
            // not-authorized key, and params is never read in that branch.
            if (!UserHandler.isDefaultAdmin())
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED));
                responseBuilder.safeAddKeyPair("SHOW_FULL_PAGE_ERROR", true);
                responseBuilder.safeSetCustomStatusMsg("ads.restapi.error.user_not_authorized");
            }
            else
            {
                String params = request.getParameter("params");
                JSONObject reqJson = new JSONObject(params);
                Long productId = reqJson.getLong("productId");
                // includeAll defaults to true when the client leaves it out.
                Boolean includeAll = reqJson.optBoolean("includeAll", true);
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                // This bundle is looked up from the request, whereas getTabs and getCategories
                // look it up from the handler's locale.
                responseBuilder.setResponse(DeviceManagementUtil.getChildComponents(productId, includeAll, rb));
            }
        }
        catch (Exception ex)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED));
            responseBuilder.safeAddKeyPair("SHOW_FULL_PAGE_ERROR", true);
            responseBuilder.safeSetCustomStatusMsg("ads.admin.device_allocation.statusmsg.unable_to_retrieve_data");
            ex.printStackTrace();
        }
        req.writeResponse(responseBuilder.getResponse());
        return null;
    }

    public String getCategories(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler req = new ClientRequestHandler(request, response);
        req.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            String params = request.getParameter("params");
            JSONObject reqJson = new JSONObject(params);
            Long productId = reqJson.getLong("productId");
            // For a product that is not activated, no category lookup happens; instead a promotion
            // payload is sent so the page can offer a trial.
            if (!ProductActivationHandler.isProductActivated(productId))
            {

                // Resulting shape: {componentNotAvailable: true, multipleComponent: true,
                // multiple: {products: [one entry for this product]}}.
                JSONObject componentNotAvailable = new JSONObject();
                JSONObject multiple = new JSONObject();
                JSONArray products = new JSONArray();

                JSONObject productDetails = new JSONObject();
                String displayName = CommonUtil.getProductDisplayName(productId);
                productDetails.put("IS_INTEGRATED", false);
                productDetails.put("TRY_NOW_URL", "/Promotion.do?mTCall=unspecified&pName=" + displayName);
                productDetails.put("TRY_NOW", true);
                productDetails.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(productId));
                productDetails.put("TAG_NAME", CommonUtil.getProductTagName(productId));

                products.put(productDetails);
                multiple.put("products", products);
                componentNotAvailable.put("componentNotAvailable", true);
                componentNotAvailable.put("multipleComponent", true);
                componentNotAvailable.put("multiple", multiple);

                // PRODUCT_NOT_ACTIVATED lets the client tell this case apart from a lookup
                // failure, which uses FAILED.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.PRODUCT_NOT_ACTIVATED));
                responseBuilder.safeAddKeyPair("SHOW_FULL_PAGE_ERROR", true);
                responseBuilder.safeAddKeyPair("componentNotAvailable", componentNotAvailable);
            }
            else
            {
                responseBuilder.setResponse(DeviceManagementUtil.getCategoryDetails(productId, I18N.getInstance().getBundle(req.getLocale())));
            }
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(bsc.getOrgStatusCode())));
            responseBuilder.safeAddKeyPair("SHOW_FULL_PAGE_ERROR", true);
            responseBuilder.safeSetCustomStatusMsg(bsc.getDisplayTextKey());
        }
        catch (Exception ex)
        {
            // An exception message may itself be JSON carrying ERROR_CODE and STATUS_MESSAGE; if
            // it parses, those are passed on as STATUS_CODE and the message, with no status set
            // here.
            try
            {
                JSONObject status = new JSONObject(ex.getMessage());
                responseBuilder.addKeyPair("STATUS_CODE", status.opt("ERROR_CODE"));
                responseBuilder.safeSetCustomStatusMsg(status.optString("STATUS_MESSAGE"));
            }
            catch (Exception e)
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED));
                responseBuilder.safeSetCustomStatusMsg("ads.admin.device_allocation.statusmsg.unable_to_categories");
            }
            // Set on both paths so the client always shows a full-page error when categories
            // cannot be loaded.
            responseBuilder.safeAddKeyPair("SHOW_FULL_PAGE_ERROR", true);
        }
        req.writeResponse(responseBuilder.getResponse());
        return null;
    }

    public String setAllocationType(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler req = new ClientRequestHandler(request, response);
        req.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Declared outside the try so the catch blocks can choose between the enable and disable
        // wording; if parsing fails before action is read, it stays false and the disable wording
        // is chosen.
        boolean toEnable = false;
        try
        {
            String params = request.getParameter("params");
            JSONObject reqJson = new JSONObject(params);
            Long productId = reqJson.getLong("productId");
            toEnable = reqJson.getBoolean("action");
            DeviceManagementUtil.updateAllocationType(productId, toEnable);
            // action true gives the enable success key and false gives the disable key.
            responseBuilder.safeSetCustomStatusMsg(!toEnable ? "ads.admin.device_allocation.statusmsg.success_disable_auto_alloc_setting" : "ads.admin.device_allocation.statusmsg.success_enable_auto_alloc_setting");
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            // Only UNABLE_TO_SAVE_SETTINGS gets a custom message matching the attempted action;
            // any other code is returned as the status alone.
            if (bsc.getOrgStatusCode() == PredefinedStatusCodes.UNABLE_TO_SAVE_SETTINGS)
            {
                responseBuilder.safeSetCustomStatusMsg(!toEnable ? "ads.admin.device_allocation.statusmsg.failed_disable_auto_alloc_setting" : "ads.admin.device_allocation.statusmsg.failed_enable_auto_alloc_setting");
            }
        }
        catch (Exception ex)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED));
            ex.printStackTrace();
        }
        req.writeResponse(responseBuilder.getResponse());
        return null;
    }

    /**
     * Writes HostHandler's result as-is; an exception means no body is written at all.
     */
    public String addDevice(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String params = request.getParameter("params");
            JSONObject reqJson = new JSONObject(params);
            JSONObject responseJson = HostHandler.addDevices(reqJson);
            CommonUtil.setResponseJSON(response, responseJson.toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public String retryAddDevice(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String params = request.getParameter("params");
            JSONObject reqJson = new JSONObject(params);
            Properties prop = new Properties();
            prop.setProperty("operation", "retryAddDevice");
            // get(...).toString() accepts deviceId whether the client sends it as a number or as a
            // string.
            prop.setProperty("deviceId", reqJson.get("deviceId").toString());
            // The retry is passed as the "retryAddDevice" operation, together with the deviceId
            // property and the request's product id, to Log360Util.executeRestAPI under the
            // "DEVICE_MANAGEMENT" name.
            JSONObject deviceResp = Log360Util.executeRestAPI(reqJson.getLong("productId"), "DEVICE_MANAGEMENT", prop);
            JSONObject responseJson = new JSONObject();
            // A null result writes "{}"; otherwise its "response" object is written, and if that
            // key is missing getJSONObject throws and nothing is written.
            if (deviceResp != null)
            {
                responseJson = deviceResp.getJSONObject("response");
            }
            CommonUtil.setResponseJSON(response, responseJson.toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public String getAutoAllocationStatus(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler req = new ClientRequestHandler(request, response);
        req.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            JSONObject reqJson = new JSONObject(request.getParameter("params"));
            // The flag is returned under IS_ENABLED; any failure gives FAILED with the
            // auto-allocation status message key.
            responseBuilder.addKeyPair("IS_ENABLED", DeviceManagementUtil.getDeviceAutoAllocationStatus(reqJson.getLong("productId")));
        }
        catch (Exception ex)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED));
            responseBuilder.safeSetCustomStatusMsg("ads.admin.device_allocation.statusmsg.unable_to_get_auto_alloc_status");
            ex.printStackTrace();
        }
        req.writeResponse(responseBuilder.getResponse());
        return null;
    }

    public String deleteDevice(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String params = request.getParameter("params");
            JSONObject reqJson = new JSONObject(params);
            // As with addDevice, HostHandler's reply is sent unchanged and failures write no body.
            JSONObject responseJson = HostHandler.deleteDevice(reqJson);
            CommonUtil.setResponseJSON(response, responseJson.toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    public String updateDeviceStatus(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject reqJson = new JSONObject(request.getParameter("params"));
            JSONObject respJson = new JSONObject();
            // OPERATION defaults to 0 through optInt when absent, and the whole request object is
            // turned into Properties for HostHandler; its result is sent under STATUS.
            respJson.put("STATUS", HostHandler.handleDeviceStatusModule(reqJson.optInt("OPERATION"), JSONUtil.getProperties(reqJson)));
            CommonUtil.setResponseJSON(response, respJson.toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
}
