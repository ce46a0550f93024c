/*
 * Configuration endpoints on a lazily created singleton. moduleLoader is admin-only and combines
 * the left-hand menu and product tab details into one JSON response. getPromotionalComponent has
 * no role check and returns a product's promotional component. Both write JSON and return null.
 * Exceptions inside their try blocks are only logged, so the client then receives no body.
 */
package com.calvodex.log360.client.configuration;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.dashboard.DashboardHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.configuration.ConfigurationModuleLoaderHandler;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationModuleLoaderAPI {
	Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * volatile so the double-checked locking in getInstance publishes a complete instance.
	 */
	private static volatile ConfigurationModuleLoaderAPI instance = null;
	
	private ConfigurationModuleLoaderAPI()
	{
	}
	
	public static ConfigurationModuleLoaderAPI getInstance()
	{
		if (instance == null) 
		{
		    synchronized (ConfigurationModuleLoaderAPI.class)
		    {
			if (instance == null)
			{
				instance = new ConfigurationModuleLoaderAPI();
			}
		    }
		}
		return instance;
	}
	
	public String moduleLoader(HttpServletRequest request,HttpServletResponse response) 	throws Exception
	 {
		 ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		 // The user ID comes from the request wrapper; a non-admin gets an exception with code
		 // "00000008" before anything is loaded.
		 long userId = requestHandler.getUserID();
		 if(!UserHandler.isAdmin(userId))
				throw new Exception("00000008");
		 try
		 {
				JSONObject responseObject = new JSONObject();
				// The menu and the tab details are loaded separately and placed under the keys
				// LHS_MENU and productTabDetails.
				JSONArray lhsMenu = ConfigurationModuleLoaderHandler.lhsMenuLoader();
				JSONObject adsProductsTabDetails =  ConfigurationModuleLoaderHandler.tabIdLoader(request);
				responseObject.put("LHS_MENU", lhsMenu);
				responseObject.put("productTabDetails", adsProductsTabDetails);
				responseObject.put("LHS_MENU", lhsMenu);
				CommonUtil.setResponseText(response, "application/json", responseObject.toString());
		 }
		 catch(Exception e)
		 {
			 // Only the exception text is logged and nothing is rethrown.
			 logger.info("The Exception is "+e.toString());
		 }
		 return null;
	 }
	 
	 public String getPromotionalComponent(HttpServletRequest request,
				HttpServletResponse response) {
			try {
				// "params" must be JSON text with a numeric PRODUCT_ID, e.g. {"PRODUCT_ID":5}; a
				// missing parameter or key falls into the catch.
				JSONObject layoutParams = new JSONObject(request.getParameter("params"));
				Long productId = layoutParams.getLong("PRODUCT_ID");
				JSONObject promotionalComponent = DashboardHandler.getPromotionalComponent(productId);
				CommonUtil.setResponseText(response, "application/json", promotionalComponent.toString());
			} catch (Exception e) {
				logger.info("The Exception is "+e.toString());
			}
			return null;
	}

}
