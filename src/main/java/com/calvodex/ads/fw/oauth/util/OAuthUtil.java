/*
 * Sends HTTP requests through HttpUtil, adding a bearer Authorization header when a Token is
 * given, and logs the method, URL and status at FINE.
 */
package com.calvodex.ads.fw.oauth.util;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.oauth.token.Token;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Calls APIs that take OAuth tokens.
 */
public class OAuthUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Private so the class is used only through its static methods.
	 */
	private OAuthUtil() {
	}

	/**
	 * Sends the request; with a token, its access token goes as the bearer authorization.
	 */
	public static HttpUtil.HttpResult handleAPIRequest(String url, String method, String body, JSONObject headers, Token token, int timeout) throws IOException {
		// The headers are copied through toString, so adding Authorization never changes the
		// caller's object.
		JSONObject requestHeaders = headers != null ? new JSONObject(headers.toString()) : new JSONObject();
		// A token whose access token is null sends no Authorization header.
		if (token != null && token.getAccessToken() != null) {
			requestHeaders.put("Authorization", "Bearer " + token.getAccessToken());
		}
		HttpUtil.HttpResult result = HttpUtil.sendRequest(url, method, body, requestHeaders, timeout);
		logger.log(Level.FINE, "{0} {1}: {2}", new Object[] { method, url, result.getStatus() });
		return result;
	}
}
