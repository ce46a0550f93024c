package com.calvodex.ads.fw.personalize;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The look of the web client for the logged on user: locale, theme, browser title, favicon and
 * logo, from the user's ADSPersonalizeSettings row (the default admin's when the user has none).
 */
public class PersonalizeHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String TABLE = "ADSPersonalizeSettings";
	private static final String SESSION_KEY = "PERSONALIZE_SETTINGS";

	public static JSONObject getPersonalizeSettings(HttpServletRequest request) {
		return getPersonalizeSettings(request, false);
	}

	/**
	 * USER_LOCALE (a Locale), THEME_COLOR, BROWSER_TITLE, FAVICON_PATH and LOGO_PATH, kept in the
	 * session until refreshSettings asks for them to be read again.
	 */
	public static JSONObject getPersonalizeSettings(HttpServletRequest request, boolean refreshSettings) {
		HttpSession session = request.getSession();
		JSONObject settings = refreshSettings ? null : (JSONObject) session.getAttribute(SESSION_KEY);
		if (settings != null) {
			return settings;
		}
		Long userId = getUserId(request);
		JSONObject stored = userId != null ? PersonalizeUtil.getPersonalizeSettings(userId) : PersonalizeUtil.getDefaultSettings();
		settings = new JSONObject();
		Locale locale = null;
		if (userId != null) {
			locale = I18NUtil.getLocale(I18NUtil.getLocaleId(userId), I18NUtil.getLocale(request));
		}
		settings.put("USER_LOCALE", locale != null ? locale : I18NUtil.getLocale(request));
		settings.put("THEME_COLOR", stored.optString("THEME_COLOR"));
		String browserTitle = stored.optString("BROWSER_TITLE").trim();
		settings.put("BROWSER_TITLE", browserTitle.isEmpty() ? CommonUtil.getProductName() : browserTitle);
		settings.put("FAVICON_PATH", stored.opt("FAVICON_PATH"));
		settings.put("LOGO_PATH", stored.opt("LOGO_PATH"));
		session.setAttribute(SESSION_KEY, settings);
		return settings;
	}

	/**
	 * The date and time pattern of the logged on user, or the default one.
	 */
	public static String getDateTimeFormat(HttpServletRequest request) {
		Long userId = getUserId(request);
		JSONObject settings = userId != null ? PersonalizeUtil.getPersonalizeSettings(userId) : PersonalizeUtil.getDefaultSettings();
		return settings.optString("DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Stores the logon page settings (such as ENABLE_FORGOT_PWD) in the default settings, which
	 * the logon page reads. Returns {sSTATUS} or {eSTATUS}.
	 */
	public static JSONObject updateLogonSettings(HttpServletRequest request, JSONObject otherSettings) {
		JSONObject status = new JSONObject();
		try {
			Long adminId = TechnicianUtil.getDefaultAdminuserId();
			DataObject dobj = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "USER_ID"), adminId, QueryConstants.EQUAL));
			Row row = dobj.isEmpty() ? new Row(TABLE) : dobj.getFirstRow(TABLE);
			row.set("USER_ID", adminId);
			for (String key : otherSettings.keySet()) {
				row.set(key, otherSettings.get(key));
			}
			DBUtil.saveRow(dobj, row);
			request.getSession().removeAttribute(SESSION_KEY);
			status.put("sSTATUS", "ads.admin.logonsettings.success");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Logon settings not saved", e);
			status.put("eSTATUS", "ads.admin.logonsettings.error");
		}
		return status;
	}

	private static Long getUserId(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		AuthObject authObject = session != null ? (AuthObject) session.getAttribute("AUTH_OBJECT") : null;
		return authObject != null ? authObject.getUserId() : null;
	}
}
