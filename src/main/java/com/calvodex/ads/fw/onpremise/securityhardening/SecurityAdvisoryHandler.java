package com.calvodex.ads.fw.onpremise.securityhardening;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the build recorded in conf/secalt.properties current, so that the contact details are sent
 * again after an upgrade.
 */
public class SecurityAdvisoryHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private SecurityAdvisoryHandler() {
	}

	/**
	 * Records product.build_number of conf/product.conf as build_number. When it changed and contact
	 * details were sent before, update_required is set so they are sent with the new build.
	 */
	public static void updateBuildInfo() {
		String confDir = System.getProperty("server.home", "..") + File.separator + "conf" + File.separator;
		File alertFile = new File(confDir + "secalt.properties");
		try {
			Properties product = load(new File(confDir + "product.conf"));
			Properties alert = load(alertFile);
			String buildNumber = product.getProperty("product.build_number");
			if (buildNumber == null || buildNumber.equals(alert.getProperty("build_number"))) {
				return;
			}
			if (alert.getProperty("build_number") != null && alert.getProperty("installation_id") != null) {
				alert.setProperty("update_required", "true");
			}
			alert.setProperty("build_number", buildNumber);
			try (OutputStream out = new FileOutputStream(alertFile)) {
				alert.store(out, null);
			}
			logger.log(Level.INFO, "Security advisory build info updated to {0}", buildNumber);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to update the security advisory build info", e);
		}
	}

	private static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		return properties;
	}
}
