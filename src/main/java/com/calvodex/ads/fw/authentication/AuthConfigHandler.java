package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Logon settings kept as name/value rows of ADSLogonSettingsParams: the user blocking settings
 * here, the captcha settings for CaptchaHandler.
 */
public class AuthConfigHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");
	static final String TABLE = "ADSLogonSettingsParams";

	/** Blocking is off until configured; when on, 5 bad logins block a user for 30 minutes. */
	private static final String[][] BLOCK_USER_DEFAULTS = { { "IS_ENABLED", "false" }, { "BAD_LOGIN_COUNT", "5" }, { "LOCKOUT_DURATION", "30" } };

	private AuthConfigHandler() {
	}

	/**
	 * {IS_ENABLED, BAD_LOGIN_COUNT, LOCKOUT_DURATION (minutes)}.
	 */
	public static JSONObject getBlockUserSettings() {
		JSONObject settings = new JSONObject();
		settings.put("IS_ENABLED", Boolean.parseBoolean(getLogonSettingsParam("BLOCK_USER_" + BLOCK_USER_DEFAULTS[0][0], BLOCK_USER_DEFAULTS[0][1])));
		for (int i = 1; i < BLOCK_USER_DEFAULTS.length; i++) {
			settings.put(BLOCK_USER_DEFAULTS[i][0], Integer.parseInt(getLogonSettingsParam("BLOCK_USER_" + BLOCK_USER_DEFAULTS[i][0], BLOCK_USER_DEFAULTS[i][1])));
		}
		return settings;
	}

	/**
	 * Stores the given keys among IS_ENABLED, BAD_LOGIN_COUNT and LOCKOUT_DURATION. Counts must be
	 * positive whole numbers. Replies sSTATUS, or eSTATUS when nothing could be stored.
	 */
	public static JSONObject updateBlockUserSettings(JSONObject settings) {
		JSONObject result = new JSONObject();
		try {
			for (String[] setting : BLOCK_USER_DEFAULTS) {
				if (!settings.has(setting[0])) {
					continue;
				}
				String value = settings.get(setting[0]).toString();
				if (setting[0].equals("IS_ENABLED")) {
					value = String.valueOf(Boolean.parseBoolean(value));
				} else if (Integer.parseInt(value) <= 0) {
					throw new IllegalArgumentException(setting[0] + " must be positive: " + value);
				}
				setLogonSettingsParam("BLOCK_USER_" + setting[0], value);
			}
			result.put("sSTATUS", "ads.admin.logonsettings.blockuser.success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to update the block user settings " + settings, e);
			result.put("eSTATUS", "ads.admin.logonsettings.blockuser.error");
		}
		return result;
	}

	/**
	 * The stored value of a logon setting, or the given default when it was never stored.
	 */
	public static String getLogonSettingsParam(String paramName, String defaultValue) {
		try {
			DataObject dataObject = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Object value = dataObject.getFirstRow(TABLE).get("PARAM_VALUE");
				return value != null ? value.toString() : defaultValue;
			}
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Unable to read the logon setting " + paramName, e);
		}
		return defaultValue;
	}

	public static void setLogonSettingsParam(String paramName, String paramValue) throws DataAccessException {
		DataObject dataObject = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
		Row row = dataObject.isEmpty() ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
		row.set("PARAM_NAME", paramName);
		row.set("PARAM_VALUE", paramValue);
		DBUtil.saveRow(dataObject, row);
	}
}
