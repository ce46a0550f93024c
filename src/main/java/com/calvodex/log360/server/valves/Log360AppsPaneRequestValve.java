/*
 * Sets UTF-8 as the request encoding and forces early parameter parsing for two specific action
 * URIs, then passes the request on. Any failure is logged and rethrown.
 */
package com.calvodex.log360.server.valves;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class Log360AppsPaneRequestValve extends ValveBase {

	private static final Logger LOGGER = Logger.getLogger(Log360AppsPaneRequestValve.class.getName());

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		try {
			// This must run before parameters are parsed, or it has no effect on how they are
			// decoded.
			request.setCharacterEncoding("UTF-8");
			String requestUri = request.getRequestURI();
			// The URI comparison ignores case. The returned map is discarded, because the call
			// only triggers parameter parsing with the UTF-8 encoding set above.
			if (requestUri.equalsIgnoreCase("/AppsHome.do") || requestUri.equalsIgnoreCase("/SSOutAction.do")) {
				request.getParameterMap();

			}
			getNext().invoke(request, response);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in Log360AppsPaneRequestValve: invoke():",e);
			throw e;
		}
	}

}
