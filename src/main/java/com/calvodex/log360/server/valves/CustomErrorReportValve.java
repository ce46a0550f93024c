/*
 * Replaces Tomcat's default error report with an HTML page read from disk, with $key$ placeholders
 * filled from the request's resource bundle. Errors while building the page are logged and not
 * rethrown.
 */
package com.calvodex.log360.server.valves;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.commons.lang.StringUtils;

public class CustomErrorReportValve extends ErrorReportValve
{
	@Override
	protected void report(Request request, Response response, Throwable t) {
		StringBuilder sb = new StringBuilder();
		int statusCode = response.getStatus();
		// Do nothing on non-error pages
		if (statusCode < 400 || response.getContentWritten() > 0 || !response.setErrorReported())
		{
			return;
		}
		Logger LOGGER = Logger.getLogger(CustomErrorReportValve.class.getName());
		// The path resolves to server.home/webapps/ads/html/customerror.html.
		String Filepath = System.getProperty("server.home") + File.separator + "webapps" +File.separator+"ads"+ File.separator+"html"+File.separator+"customerror.html";
		try
		{
			try(BufferedReader reader = new BufferedReader(new FileReader(Filepath)); Writer writer = response.getReporter())
			{
				String line;
				ADSResourceBundle rb = I18N.getInstance().getBundle(request);
				// Lines are appended without line separators, so the page is sent as one line.
				while((line = reader.readLine()) != null) 
				{
					// Replace $key$ placeholders with localized text
					if(line.contains("$"))
					{
						// Only the first $...$ pair on a line is replaced. A line containing a
						// single "$" gives a null key.
						String key = StringUtils.substringBetween(line, "$", "$");			
						sb.append(line.replace("$"+key+"$", rb.getString(key)));					
					}else {
						sb.append(line);
					}
				}
				// When getReporter() returns null, the page is built but nothing is written.
				if(writer != null)
				{
					writer.write(sb.toString());
				}
			}
		}
		catch (Exception e)
		{
			// A missing file or bundle key ends up here and is logged with the exception.
			LOGGER.log(Level.SEVERE,"Exception while writing the ErrorPage", e);
		}

	}

}
