/*
 * Serves the JSON a browser client loads at startup: the user's domain and locale, one merged
 * table of i18n keys, and a larger global payload of user flags, visible tabs, branding, date
 * range, notifications and ELA migration status. Each public handler takes the servlet request and
 * response, writes its result straight to the response through CommonUtil, and returns null or
 * nothing. The signed-in user is read from the AUTH_OBJECT session attribute, so these handlers
 * need an authenticated session. Demo settings are read from conf/demo.conf and kept in a static
 * field shared by all requests, while the report date range and selected component live in the
 * HTTP session. Most exceptions are caught and printed, so a failure before the write leaves the
 * response with no text from these handlers.
 */
package com.calvodex.log360.client.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.ADSDefaultAuthenticator;
import com.calvodex.ads.fw.authentication.ADSRoleHandler;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.dashboard.DashboardHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.util.Log360Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActionAPI {
	private static Logger out = Logger.getLogger("HomeAction");
	/**
	 * Set only by getDemoDetails, and only when demo.conf holds all three demo keys with
	 * demo.isDemo true; until then every call reads the file again.
	 */
	private static Properties demoDetails = null;

	/**
	 * Volatile so that the double-checked lock in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile HomeActionAPI instance = null;

	private HomeActionAPI() {

	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static HomeActionAPI getInstance() {
		if (instance == null) {
			synchronized (HomeActionAPI.class) {
				if (instance == null) {
					instance = new HomeActionAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * A failed redirect is only logged; either way the method returns null.
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response) {
		try {

			response.sendRedirect("/AppsHome.do");

		} catch (IOException e) {
			out.log(Level.SEVERE, "Exception in redirecting Home.do to AppsHome.do", e);
		}

		return null;
	}

	public String getHomeDetails(HttpServletRequest request, HttpServletResponse response) {
		String forward = null;
		try {

			HttpSession session = request.getSession();
			// A session without AUTH_OBJECT makes the next line throw NullPointerException, which
			// the catch prints, so no text is written.
			AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");

			Long userId = authObject.getUserId();
			// Users signed in through the built-in authentication carry ADS_AUTHENTICATION as
			// their domain name, so the default domain name is reported instead.
			String domainName = authObject.getDomainName().equals(ADSDefaultAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();

			Long localeId = I18NUtil.getLocaleId(userId);
			String locale = I18NUtil.getLocale(request).toString();
			JSONArray domainsList = ADSDomainHandler.getAllowedDomainsList();
			// Each allowed domain becomes a {key: DOMAIN_NAME, value: DOMAIN_FLAT_NAME} pair;
			// missing fields turn into empty strings through optString.
			JSONArray domainSelectionList = new JSONArray();
			for (int i = 0; i < domainsList.length(); i++) {
				JSONObject domainData = domainsList.getJSONObject(i);
				JSONObject data = new JSONObject();
				data.put("key", domainData.optString("DOMAIN_NAME"));
				data.put("value", domainData.optString("DOMAIN_FLAT_NAME"));
				domainSelectionList.put(data);
			}

			// A locale saved for the user overrides the request locale, which is passed along as
			// the fallback.
			if (localeId != null) {
				locale = I18NUtil.getLocale(localeId, request.getLocale()).toString();
			}

			JSONObject userDetails = new JSONObject();
			userDetails.put("USER_ID", userId);
			userDetails.put("DOMAIN_LIST", domainSelectionList);
			userDetails.put("LOCALE", locale);
			userDetails.put("DOMAIN", domainName);
			userDetails.put("CURRENT_TAB", DashboardHandler.getIntegratedTabId());
			// The tab id just stored is read back with getLong, so the product name belongs to
			// that same integrated tab.
			userDetails.put("CURRENT_PRODUCT", DashboardHandler.getProductDetails(userDetails.getLong("CURRENT_TAB")).optString("PRODUCT_NAME"));
			userDetails.put("CONTEXT", request.getContextPath());
			CommonUtil.setResponseText(response, userDetails.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return forward;
	}

	/**
	 * Merges three bundles into one flat JSON map in order: system bundle, default bundle, then
	 * CLIENT bundle. JSONObject.put replaces existing keys, so a key present in several bundles
	 * ends with the CLIENT value, else the default bundle's, else the system one.
	 */
	public String getI18nKeys(HttpServletRequest request, HttpServletResponse response) {
		String forward = null;
		try {
			JSONObject i18nDataModel = new JSONObject();
			ADSResourceBundle rb = I18N.getSystemInstance().getSystemBundle(request);

			Enumeration keys = rb.getKeys();

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();

				i18nDataModel.put(key, rb.getString(key));
			}
			rb = I18N.getInstance().getBundle(request);
			keys = rb.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}
			rb = I18N.getInstance().getBundle(request, "CLIENT");
			keys = rb.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}

			CommonUtil.setResponseText(response, i18nDataModel.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return forward;
	}

	public String getGlobalDetails(HttpServletRequest request, HttpServletResponse response) {
		String forward = null;
		// Evaluated before the try block, so an exception here leaves the method instead of being
		// printed.
		boolean isMSSP = CommonUtil.isMSSP();
		try {
			// I18N_CLEAR_CACHE works as a one-shot request: it is removed only when clearCache
			// reports success, so a failed clear is tried again on the next call.
			if (CommonUtil.getProductParamValue("I18N_CLEAR_CACHE") != null) {
				if (I18N.clearCache()) {
					CommonUtil.removeProductParam(CommonUtil.getProductId(), "I18N_CLEAR_CACHE");
				}
			}
			HttpSession session = request.getSession();
			// Read with opt, so a missing LOGO_PATH gives null and the LOGO key is left out below.
			String logo = (String) PersonalizeHandler.getPersonalizeSettings(request).opt("LOGO_PATH");
			AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");

			Long userId = authObject.getUserId();
			Long localeId = I18NUtil.getLocaleId(userId);
			String locale = I18NUtil.getLocale(request).toString();
			Boolean isReportsEnabled = true;

			if (localeId != null) {
				locale = I18NUtil.getLocale(localeId, request.getLocale()).toString();
			}

			// The bundle follows the resolved locale string rather than the request, so tab labels
			// match the LOCALE sent back.
			ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(locale));
			HashMap aaaDetails = ADSRoleHandler.getAAADetails(userId, rb);
			JSONArray aaaTabs = JSONUtil.getJSONArrayFrmListOfHash((ArrayList) aaaDetails.get("AVAILABLE_TABS"));
			JSONArray availableTabs = new JSONArray();
			for (int i = 0; i < aaaTabs.length(); i++) {
				JSONObject tab = aaaTabs.getJSONObject(i);
				// A tab named config in any case is dropped only when HIDE_CONFIGURATION_TAB
				// equals "true" exactly; with the param "TRUE" or unset it is kept.
				if(!tab.optString("TAB_NAME").equalsIgnoreCase("config") || !"true".equals(CommonUtil.getProductParamValue("HIDE_CONFIGURATION_TAB"))) {
					if(!tab.optString("TAB_NAME").equalsIgnoreCase("reports") || isReportsEnabled) {
						availableTabs.put(tab);
					}	
				}
			}

			JSONObject globalDetails = new JSONObject();
			JSONObject userDetails = new JSONObject();
			userDetails.put("USER_ID", userId);
			userDetails.put("LOCALE", locale);
			userDetails.put("NAME", authObject.getUserName());
			String domainName = authObject.getDomainName();
			// True when the user's domain differs, ignoring case, from the application domain
			// name.
			userDetails.put("IS_DOMAINUSER", !domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName()));
			userDetails.put("IS_ADMIN", authObject.isAdmin());
			userDetails.put("IS_OPERATOR", authObject.isOperator());
			userDetails.put("IS_DEFAULT_ADMIN", UserHandler.isDefaultAdmin());
			userDetails.put("DATE_FORMAT", PersonalizeHandler.getDateTimeFormat(request));
			/* TwoFactor Handling */
			boolean isTwoFactorConfigured = false;
			// IS_TFA_CONFIGURED is true only when two-factor auth is switched on and the user's
			// enrollment record reports IS_ENROLLED.
			if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
				String loginName = authObject.getUserName();
				JSONObject enrollmentDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName);
				if (enrollmentDetails.optBoolean("IS_ENROLLED")) {
					isTwoFactorConfigured = true;
				}
			}
			userDetails.put("IS_TFA_CONFIGURED", isTwoFactorConfigured);
			/* End of TwoFactor Handling */
			JSONObject generalDetails = new JSONObject();
			generalDetails.put("LOCALE", locale);
			generalDetails.put("TABS", availableTabs);
			generalDetails.put("PRODUCT_ID", CommonUtil.getProductId());
			if (logo != null) {
				generalDetails.put("LOGO", "../" + logo);
			}
			generalDetails.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
			generalDetails.put("PRODUCT_NAME", CommonUtil.getProductName());
			generalDetails.put("IS_MSSP_INTEGRATED", OnPremMSSPClientUtil.isMSSPIntegrated());
			generalDetails.put("isMSSP", isMSSP);
			generalDetails.put("BUILD_ARCHITECTURE", CommonUtil.getBuildArchitecture());
			generalDetails.put("APPLICATION_DOMAIN_NAME", CommonUtil.getApplicationDomainName());

			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			// Uses get rather than opt, so a missing BROWSER_TITLE throws JSONException and no
			// response text is written.
			generalDetails.put("BROWSER_TITLE", personalizeSettings.get("BROWSER_TITLE"));
			String faviconPath = (String) personalizeSettings.opt("FAVICON_PATH");
			if (faviconPath != null) {
				generalDetails.put("FAVICON_PATH", "/" + faviconPath);
			}

			Properties demoproperties = getDemoDetails();
			// In demo mode the dates come from demo.conf and overwrite any range already held in
			// the session.
			if (demoproperties != null) {
				generalDetails.put("IS_DEMO", demoproperties.getProperty("demo.isDemo").equalsIgnoreCase("TRUE"));
				userDetails.put("startDate", demoproperties.getProperty("demo.startDate"));
				userDetails.put("endDate", demoproperties.getProperty("demo.endDate"));
				request.getSession().setAttribute("startDate", demoproperties.getProperty("demo.startDate"));
				request.getSession().setAttribute("endDate", demoproperties.getProperty("demo.endDate"));

				out.log(Level.INFO, "Product running in Demo");
			} else {
				// Outside demo mode a default range is stored only when either date is missing, so
				// a range already in the session survives later calls. Example: a first call at
				// 14:30:05 stores endDate as today 14:30:05 and startDate as today 00:00:00, both
				// as yyyy-MM-dd HH:mm:ss.
				if (request.getSession().getAttribute("startDate") == null || request.getSession().getAttribute("endDate") == null) {
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// endDate is formatted before the same Calendar is truncated to midnight for
					// startDate; swapping the steps would make both dates midnight.
					request.getSession().setAttribute("endDate", dateformat.format(calendar.getTime()));
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					request.getSession().setAttribute("startDate", dateformat.format(calendar.getTime()));
				}
				generalDetails.put("IS_DEMO", Boolean.FALSE);
				userDetails.put("startDate", request.getSession().getAttribute("startDate"));
				userDetails.put("endDate", request.getSession().getAttribute("endDate"));
			}
			globalDetails.put("userDetails", userDetails);
			globalDetails.put("generalDetails", generalDetails);
			// Notifications use the user id from the AuthUtil credential, not from authObject.
			Long loggedOnUserId = AuthUtil.getUserCredential().getUserId();
			globalDetails.put("NOTIFICATIONS",NotificationHandler.getAllNotifications(loggedOnUserId));

			if (!isMSSP) {
				JSONObject prodCompDetails = DeviceManagementUtil.getChildComponents(Log360Util.getProductId("CalvoDex EventLog Analyzer"), false, rb);
				globalDetails.put("prodCompDetails", prodCompDetails);

				Row securityPostureRow = null;
				// Non-admins skip the query and get isDashboardPromotion false; admins get true
				// when at least one CompliancePolicy row has both IS_SECURITY_POSTURE and
				// IS_ENABLED true.
				if (authObject.isAdmin()) {
					securityPostureRow = DBUtil.getFirstRow(
							"CompliancePolicy",
							new Criteria(Column.getColumn("CompliancePolicy", "IS_SECURITY_POSTURE"), true, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), true, QueryConstants.EQUAL))
							);
				}
				globalDetails.put("isDashboardPromotion", securityPostureRow != null);
				updateChildComponentInSession(request.getSession(), prodCompDetails);
			}

			globalDetails.put("helpPath", CommonUtil.getHelpPathDetails());
			Long elaProductID = CommonUtil.getProductId("CalvoDex EventLog Analyzer");
			boolean isELACompatible = false;
			boolean isAdmin = authObject.isAdmin();
			
			//for a migration status string show at log360 once migration completed.
			globalDetails.put("SHOW_MIGRATION_STATUS","NULL");
			if(isAdmin) {
				// True only when ELA is not integrated and IS_ONE_BUILD_INSTALLED is false;
				// non-admins always get false below.
				globalDetails.put("IS_ELA_NOT_INTEGRATED",!CommonUtil.isProductIntegrated(elaProductID)&&(!(CommonUtil.getProductParamBooleanValue("IS_ONE_BUILD_INSTALLED"))));//No I18N
				if(CommonUtil.isProductIntegrated(elaProductID) && JumpToHandler.isProductRunning(elaProductID)) {
					//If ELA is integrated and running, check for ELA compatibility
					try {
						// Compatible means BUILD_NUMBER 13000 or higher, and only then is the
						// migration status requested.
						isELACompatible= (VersionManager.getProductVersion(elaProductID).getInt("BUILD_NUMBER") >= 13000L);//No I18N
						if(isELACompatible) {
							RestAPI api = new RestAPI(); 
							api.execute(CommonUtil.getProductIdByTagName("ELA"), "ELA_MIGRATION_STATUS");//No I18N
							JSONObject statusJSON = new JSONObject(api.getResponseText());
							// The value goes through toString, so a JSON number or a numeric
							// string both parse. Example: 0 keeps "NULL", 45 gives the in-progress
							// message, 100 the completed one; anything above 100 also keeps
							// "NULL".
							int completedPercentage = Integer.parseInt(statusJSON.get("completedPercentage").toString());//No I18N
							if( completedPercentage > 0 && completedPercentage < 100){
								globalDetails.put("SHOW_MIGRATION_STATUS", "Log360 Migration is in-progress. Access EventLog Analyzer server to check the migration status.");//No I18N
							}
							else if (completedPercentage == 100) {
								globalDetails.put("SHOW_MIGRATION_STATUS", "Log360 Migration completed successfully");//No I18N
							}
						}
					}
					catch(Exception e) {
						// A failure after the build check leaves isELACompatible at the value it
						// already had.
						out.log(Level.SEVERE,"Exception While checking ELA's Compatibility - Unable to Get Product Version of EventLog Analyzer ", e);
					}
				}
			}
			else {
				globalDetails.put("IS_ELA_NOT_INTEGRATED",false);
			}
			// False unless the user is an admin and ELA is integrated, running and passed the
			// build check.
			globalDetails.put("IS_ELA_COMPATIBLE",isELACompatible); 
			CommonUtil.setResponseText(response, globalDetails.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return forward;
	}

	/**
	 * Returns null when demo mode is off, conf/demo.conf under server.home is missing, any of the
	 * three demo keys is absent, demo.isDemo is not true ignoring case, or reading fails. None of
	 * these null results is cached.
	 */
	public static Properties getDemoDetails() {
		if (!CommonUtil.isDemo()) {
			return null;
		}

		if (demoDetails != null) {
			return demoDetails;
		}
		try {
			String fileHome = System.getProperty("server.home") + File.separator + "conf";
			File installFile = new File(fileHome + File.separator + "demo.conf");

			if (!installFile.exists()) {
				return null;
			}
			Properties details = new Properties();
			try (FileInputStream inputStream = new FileInputStream(installFile)) {
				details.load(inputStream);
			}

			if (!(details.containsKey("demo.isDemo") && details.containsKey("demo.startDate") && details.containsKey("demo.endDate"))) {
				out.log(Level.INFO, "No Demo Details Found");
				return null;
			}

			out.log(Level.INFO, "Returning Demo Details");

			if (!details.getProperty("demo.isDemo").equalsIgnoreCase("true")) {
				return null;
			}
			// Cache only complete, enabled demo details
			demoDetails = details;
			return demoDetails;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Always writes a JSON object, empty unless product.conf sets product.is_aws to true and the
	 * license code is "F" ignoring case; then it holds topBannerData with four localized strings
	 * and showTopBanner true.
	 */
	public String getTopBannerDetails(HttpServletRequest request, HttpServletResponse response) {

		String forward = null;
		
		JSONObject responseJSON = new JSONObject();

		String confFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product.conf";

		// Make topBannerData JSONObject to add every value necessary for showing content in banner
		
		JSONObject topBannerData = new JSONObject();
		
		Properties props = StartupUtil.getProperties(confFileName);
		
		String licenseCode = LicenseManager.getLicenseCode();

		if ("true".equalsIgnoreCase(props.getProperty("product.is_aws")) && "F".equalsIgnoreCase(licenseCode)) {
			try {
				ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
				
				topBannerData.put("textBeforeLink",
						resourceBundle.getString("log360.aws.license_text_before_link"));
				topBannerData.put("isLinkNeeded", true);
				topBannerData.put("linkText", resourceBundle.getString("log360.aws.license_link_text"));
				topBannerData.put("linkValue", resourceBundle.getString("log360.aws.license_link"));
				topBannerData.put("textAfterLink",
						resourceBundle.getString("log360.aws.license_text_after_link"));
				topBannerData.put("isCloseButtonNeeded", true);
				
				// Both keys are added only after every bundle lookup succeeds, so if a lookup
				// throws, the response stays {}.
				responseJSON.put("topBannerData", topBannerData);
				
				// Boolean telling the UI whether the top banner content should be shown
				
				responseJSON.put("showTopBanner", true);
			} catch (Exception ex) {
				out.log(Level.SEVERE, "Exception while setting values in banner data : ", ex);
			}
		}
		
		CommonUtil.setResponseJSON(response, responseJSON.toString());
		return forward;
	}

	/**
	 * Writes "true" or "false"; when no license is purchased, non-MSSP installs fall back to
	 * whether any product is licensed, while MSSP keeps the first answer.
	 */
	public String isLicensePurchased(HttpServletRequest request, HttpServletResponse response) {
		boolean isLicensePurchased = LicenseHandler.isLicensePurchased();
		if (!isLicensePurchased) {
			if (!CommonUtil.isMSSP()) {
				isLicensePurchased = LicenseHandler.isAnyProductLicensed();
			}
		}
		CommonUtil.setResponseText(response, String.valueOf(isLicensePurchased));
		return null;
	}

	private static void updateChildComponentInSession(HttpSession session, JSONObject prodCompDetails) {
		try {
			// Set only when missing or "-1", so a component already chosen in the session is kept;
			// an absent SELECTED_COMPONENT stores "-1", which the next call fills again.
			if (session.getAttribute("selectedProdComp") == null || session.getAttribute("selectedProdComp").equals("-1")) {
				session.setAttribute("selectedProdComp", String.valueOf(prodCompDetails.optLong("SELECTED_COMPONENT", -1)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	
	/**
	 * Writes the status only when ELA is integrated; otherwise nothing is written.
	 */
	public void getMigrationStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
 		out.log(Level.INFO, "Get migration status from ELA"); //No I18N
	    try {

			if (CommonUtil.isProductIntegrated(CommonUtil.getProductId("CalvoDex EventLog Analyzer"))) {
		 		RestAPI api = new RestAPI();
				api.execute(CommonUtil.getProductIdByTagName("ELA"), "ELA_MIGRATION_STATUS");//No I18N
				// The reply is parsed as JSON before being passed on, so a non-JSON reply ends in
				// the catch with nothing written.
				JSONObject statusJSON = new JSONObject(api.getResponseText());

				CommonUtil.setResponseJSON(response, statusJSON);
			}
			
		} catch(Exception e) {
			out.log(Level.SEVERE, "Exception occurred during migration status fetch from ELA", e); //No I18N
		}
	}

}
