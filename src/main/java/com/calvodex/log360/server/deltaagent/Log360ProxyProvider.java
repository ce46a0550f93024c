/*
 * Converts the stored proxy settings into the ProxyProperties the delta agent expects. It returns
 * null when no proxy is configured or reading the settings fails.
 */
package com.calvodex.log360.server.deltaagent;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.zoho.delta.agent.ProxyProvider;
import com.zoho.tools.util.ProxyProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Log360ProxyProvider  implements ProxyProvider
{
    private static final Logger LOGGER =
        Logger.getLogger(Log360ProxyProvider.class.getName());

    
	public ProxyProperties getProxyProperties()
	{
		try
		{
			ProxyProperties proxyDetailsJSON = new ProxyProperties();
			JSONObject proxy = ProxyHandler.getProxySettings();
			// Null or empty settings mean no proxy, and the caller gets null rather than an empty
			// ProxyProperties.
			if(proxy==null || proxy.isEmpty())
				return null;
			proxyDetailsJSON.setProxyAddress(proxy.getString("SERVER_NAME"));
			// SERVER_NAME and PORT are required because getString throws, which is caught below
			// and logged. Missing credentials become empty strings through optString.
			proxyDetailsJSON.setProxyPort(proxy.getString("PORT"));
			proxyDetailsJSON.setProxyUserName(proxy.optString("USER_NAME"));
			proxyDetailsJSON.setProxyPass(proxy.optString("PASSWORD"));
			return proxyDetailsJSON;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getting proxy details ", e);
			return null;
		}
	}
}
