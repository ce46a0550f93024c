package com.calvodex.ads.fw.onpremise.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers for requests that reach this server through a proxy.
 */
public class ProxyUtil {

	private static final String[] FORWARD_HEADERS = { "X-Forwarded-For", "X-Forwarded-Host", "X-Real-IP", "Forwarded", "Via" };

	/**
	 * True when a proxy passed the request on, as its forwarding headers show; the remote address
	 * is then the proxy's, not the client's.
	 */
	public static boolean isForwardedRequest(HttpServletRequest request) {
		for (String header : FORWARD_HEADERS) {
			if (request.getHeader(header) != null) {
				return true;
			}
		}
		return false;
	}
}
