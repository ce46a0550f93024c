/*
 * Wraps one servlet request and response pair. Reads come from the request, and writeResponse
 * sends a JSON object as text with the content type chosen beforehand.
 */
package com.calvodex.ads.fw.common.client.request.handler;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One client request and its response, for the framework's request handlers.
 */
public class ClientRequestHandler
{
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * Stays JSON unless setContentType is called before writeResponse.
     */
    private ResponseType contentType = ResponseType.APPLICATIONJSON;

    public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public Locale getLocale()
    {
        // The locale is worked out from the request anew on each call.
        return I18NUtil.getLocale(request);
    }

    /**
     * The logged-in user who sent the request.
     */
    public Long getUserID()
    {
        // Taken from UserHandler, not from this request object.
        return UserHandler.getUserId();
    }

    public void setContentType(ResponseType contentType)
    {
        this.contentType = contentType;
    }

    public void writeResponse(JSONObject responseJSON)
    {
        // The body is the object's toString, whatever content type was set.
        CommonUtil.setResponseText(response, contentType.getResponseType(), responseJSON.toString());
    }
}
