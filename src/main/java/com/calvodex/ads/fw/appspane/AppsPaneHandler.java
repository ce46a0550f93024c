package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the apps pane that lists the integrated products.
 */
public class AppsPaneHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * Stores the SINGLE_CONSOLE centralized setting ("true" shows all products in one console).
	 * Returns false when it cannot be stored.
	 */
	public static boolean saveSingleConsole(String isSingleConsoleEnabled) {
		try {
			CommonUtil.setCentralizedSettings("SINGLE_CONSOLE", String.valueOf("true".equalsIgnoreCase(isSingleConsoleEnabled)), new boolean[] {});
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Single console setting not saved", e);
			return false;
		}
	}
}
