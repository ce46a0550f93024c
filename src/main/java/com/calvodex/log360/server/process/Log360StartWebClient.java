/*
 * Opens the product's web client at startup by running a command built from the caller's "command"
 * parameter followed by the product URL. A setting in the client settings file can suppress the
 * launch, and StartupUtil supplies the URL and may replace it. Any failure after the settings
 * check is logged and rethrown as a RuntimeException.
 */
package com.calvodex.log360.server.process;

import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log360StartWebClient implements InvokeClass {
	protected static Logger logger = Logger.getLogger("StartLog");

	@Override
	public void executeProgram(Properties additionalParams, String[] args) {
		try {
			String confFileName = (String) additionalParams.get("client_startup_settings_filename");
			if (confFileName != null) {
				try {
					Properties props = StartupUtil.getProperties(confFileName);
					String launchClient = props.getProperty("LAUNCH_BROWSER_CLIENT");
					String prodTagName = additionalParams.getProperty("ProductName");
					// The launch is skipped only when the setting is "false" in any case and
					// ProductName matches this product's tag. A missing ProductName makes equals
					// throw here; the inner catch logs that and the launch goes ahead.
					if (launchClient != null && launchClient.equalsIgnoreCase("false") && prodTagName.equals(StartupUtil.getProductTagName())) {
						return;
					}
				} catch (Exception ex) {
					logger.log(Level.INFO, "Caught exception while retrieving client parameter LAUNCH_BROWSER_CLIENT." + ex);
				}
			}
			Boolean useLocalHost = (additionalParams.containsKey("UseLocalHost"))
					&& Boolean.parseBoolean(additionalParams.getProperty("UseLocalHost"));
			String urlStr = StartupUtil.getProductURL(additionalParams.getProperty("ProductName"), useLocalHost);
			String backupUrlStr = urlStr;
			urlStr = StartupUtil.getDefaultProductURL(urlStr);
			// A default URL that differs from the computed one, when localhost was not requested,
			// also triggers deleteDefaultProductConf after the swap.
			if (useLocalHost == false && !(backupUrlStr.equalsIgnoreCase(urlStr))) {
				StartupUtil.deleteDefaultProductConf();
			}
			String command = (String) additionalParams.get("command");
			// The URL is appended with no separator, so the command parameter must already end
			// with whatever space or prefix the launcher needs.
			command = command + urlStr.trim();
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Error occurred while trying to start ServiceDesk Client", e);
			throw new RuntimeException("Error occurred while trying to start Client", e);
		}
	}
}
