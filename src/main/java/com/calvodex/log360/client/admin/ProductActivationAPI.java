/*
 * Exposes two administrator-only actions, activating and starting a named product. Each passes the
 * product name from the request to ProductActivationHandler and writes a localized sSTATUS or
 * eSTATUS JSON answer to the response. A lazily created shared instance is obtained through
 * getInstance.
 */
package com.calvodex.log360.client.admin;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.log360.server.ProductActivation.ProductActivationHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProductActivationAPI
{
	private static volatile ProductActivationAPI instance = null;

	public static ProductActivationAPI getInstance()
	{
		if (instance == null)
		{
			synchronized (ProductActivationAPI.class)
			{
				if (instance == null)
				{
					instance = new ProductActivationAPI();
				}
			}
		}
		return instance;
	}

	public String activateProduct(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request,response);
		long userId = requestHandler.getUserID();
		// Non-administrators are refused with an exception carrying the code 00000008 before any
		// product parameter is read.
		if(!UserHandler.isAdmin(userId))
			throw new Exception("00000008");
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		String pName = request.getParameter("pName");
		// The pName parameter is passed on unchecked; the boolean result only picks which message
		// key is written.
		if(ProductActivationHandler.activateProduct(pName))
			status.put("sSTATUS",rb.getString("ads.common.text.success"));
		else
			status.put("eSTATUS",rb.getString("ads.common.text.productactivation.failed"));
		response.getWriter().write(status.toString());
		return null;
	}

	public String startProduct(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		long userId = requestHandler.getUserID();
		if (!UserHandler.isAdmin(userId))
			throw new Exception("00000008");
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		// This action reads a differently named parameter, productName, than activateProduct does.
		String productName = request.getParameter("productName");
		if (ProductActivationHandler.startProduct(productName))
			status.put("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
		else
			status.put("eSTATUS", rb.getString("ads.common.text.productstartup.failed"));
		response.getWriter().write(status.toString());
		return null;
	}
}
