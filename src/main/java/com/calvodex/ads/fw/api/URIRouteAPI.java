package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Routes a REST API request meant for another integrated product (its productId parameter names
 * that product) to the same API on that product, and writes the product's answer back. Products
 * extend it to adjust the parameters that are sent.
 */
public class URIRouteAPI {

    protected URIRouteAPI() {
    }

    /** Returns false when the request is for this product and must run here. */
    public boolean routeRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String productId = request.getParameter("productId");
        if (productId == null || productId.equals(String.valueOf(CommonUtil.getProductId()))) {
            return false;
        }
        Properties params = new Properties();
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            params.setProperty(name, request.getParameter(name));
        }
        customiseReqParams(params, request);
        JSONObject api = RestAPIUtil.getAPIDetails(request.getRequestURI().substring(request.getContextPath().length()), params);
        if (api == null) {
            throw new Exception("00000006");
        }
        byte[] answer = new RestAPI().getConnectionData(Long.valueOf(productId), api.getString("API_NAME"), params);
        response.getOutputStream().write(answer);
        return true;
    }

    /** Adds to or changes the parameters sent to the product. */
    protected void customiseReqParams(Properties params, HttpServletRequest request) {
    }
}
