/*
 * Decides whether the splash screen is shown at startup, using the LAUNCH_SPLASH_SCREEN key of the
 * client settings file named in the passed parameters. The splash shows by default when the file
 * name is absent, the key is missing or reading throws. Any other value turns it on only if it
 * equals "true" in any case, so "yes" turns it off.
 */
package com.calvodex.log360.server.process;

import com.calvodex.ads.startup.process.ExecutionDecider;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log360SplashScreenDecider implements ExecutionDecider {

	public boolean canExecute(Properties additionalParams) {
		Logger oplog = Logger.getLogger("StartLog");
		boolean launchSplash = true;
		String confFileName = (String) additionalParams.get("client_startup_settings_filename");
		if (confFileName != null) {
			try {
				Properties props = StartupUtil.getProperties(confFileName);
				launchSplash = props.getProperty("LAUNCH_SPLASH_SCREEN") == null ? true
						: Boolean.parseBoolean(props.getProperty("LAUNCH_SPLASH_SCREEN"));
			} catch (Exception e) {
				oplog.log(Level.INFO, "Exception while reading " + confFileName + e.getMessage());
			}
		}
		return launchSplash;
	}
}
