/*
 * Adds a fixed set of response headers, configured as comma-separated keys and values, to every
 * request before passing it down the pipeline.
 */
package com.calvodex.log360.server.valves;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class HelpContextResponseHeaderValve extends ValveBase
{
	private String[] headerKeys;

	private String[] headerValues;


	@Override
	public void invoke(Request request, Response response) throws ServletException, IOException
	{
		// Key i is paired with value i, so keys "A,B" with values "1,2" add A: 1 and B: 2.
		// headerValues needs at least as many entries as headerKeys.
		for(int i = 0; i < headerKeys.length; i++)
		{
			response.addHeader(headerKeys[i], headerValues[i]);
		}
		getNext().invoke(request, response);

	}

	public void setHeaderKeys(String headerKeys) {
		this.headerKeys = headerKeys.split(",");
	}

	public void setHeaderValues(String headerValues) {
		this.headerValues = headerValues.split(",");
	}

}
