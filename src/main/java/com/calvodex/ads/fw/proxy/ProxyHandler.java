package com.calvodex.ads.fw.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The proxy server this server uses for outbound connections, read from conf/proxy.conf (keys
 * SERVER_NAME, PORT, USER_NAME, PASSWORD).
 */
public class ProxyHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * {SERVER_NAME, PORT (text), USER_NAME, PASSWORD}, the credentials only when set; null when no
	 * proxy server is configured.
	 */
	public static JSONObject getProxySettings() {
		File confFile = new File(System.getProperty("server.home"), "conf" + File.separator + "proxy.conf");
		if (!confFile.exists()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(confFile)) {
			props.load(in);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while reading " + confFile, e);
			return null;
		}
		String serverName = props.getProperty("SERVER_NAME", "").trim();
		if (serverName.isEmpty()) {
			return null;
		}
		JSONObject proxySettings = new JSONObject();
		proxySettings.put("SERVER_NAME", serverName);
		proxySettings.put("PORT", props.getProperty("PORT", "").trim());
		String userName = props.getProperty("USER_NAME", "").trim();
		if (!userName.isEmpty()) {
			proxySettings.put("USER_NAME", userName);
			proxySettings.put("PASSWORD", props.getProperty("PASSWORD", ""));
		}
		return proxySettings;
	}
}
