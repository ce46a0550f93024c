package com.calvodex.ads.fw.sso.cookie;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single sign-out: when on, logging out of one product ends the single sign-on ticket shared with
 * the others. Kept in the centralized setting SINGLE_SIGNOUT.
 */
public class SSOutHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private SSOutHandler() {
	}

	public static boolean isSSOutEnabled() {
		return "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_SIGNOUT"));
	}

	public static boolean saveSSOut(String settingName, String value) {
		try {
			CommonUtil.setCentralizedSettings(settingName, String.valueOf(Boolean.parseBoolean(value)), new boolean[] {});
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to save " + settingName, e);
			return false;
		}
	}
}
