package com.calvodex.log360.client.admin;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.admin.ProductHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Actions of the product settings page (log level, session expiry, METrack, disk-space alert,
 * single shutdown, single sign-out, single console); each writes ProductHandler's JSON.
 */
public class ProductSettingsAPI {

	//singleton hack
	private static volatile ProductSettingsAPI instance = null;
	private ProductSettingsAPI() {}
	public static ProductSettingsAPI getInstance()
	{
		if (instance == null)
		{
			synchronized (ProductSettingsAPI.class){
				if (instance == null) {
					instance = new ProductSettingsAPI();
				}
			}
		}
		return instance;
	}
	//singleton hack

	public String getSettings(HttpServletRequest request, HttpServletResponse response)
	{
		CommonUtil.setResponseText(response, ProductHandler.getSettings(request).toString());
		return null;
	}

	/**
	 * The settings are the request's parameters, named as the columns of getSettings.
	 */
	public String updateSettings(HttpServletRequest request, HttpServletResponse response)
	{
		CommonUtil.setResponseText(response, ProductHandler.updateSettings(request).toString());
		return null;
	}
}
