package com.calvodex.ads.fw.onpremise.mssp.reverseproxy;

import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How the MSSP's users reach a client: through this server's reverse proxy when an enabled
 * configuration serves the client, directly otherwise.
 */
public class MSSPReverseProxyProvider {

	private MSSPReverseProxyProvider() {
	}

	/**
	 * The client's URL as seen from the requesting browser: the proxy's port (and context, for a
	 * context based configuration) on the host the browser used, or the client's own URL.
	 */
	public static String getClientUrl(Long clientId, HttpServletRequest request) throws Exception {
		JSONArray configs = ReverseProxyHandler.getAllConfig(null, null);
		for (int i = 0; i < configs.length(); i++) {
			JSONObject config = configs.getJSONObject(i);
			if (!config.optBoolean("IS_ENABLED")) {
				continue;
			}
			JSONArray products = config.getJSONArray("PRODUCT_CONFIG");
			for (int j = 0; j < products.length(); j++) {
				JSONObject product = products.getJSONObject(j);
				if (product.optLong("PRODUCT_ID") != clientId) {
					continue;
				}
				String protocol = config.optString("PROTOCOL", "http");
				if (config.optBoolean("IS_CONTEXT_BASED")) {
					return CommonUtil.constructURL(protocol, request.getServerName(), config.getInt("PORT"), "/" + product.getString("CONTEXT")).toString();
				}
				return CommonUtil.constructURL(protocol, request.getServerName(), product.getInt("PORT"), "").toString();
			}
		}
		return CommonUtil.getProductURL(clientId);
	}

	/**
	 * The client no longer goes through the reverse proxy.
	 */
	public static void removeClientConfig(long clientId) throws Exception {
		ReverseProxyHandler.removeProduct(String.valueOf(clientId));
	}
}
