/*
 * Answers OU tree requests with JSON. getOUTree reads a JSON params value and picks domain details
 * at component or product level. It defaults the parent OU to that domain's naming context. It
 * then writes ObjectHandler's tree through the framework request handler. Any failure is printed
 * and becomes a 500 status if the response is not yet committed.
 */
package com.calvodex.log360.client.api;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.util.ObjectHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ObjectHandlerAPI {

    /**
     * Lazily created singleton guarded by double-checked locking; volatile gives safe publication.
     */
    private static volatile ObjectHandlerAPI instance = null;

    private ObjectHandlerAPI() {

    }

    public static ObjectHandlerAPI getInstance() {
        if(instance == null) {
            synchronized (ObjectHandlerAPI.class) {
                if(instance == null) {
                    instance = new ObjectHandlerAPI();
                }
            }
        }
        return instance;
    }

    public String getOUTree(HttpServletRequest request, HttpServletResponse response){
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            String params = request.getParameter("params");
            // params arrives with quotes HTML-escaped; they are restored before JSON parsing. If
            // params is absent this call throws, and the catch below answers with an error
            // status.
            params = params.replaceAll("&quot;","\"");
            JSONObject params1 = new JSONObject(params);
            long productId = params1.optLong("productId");
            long componentId = params1.optLong("componentId");
            // Missing DOMAIN_NAME stays null rather than empty and is passed on as-is to the
            // domain lookups.
            String domainName = params1.optString("DOMAIN_NAME",null);
            // optString yields an empty string when PARENT_OU is absent, which selects the default
            // below.
            String parentOU = params1.optString("PARENT_OU");
            JSONObject prevSelItems = params1.optJSONObject("prevSelItems");
            // Component-level details are used only for a nonzero, non-parent component;
            // componentId 0, the optLong default, falls back to product-level details.
            JSONObject details =  componentId !=0 && !DeviceManagementUtil.isParentComponent(componentId) ? DeviceManagementUtil.getComponentsDomainDetails(componentId, domainName) : DeviceManagementUtil.getDomainDetails(productId, domainName);
            if(parentOU.equals("")){
                parentOU = details.optString("DEFAULT_NAMING_CONTEXT"); 
            }
            responseBuilder.setResponse(ObjectHandler.getOUTree(parentOU, productId, details.optLong("DOMAIN_ID"), prevSelItems));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // The status message is localised with the requester's locale before the body is
            // written.
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }catch(Exception ex){
            ex.printStackTrace();
            // Status can no longer be changed once headers were sent, so it is set only on an
            // uncommitted response.
            if(!response.isCommitted()){
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        // Always null; all output goes through the response.
        return null;
    } 

}
