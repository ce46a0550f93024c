package com.calvodex.ads.fw.captcha;

import com.calvodex.ads.fw.authentication.AuthConfigHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Login captcha settings, stored among the logon settings. Each setting is given as the JSON text
 * of its {PARAM_NAME, PARAM_VALUE} pair.
 */
public class CaptchaHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/** Captcha is off until configured; when on, it is shown after 3 failed logins. */
	private static final String[][] CAPTCHA_DEFAULTS = { { "SHOW_LOGIN_CAPTCHA", "false" }, { "FAILED_LOGIN_ATTEMPTS", "3" } };

	private CaptchaHandler() {
	}

	public static JSONObject getLogonCaptchaSettings() {
		JSONObject settings = new JSONObject();
		for (String[] setting : CAPTCHA_DEFAULTS) {
			JSONObject param = new JSONObject();
			param.put("PARAM_NAME", setting[0]);
			param.put("PARAM_VALUE", AuthConfigHandler.getLogonSettingsParam(setting[0], setting[1]));
			settings.put(setting[0], param.toString());
		}
		return settings;
	}

	/**
	 * Takes each setting either as a plain value or in the form getLogonCaptchaSettings gives.
	 * SHOW_LOGIN_CAPTCHA is a boolean and FAILED_LOGIN_ATTEMPTS a positive count.
	 */
	public static JSONObject updateLogonCaptchaSettings(JSONObject settings) {
		JSONObject result = new JSONObject();
		try {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (String[] setting : CAPTCHA_DEFAULTS) {
				if (!settings.has(setting[0])) {
					continue;
				}
				Object value = settings.get(setting[0]);
				String text = value.toString();
				if (value instanceof JSONObject || text.trim().startsWith("{")) {
					text = new JSONObject(text).get("PARAM_VALUE").toString();
				}
				if (setting[0].equals("SHOW_LOGIN_CAPTCHA")) {
					text = String.valueOf(Boolean.parseBoolean(text));
				} else if (Integer.parseInt(text) <= 0) {
					throw new IllegalArgumentException(setting[0] + " must be positive: " + text);
				}
				values.put(setting[0], text);
			}
			for (Map.Entry<String, String> entry : values.entrySet()) {
				AuthConfigHandler.setLogonSettingsParam(entry.getKey(), entry.getValue());
			}
			result.put("sSTATUS", "ads.admin.logonsettings.captcha.success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to update the captcha settings " + settings, e);
			result.put("eSTATUS", "ads.admin.logonsettings.captcha.error");
		}
		return result;
	}
}
