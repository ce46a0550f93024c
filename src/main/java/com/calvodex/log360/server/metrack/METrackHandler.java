/*
 * Gathers usage, licensing, feature, compliance, login and device-allocation data for the METrack
 * tracker, mostly as Vectors holding one Properties per record, and switches the tracking
 * scheduler on or off. Most getters read persistence tables directly, some ask integrated products
 * over RestAPI, and nearly every method catches its own exceptions, logs them and returns whatever
 * it built before the failure. getIntegratedProductsData seeds each product record with
 * initTrackingData and then lets the private set* helpers overwrite keys in a fixed order, so a
 * later helper wins on a shared key. getComplianceAnalyzerDetails,
 * getLoginDetailsWithRequestOrigin, getDeviceAllocationEntries and getTechnicianManagementCount
 * empty a tracking table after reading it, so call order matters: getComplianceEntries must run
 * before getComplianceAnalyzerDetails, which clears the METrackerCompliance counters both of them
 * read.
 */
package com.calvodex.log360.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.feedback.FeedbackUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.reports.ReportsHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.ProductActivation.ProductActivationHandler;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCUtil;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members, so no per-instance state exists; the shared pieces are the logger and
 * the device allocation table and column name constants.
 */
public class METrackHandler {

	/**
	 * Every message goes to the shared ADSLogger, and most caught exceptions are logged at INFO
	 * rather than thrown, so callers see only smaller or emptier results when something fails.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Table and column names for the per-product device allocation row used by
	 * updateDeviceAllocationCount, updateDeviceAllocationStatus and getDeviceAllocationEntries;
	 * the column constants also serve as the keys of the Properties records that
	 * getDeviceAllocationEntries returns.
	 */
	private static final String METRACKER_DEVICE_ALLOCATION = "METrackerDeviceAllocation";
	private static final String PRODUCT_ID = "PRODUCT_ID";
	private static final String ALLOCATED_DEVICE_COUNT = "ALLOCATED_DEVICE_COUNT";
	private static final String TOTAL_DEVICE_COUNT = "TOTAL_DEVICE_COUNT";
	private static final String DEVICE_ALLOCATION_ENABLED = "DEVICE_ALLOCATION_ENABLED";

	/**
	 * Looks up the Scheduled_Task row with the given id, and only when one exists sets
	 * ADMIN_STATUS to 4, writes it back and disables METrack. When no row matches, nothing changes
	 * and METrack is not told. Any failure is logged and swallowed, so the caller cannot tell
	 * whether the update happened.
	 */
	public static void disableScheduler(long scheduleId) {
		try {
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
			if (!obj.isEmpty()) {
				Row r = obj.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", new Integer(4));
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
				out.log(Level.INFO, "Scheduler Disabled for " + scheduleId);
				// Runs only after the database update returns; if update throws, the catch skips
				// this call and METrack stays in its previous state.
				METrack.disable();
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Mirrors disableScheduler with ADMIN_STATUS 3: the same lookup, write-back and swallowed
	 * failure, and METrack.enable() runs only when the row exists and the update did not throw.
	 */
	public static void enableScheduler(long scheduleId) {

		try {

			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
			if (!obj.isEmpty()) {
				Row r = obj.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", new Integer(3));
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
				out.log(Level.INFO, "Scheduler enabled for " + scheduleId);
				METrack.enable();
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Copies the configured proxy into the lowercase keys host, port, username and password.
	 * Returns null when ProxyHandler reports no proxy.
	 */
	public static Properties getProxySettings() {
		JSONObject proxy = ProxyHandler.getProxySettings();
		Properties proxySettings = null;
		try {
			if (proxy != null) {
				proxySettings = new Properties();
				// JSONObject.get throws when a key is missing. The catch then logs it, and the
				// partly filled Properties is still returned, holding only the fields copied
				// before the missing one.
				proxySettings.put("host", proxy.get("SERVER_NAME"));
				proxySettings.put("port", proxy.get("PORT"));
				proxySettings.put("username", proxy.get("USER_NAME"));
				proxySettings.put("password", proxy.get("PASSWORD"));
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
		return proxySettings;
	}

	/**
	 * Builds one record per ADSRUMAudit row, each an applied update with its version, build,
	 * formatted time, status and product name from ADSProducts. If the previous upgrade of the
	 * running product failed, the row for that failed build also gets a LOGS_URL, produced by
	 * uploading logs when BonitasUpload has not yet recorded an upload for that build.
	 */
	public static Vector<Properties> getRoboUpdateData() {

		Vector<Properties> adsVec = new Vector<Properties>();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String productName = CommonUtil.getProductName();
			// Stays null unless a failed upgrade with a BUILD_NO is recorded, and while it is null
			// the log upload branch is off for every row.
			Long lastFailedPPM = null;
			if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
				JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
				if (failedDetails.has("BUILD_NO")) {
					lastFailedPPM = failedDetails.getLong("BUILD_NO");
				}
			}
			// Formats as day, full month name and year, then the AM/PM marker and 24-hour time, in
			// the default locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
			Column pIDCol = Column.getColumn("ADSProducts", "PRODUCT_ID");
			// Both tables are read whole with no criteria; the product row for each audit row is
			// then found in memory.
			DataObject obj = CommonUtil.getPersistence().get(
					Arrays.asList(new String[] { "ADSRUMAudit", "ADSProducts" }), (Criteria) null);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows("ADSRUMAudit");
				while (it.hasNext()) {
					Properties pro = new Properties();
					Row ruRow = (Row) it.next();
					// If an audit row's PRODUCT_ID has no ADSProducts row, pRow is null and
					// reading its name throws. The outer catch then ends the loop, and the records
					// added so far are still returned.
					Row pRow = obj.getRow("ADSProducts", new Criteria(pIDCol, ruRow.get("PRODUCT_ID"), QueryConstants.EQUAL));
					Long rumBuildNo = (Long) ruRow.get("BUILD_NO");
					Date installedOn = new Date(((Long) ruRow.get("UPDATED_TIME")).longValue());
					String rumProductName = (String) pRow.get("PRODUCT_NAME");

					pro.put("PRODUCT_NAME", pRow.get("PRODUCT_NAME"));
					pro.put("VERSION", ruRow.get("VERSION"));
					pro.put("BUILD_NO", rumBuildNo);
					pro.put("UPDATED_TIME", dateFormat.format(installedOn));
					pro.put("STATUS_FIELD", ruRow.get("STATUS"));
					pro.put("STATUS_MESSAGE", ruRow.get("STATUS_MESSAGE"));
					// All three must hold: this row is the failed build, it belongs to the running
					// product rather than another product, and its logs were not uploaded yet.
					// compareTo compares the Long values themselves, not the boxed references.
					if ((lastFailedPPM != null) && (rumBuildNo.compareTo(lastFailedPPM) == 0)
							&& productName.equalsIgnoreCase(rumProductName)
							&& !BonitasUpload.isLogsUploaded(rumBuildNo)) {
						// The same bundle string serves as both sender and recipient of the upload
						// message.
						String fromAddress = rb.getString("ads.common.text.email");
						String toAddress = rb.getString("ads.common.text.email");

						String failedBuildNo = ruRow.get("BUILD_NO").toString();
						String messageContent = "PPM Migration has been failed for the Customer - "
								+ new ZCUtil().getCreatorId();
						String logURL = BonitasUpload.uploadAndGetBonitasURL(fromAddress, toAddress, messageContent,
								false, failedBuildNo);

						// NA marks an attempted upload that returned no URL; rows off the failed
						// build get no LOGS_URL key at all.
						pro.put("LOGS_URL", logURL != null ? logURL : "NA");
					}
					adsVec.add(pro);
				}
			}
			out.log(Level.INFO, "Robo Update : " + adsVec);

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}

		return adsVec;
	}

	/**
	 * Produces the product-level records in three groups. REMOVED placeholders come first, then
	 * one record per integrated product other than the running one. Last, and only when this is
	 * the parent product, comes a record for the running product itself. A RestAPI failure for one
	 * product falls back to setCentralizedFeaturesData for that product only. Any other exception
	 * ends the method and returns the records built so far.
	 */
	public static Vector<Properties> getIntegratedProductsData() {

		Vector<Properties> adsVec = new Vector<Properties>();
		// Names of products with report tracking; only these get REPORTS_CLICKS and
		// NO_OF_REPORTS_CUSTOMIZED overwritten, and the others keep the zeros from
		// initTrackingData.
		List reportProducts = ReportsHandler.reportProducts;
		try {
			// Removed-product placeholders are appended before any other record, so they lead the
			// result.
			setRemovedProducts(adsVec);

			ADSResourceBundle rb = I18N.getInstance().getBundle();
			// Fetched once and handed to setReverseProxyDetails for every product, including the
			// running one.
			JSONArray reverseProxyConfigArray = ReverseProxyHandler.getAllConfig(null, null);

			// Excludes the running product by name, because the parent branch below reports it
			// separately.
			Criteria crit = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(),
					QueryConstants.NOT_EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(
					Arrays.asList(new String[] { "ADSProductDetails", "ADSProducts" }), crit);
			if (!obj.isEmpty() && obj.containsTable("ADSProductDetails")) {
				Iterator it = obj.getRows("ADSProductDetails");
				while (it.hasNext()) {
					Properties pro = new Properties();
					initTrackingData(pro);
					Row proDetRow = (Row) it.next();
					Long productId = (Long) proDetRow.get("PRODUCT_ID");

					Row proRow = obj.getRow("ADSProducts",
							new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
					String prodName = (String) proRow.get("PRODUCT_NAME");
					pro.put("INTEGRATED_PRODUCT", prodName);
					pro.put("STATUS_FIELD", "INTEGRATED");

					// Products that answer GET_METRACK_DATA fill product and feature keys from the
					// response. If the call or either lookup throws, keys already written by
					// setProductData stay, and the fallback only adds the backup and update flags.
					// All remaining feature keys keep their initTrackingData defaults.
					try {
						RestAPI api = new RestAPI();
						api.execute(productId, "GET_METRACK_DATA", new Properties());
						JSONObject response = api.getResponseJSON();
						setProductData(response.getJSONObject("PRODUCT_DATA"), pro);
						setFeaturesData(response.getJSONObject("FEATURES_DATA"), pro);

					} catch (Exception e) {
						out.log(Level.INFO, "METrack Data API not supported for productID :" + productId);
						setCentralizedFeaturesData(productId, pro);
					}
					// Click counts come from the shared Tracker keyed by product name; a missing
					// count reads as 0.
					JSONObject productUsageData = Tracker.productUsageTracker
							.getClickData(CommonUtil.getProductName(productId.toString()));
					pro.put("JUMP_TO_CLICKS", productUsageData.optInt("JUMPTO_USAGE_COUNT", 0));
					pro.put("APPS_PANE_CLICKS", productUsageData.optInt("APPSPANE_USAGE_COUNT", 0));

					if (reportProducts.contains(prodName)) {
						setReportData(productId, pro);
					}
					// Order matters here: setProductLicenseDetails writes VERSION and BUILD_NO
					// after setProductData did, so the license values replace those from
					// GET_METRACK_DATA.
					setProductLicenseDetails(productId, pro);
					setProductActivationDetails(productId, pro);
					setDashboardData(productId, pro);
					setReverseProxyDetails(productId, reverseProxyConfigArray, pro);
					setSyncedHostsCount(productId, pro);

					adsVec.add(pro);
				}
			}
			// Only the parent product adds a record for itself, built from local calls instead of
			// RestAPI.
			if (CommonUtil.isParentProduct()) {
				Properties pro = new Properties();
				initTrackingData(pro);
				// Calls the framework class that shares this class's simple name, which is why the
				// fully qualified name is written out.
				setProductData(com.calvodex.ads.fw.metrack.METrackHandler.getProductData(), pro);
				setFeaturesData(getFeaturesData(), pro);
				setReverseProxyDetails(CommonUtil.getProductId(), reverseProxyConfigArray, pro);
				setSSLUploadCount(pro);
				setChangeDBData(CommonUtil.getProductId(), pro);
				setReportsCustomizationData(pro);
				
				JSONObject licenseDetails = LicenseHandler.getLicenseDetails();
				// The code is lowercased, then r, t and f map to Registered, Trial and Free; any
				// other code passes through lowercased.
				String lCode = licenseDetails.optString("LICENSE_TYPE_CODE").toLowerCase();
				String licenseTypeCode = lCode.equals("r") ? "Registered"
						: lCode.equals("t") ? "Trial" : lCode.equals("f") ? "Free" : lCode;
				
				JSONObject ipRestrictionSettings = IPRestrictionHandler.getSettings();
            	// getBoolean throws if either flag is missing. That aborts the parent record
            	// through the outer catch, while the integrated-product records already collected
            	// are still returned.
            	pro.put("IP_RESTRICTION", ipRestrictionSettings.getBoolean("IS_ENABLED"));
            	pro.put("URL_BASED_IP_RESTRICTION", ipRestrictionSettings.getBoolean("IS_URL_ENABLED"));
				pro.put("INTEGRATED_PRODUCT", CommonUtil.getProductName());
				pro.put("LICENSE_TYPE", licenseTypeCode);
				// Overwrites the VERSION that setProductData wrote above with the running
				// product's own version string.
				pro.put("VERSION", CommonUtil.getProductVerion());
				// The license type is used as a resource bundle key, so the stored category is the
				// translated text.
				pro.put("LICENSE_CATEGORY", rb.getString(licenseDetails.optString("LICENSE_TYPE", "NA")));
				pro.put("EXPIRY_DATE", licenseDetails.optString("EXPIRY_DATE", "NA"));
				pro.put("PRO_METRACK_CID", new ZCUtil().getCreatorId());
				pro.put("STATUS_FIELD", "INTEGRATED");
				pro.put("CUSTOM_JSON", getCustomTrackJson());
				
				adsVec.add(pro);
			}
			out.log(Level.INFO, "Integrated Products : " + adsVec);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
		return adsVec;
	}

	/**
	 * Collects the running product's feature flags into one JSONObject whose keys match what
	 * setFeaturesData reads. An exception stops collection and returns the keys gathered so far,
	 * and setFeaturesData supplies defaults for the rest.
	 */
	public static JSONObject getFeaturesData() {
		JSONObject details = new JSONObject();
		try {
			JSONObject captchaSettings = CaptchaHandler.getLogonCaptchaSettings();

			details.put("IS_NTLM_ENABLED", NTLMSSOUtil.getMETrackDetails());
			details.put("AUTO_BACKUP", AutoBackupHandler.getMETrackDetails());
			details.put("SMARTCARD_CONFIG", SmartCardHandler.getSmartCardAuditData());
			details.put("IS_AUTO_UPDATE_ENABLED",
					RoboUpdateHandler.getSchedulerSettings().optBoolean("ENABLE_UPDATE", false));
			// SHOW_LOGIN_CAPTCHA holds a JSON string that is parsed here. Captcha counts as
			// enabled only when its PARAM_VALUE is the text true, in any case; a missing key gives
			// false without parsing.
			details.put("IS_LOGIN_CAPTCHA_ENABLED",
					captchaSettings.has("SHOW_LOGIN_CAPTCHA") && new JSONObject(
							captchaSettings.optString("SHOW_LOGIN_CAPTCHA"))
									.optString("PARAM_VALUE").equalsIgnoreCase("true"));
			details.put("IS_BLOCK_USER_ENABLED", AuthConfigHandler.getBlockUserSettings().optBoolean("IS_ENABLED"));
			details.put("FEEDBACK_STATUS", FeedbackUtil.getFeedbackTrackingStatus());

			// When two-factor is off, the four keys still get explicit values, so they are present
			// either way.
			if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
				details.put("IS_TFA_ENABLED", true);
				details.put("TFA_ENROLLED_USERS_COUNT", ADSTwoFactorHandler.getTFAEnabledUsersCount());
				details.put("TFA_ENABLED_MODES", ADSTwoFactorHandler.getTFAEnabledModes());
				details.put("SMS_PROVIDER", SMSHandler.getSMSSettings().optString("SELECTED_PROVIDER", "NA"));
			} else {
				details.put("IS_TFA_ENABLED", false);
				details.put("TFA_ENROLLED_USERS_COUNT", 0);
				details.put("TFA_ENABLED_MODES", "NA");
				details.put("SMS_PROVIDER", "NA");
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Error While fetching features details ", e);
		}
		return details;
	}

	/**
	 * Merges the license fields of the running product and each integrated product into one
	 * Properties, returned as a one-element Vector. Output field names come from a per-product
	 * mapping table, so two products mapping to the same field name overwrite each other. The
	 * Vector holds the Properties even when an exception cut collection short.
	 */
	public static Vector<Properties> getLicenseDetails() {
		Vector<Properties> adsVec = new Vector<Properties>();
		Properties pro = new Properties();
		try {

			// The running product is processed first, so an integrated product with the same field
			// name replaces its value.
			setIntegratedProductLicenseDetails(CommonUtil.getProductId(), pro);

			Criteria crit = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(),
					QueryConstants.NOT_EQUAL);

			DataObject obj = CommonUtil.getPersistence().get(
					Arrays.asList(new String[] { "ADSProductDetails", "ADSProducts" }), crit);

			if (!obj.isEmpty() && obj.containsTable("ADSProductDetails")) {
				Iterator it = obj.getRows("ADSProductDetails");

				while (it.hasNext()) {
					Row proDetRow = (Row) it.next();
					Long productId = (Long) proDetRow.get("PRODUCT_ID");

					setIntegratedProductLicenseDetails(productId, pro);
				}

			}

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
		adsVec.add(pro);
		return adsVec;
	}

	/**
	 * Each mapping row gives an output field name, an optional path of up to two keys into the raw
	 * license JSON (CHOOSE_KEY_1, then CHOOSE_KEY_2), a final KEY and a FORMAT. The value found is
	 * converted by changeFormatForMETrack before it is stored.
	 */
	private static void setIntegratedProductLicenseDetails(Long productId, Properties pro) {

		try {
			JSONObject license = LicenseHandler.getLicenseRawDetails(productId);
			Criteria crit = new Criteria(Column.getColumn("LOG360METLicenseFieldInfo", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("LOG360METLicenseFieldInfo", crit);

			String data = null;

			if (!dobj.isEmpty()) {
				Iterator itr = dobj.getRows("LOG360METLicenseFieldInfo");
				while (itr.hasNext()) {
					// detail restarts from the license root for every row, so one row's path does
					// not carry over into the next.
					JSONObject detail = license;
					Row row = (Row) itr.next();
					String fieldName = (String) row.get("MET_FIELD_NAME");
					String mainComponent = (String) row.get("CHOOSE_KEY_1");
					String component = (String) row.get("CHOOSE_KEY_2");
					String properties = (String) row.get("KEY");
					String format = (String) row.get("FORMAT");

					// A row without a KEY has no value to read. If its FORMAT is STATUS it records
					// true, showing the license was read; otherwise the row is skipped.
					if ((properties == null) || "".equalsIgnoreCase(properties)) {
						if ((format != null) && ("STATUS".equalsIgnoreCase(format))) {
							pro.put(fieldName, true);
						}
						continue;
					}

					// Missing path keys are tolerated: the walk stops at the deepest level that
					// exists, and KEY is looked up there. The first level must be a JSONObject, or
					// the cast throws into the catch path. The second level is stored as a JSON
					// string and is parsed.
					if (mainComponent != null) {
						if (detail.has(mainComponent)) {
							detail = (JSONObject) detail.get(mainComponent);
							if (component != null) {
								if (detail.has(component)) {
									detail = new JSONObject((String) detail.get(component));
								}
							}
						}
					}

					// The value is cast to String, so a non-string value throws into the catch
					// path; a KEY absent from detail simply leaves the field unset.
					if (detail.has(properties)) {
						data = (String) detail.get(properties);
						data = changeFormatForMETrack(data, format);
						pro.put(fieldName, data);
					}
				}
			}
		} catch (Exception e) {
			// On any failure, including getLicenseRawDetails throwing, the product's first
			// STATUS-format field is set to false instead of true. Fields written earlier in the
			// loop stay as they are.
			try {
				Criteria crit = new Criteria(Column.getColumn("LOG360METLicenseFieldInfo", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				crit = crit.and(
						new Criteria(Column.getColumn("LOG360METLicenseFieldInfo", "FORMAT"), "STATUS", QueryConstants.EQUAL));
				DataObject dobj = CommonUtil.getPersistence().get("LOG360METLicenseFieldInfo", crit);
				String data = null;
				if (!dobj.isEmpty()) {
					Row row = dobj.getFirstRow("LOG360METLicenseFieldInfo");
					String fieldName = (String) row.get("MET_FIELD_NAME");
					pro.put(fieldName, false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
		out.log(Level.FINE, "setIntegratedProductLicenseDetails pro after product " + productId + "-->" + pro);

	}

	/**
	 * Converts per FORMAT. DATE goes through changeDateFormatForMETrack. LICENSE_TYPE maps f, t
	 * and r, in any case, to Free, Trial and Registered and passes other codes through. NUMBER
	 * keeps text that parses as an int. Any other or null FORMAT returns the data unchanged.
	 */
	private static String changeFormatForMETrack(String data, String format) {

		if ("DATE".equalsIgnoreCase(format)) {
			data = changeDateFormatForMETrack(data);
		} else if ("LICENSE_TYPE".equalsIgnoreCase(format)) {
			data = data.equalsIgnoreCase("f") ? "Free"
					: (data.equalsIgnoreCase("t") ? "Trial" : data.equalsIgnoreCase("r") ? "Registered" : data);
		} else if ("NUMBER".equalsIgnoreCase(format)) {
			// For example, 250 stays 250, while 2.5, unlimited, or 3000000000 (beyond the int
			// range) all become -1.
			try {
				Integer.parseInt(data);
			} catch (NumberFormatException ex) {
				data = "-1";
			}
		}
		return data;
	}

	/**
	 * Parses month-name, day, year text and re-emits it as day-month-year, both with English month
	 * names. Returns null when the input does not match, and the caller stores that null.
	 */
	private static String changeDateFormatForMETrack(String expiryDate) {

		String formatedDate = null;
		Date date;
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range day rolls over into a
			// later month instead of failing the parse.
			date = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).parse(expiryDate);
			formatedDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(date.getTime());
		} catch (Exception ex) {
			out.log(Level.INFO,
					"setIntegratedProductLicenseDetails(). Error occurred while parsing expiryDate: " + expiryDate);
		}
		return formatedDate;

	}

	/**
	 * Counts the ADSHostDetails rows joined to the product's ADSProductDetails row, matching
	 * SEQUENCE_ID to PRODUCT_SEQ_NUMBER. On failure the count stays 0, and SYNCED_HOST_COUNT is
	 * written either way.
	 */
	private static void setSyncedHostsCount(Long productId, Properties pro) {
		int host_count = 0;
		DataObject dobj = null;
		try {
			Table table = new Table("ADSProductDetails");
			SelectQueryImpl hostQuery = new SelectQueryImpl(table);
			hostQuery.addSelectColumn(new Column("ADSProductDetails", "*"));
			hostQuery.addSelectColumn(new Column("ADSHostDetails", "*"));

			Join hostJoin = new Join("ADSProductDetails", "ADSHostDetails", new String[] { "SEQUENCE_ID" },
					new String[] { "PRODUCT_SEQ_NUMBER" }, Join.INNER_JOIN);

			hostQuery.addJoin(hostJoin);
			Criteria c = new Criteria(new Column("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			hostQuery.setCriteria(c);

			dobj = DataAccess.get(hostQuery);

			host_count = dobj.size("ADSHostDetails");
			// Any negative size is clamped to 0.
			host_count = (host_count > 0) ? host_count : 0;

		} catch (Exception e) {
			e.printStackTrace();
		}
		pro.put("SYNCED_HOST_COUNT", Integer.valueOf(host_count));
	}

	/**
	 * REMOVED_PRODUCTS is a JSON object keyed by product id as text. Each ADSProducts row whose id
	 * is a key there yields a REMOVED placeholder with NA in its version and license fields. When
	 * the parameter is absent nothing is added; malformed JSON is logged and also adds nothing.
	 */
	private static void setRemovedProducts(Vector adsVec) {
		try {
			String removedProducts = CommonUtil.getProductParamValue("REMOVED_PRODUCTS");
			if (removedProducts != null) {
				JSONObject removedList = new JSONObject(removedProducts);
				DataObject obj = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
				Iterator it = obj.getRows("ADSProducts");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					// The id is turned into text so it can be compared with the JSON keys.
					String productId = row.get("PRODUCT_ID").toString();
					if (removedList.has(productId)) {
						Properties pro = new Properties();
						pro.put("INTEGRATED_PRODUCT", row.get("PRODUCT_NAME"));
						pro.put("VERSION", "NA");
						pro.put("BUILD_NO", "NA");
						pro.put("LICENSE_CATEGORY", "NA");
						pro.put("LICENSE_TYPE", "NA");
						pro.put("EXPIRY_DATE", "NA");
						pro.put("STATUS_FIELD", "REMOVED");
						pro.put("PRO_METRACK_CID", "NA");
						adsVec.add(pro);
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Fills the license keys for one integrated product from its component details. On any
	 * exception the catch sets all six keys to NA together, so a failure partway through leaves no
	 * mix of real and missing values.
	 */
	private static void setProductLicenseDetails(Long productId, Properties pro) {
		try {

			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject license = LicenseHandler.getComponentDetails(null, productId);

			String lCode = license.optString("LICENSE_TYPE_CODE").toLowerCase();
			String licenseTypeCode = lCode.equals("f") ? "Free"
					: (lCode.equals("t") ? "Trial" : lCode.equals("r") ? "Registered" : lCode);

			pro.put("LICENSE_TYPE", licenseTypeCode);

			// VERSION and BUILD_NO are used as resource bundle keys; BUILD_NO is looked up only
			// when present, otherwise it is NA.
			pro.put("VERSION", rb.getString(license.optString("VERSION", "NA")));
			pro.put("BUILD_NO", license.has("BUILD_NO") ? rb.getString(license.optString("BUILD_NO")) : "NA");
			pro.put("LICENSE_CATEGORY", rb.getString(license.optString("LICENSE_TYPE", "NA")));
			pro.put("EXPIRY_DATE", license.optString("EXPIRY_DATE", "NA"));
			pro.put("PRO_METRACK_CID", license.optString("PRODUCT_CID", "NA"));
		} catch (Exception e) {
			pro.put("LICENSE_TYPE", "NA");
			pro.put("VERSION", "NA");
			pro.put("BUILD_NO", "NA");
			pro.put("LICENSE_CATEGORY", "NA");
			pro.put("EXPIRY_DATE", "NA");
			pro.put("PRO_METRACK_CID", "NA");
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * An exception from the activation check is not caught here; it reaches
	 * getIntegratedProductsData's outer catch and ends that loop.
	 */
	private static void setProductActivationDetails(Long productId, Properties prop) {
		boolean isProductActivated = ProductActivationHandler.isProductActivated(productId);
		prop.put("IS_ACTIVATED", isProductActivated);
	}

	/**
	 * Reads the first ADSSSLToolTracking row. With no row, SSL_UPLOAD_TYPES keeps its NA default.
	 * Exceptions propagate to the caller.
	 */
	private static void setSSLUploadCount(Properties pro) throws Exception {
		JSONObject obj = new JSONObject();
		String table = "ADSSSLToolTracking";

		DataObject dataObject = CommonUtil.getPersistence().get(table, (Criteria) null);
		Row row = dataObject.getRow(table);

		if (row != null) {
			Long zipCount = (Long) row.get("ZIP_UPLOAD_COUNT");
			Long certFileCount = (Long) row.get("CERT_FILE_UPLOAD_COUNT");
			Long contentCount = (Long) row.get("CERT_CONTENT_UPLOAD_COUNT");

			// A zero counter is put as null, and org.json removes a key put with null, so only
			// non-zero upload types appear; counts 3, 0 and 1 give ZIP 3 and CERT_CONTENT 1.
			obj.put("ZIP", zipCount.longValue() != 0L ? zipCount : null);
			obj.put("CERT_FILE", certFileCount.longValue() != 0L ? certFileCount : null);
			obj.put("CERT_CONTENT", contentCount.longValue() != 0L ? contentCount : null);
			pro.setProperty("SSL_UPLOAD_TYPES", obj.toString());
		}
	}

	/**
	 * Every key is overwritten even when prodData lacks it, so the initTrackingData defaults for
	 * these keys do not survive this call.
	 */
	private static void setProductData(JSONObject prodData, Properties pro) throws Exception {
		pro.put("LAST_LOGON_TIME", prodData.optString("LAST_LOGON_TIME"));
		pro.put("VERSION", prodData.optString("VERSION"));
		pro.put("BUILD_NO", prodData.optString("BUILD_NO"));
		pro.put("DB_NAME", prodData.optString("DB_NAME"));
		pro.put("JRE_VERSION", prodData.optString("JRE_VERSION"));
		pro.put("HTTPS_ENABLED", prodData.optBoolean("HTTPS"));
	}

	/**
	 * Accepts two shapes: the SMARTCARD_CONFIG and AUTO_BACKUP values that getFeaturesData
	 * produces, or the flag names IS_SMART_CARD_ENABLED and IS_AUTO_BACKUP_ENABLED. The former
	 * wins when present.
	 */
	private static void setFeaturesData(JSONObject featuresData, Properties pro) throws Exception {
		pro.put("IS_NTLM_ENABLED", featuresData.optString("IS_NTLM_ENABLED", "NA"));
		pro.put("IS_TFA_ENABLED", featuresData.optBoolean("IS_TFA_ENABLED"));
		pro.put("TFA_ENROLLED_USERS_COUNT", featuresData.optInt("TFA_ENROLLED_USERS_COUNT"));
		pro.put("TFA_ENABLED_MODES", featuresData.optString("TFA_ENABLED_MODES", "NA"));
		pro.put("SMS_PROVIDER", featuresData.optString("SMS_PROVIDER"));

		if (featuresData.has("SMARTCARD_CONFIG")) {
			pro.put("IS_SMART_CARD_ENABLED", featuresData.optString("SMARTCARD_CONFIG"));
		} else {
			pro.put("IS_SMART_CARD_ENABLED", featuresData.optBoolean("IS_SMART_CARD_ENABLED"));
		}

		if (featuresData.has("AUTO_BACKUP")) {
			String autoBackup = featuresData.optString("AUTO_BACKUP");
			// Stored as a Boolean only when the text is true or false in any case; any other text
			// is stored as it is.
			if (autoBackup.equalsIgnoreCase("true") || autoBackup.equalsIgnoreCase("false")) {
				pro.put("IS_AUTO_BACKUP_ENABLED", Boolean.valueOf(autoBackup));
			} else {
				pro.put("IS_AUTO_BACKUP_ENABLED", autoBackup);
			}
		} else {
			pro.put("IS_AUTO_BACKUP_ENABLED", featuresData.optBoolean("IS_AUTO_BACKUP_ENABLED"));
		}

		pro.put("IS_AUTO_UPDATE_ENABLED", featuresData.optBoolean("IS_AUTO_UPDATE_ENABLED"));
		// The input key IS_LOGIN_CAPTCHA_ENABLED is stored under IS_CAPTCHA_ENABLED.
		pro.put("IS_CAPTCHA_ENABLED", featuresData.optBoolean("IS_LOGIN_CAPTCHA_ENABLED"));
		pro.put("IS_BLOCK_USER_ENABLED", featuresData.optBoolean("IS_BLOCK_USER_ENABLED"));
		pro.put("FEEDBACK_STATUS", featuresData.optString("FEEDBACK_STATUS"));
	}

	/**
	 * Dashboard click count from the shared Tracker, keyed by product id.
	 */
	private static void setDashboardData(Long productId, Properties pro) {
		pro.put("DASHBOARD_CLICKS", Tracker.dashboardUsageTracker.getClickCount(productId));
	}

	private static void setReportData(Long productId, Properties pro) {
		pro.put("REPORTS_CLICKS", Tracker.reportsTracker.getCount(productId));
		pro.put("NO_OF_REPORTS_CUSTOMIZED", Tracker.reportsTracker.getCustomizedCount(productId));
	}

	/**
	 * Fallback for products that do not answer GET_METRACK_DATA: backup and update scheduler
	 * states are requested separately, and each defaults to false on failure.
	 */
	private static void setCentralizedFeaturesData(Long productId, Properties pro) {
		pro.put("IS_AUTO_BACKUP_ENABLED", isBackupEnabled(productId));
		pro.put("IS_AUTO_UPDATE_ENABLED", isRoboUpdateEnabled(productId));
	}

	/**
	 * Returns one Properties whose REPORT_DETAILS is a JSON array with one entry per tracking row,
	 * holding product name, access count and report name. The left join keeps tracking rows with
	 * no ADSReports match. For those, the name comes from ReportsHandler, and it is left out if
	 * still unknown. The DataSet and connection are closed in finally.
	 */
	static Vector<Properties> getReportsUsage() {
		Vector<Properties> reportVec = new Vector<Properties>();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery reportQuery = new SelectQueryImpl(Table.getTable("ADSReportsTracking"));
			reportQuery.addJoin(new Join("ADSReportsTracking", "ADSReports", new String[] { "REPORT_ID", "MENU_ID" },
					new String[] { "REPORT_ID", "MENU_ID" }, Join.LEFT_JOIN));
			
			// DISTINCT on the first select column applies to the whole selected row in SQL, not
			// just to REPORT_NAME.
			Column col = Column.getColumn("ADSReports", "REPORT_NAME").distinct();
			col.setColumnAlias("REPORT_NAME");
			reportQuery.addSelectColumn(col);
			reportQuery.addSelectColumn(Column.getColumn("ADSReportsTracking", "REPORT_ID"));
			reportQuery.addSelectColumn(Column.getColumn("ADSReportsTracking", "PRODUCT_ID"));
			reportQuery.addSelectColumn(Column.getColumn("ADSReportsTracking", "ACCESS_COUNT"));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(reportQuery, connection);

			Properties prop = new Properties();
			JSONArray reportDetails = new JSONArray();
			while (dataSet.next()) {
				JSONObject json = new JSONObject();
				// Values are read as strings, so ACCESS_COUNT appears as text in the JSON.
				json.put("PRODUCT_NAME", CommonUtil.getProductName(dataSet.getAsString("PRODUCT_ID")));
				json.put("ACCESS_COUNT", dataSet.getAsString("ACCESS_COUNT"));

				String reportName = dataSet.getAsString("REPORT_NAME");
				if (reportName != null) {
					json.put("REPORT_NAME", reportName);
				} else {
					reportName = ReportsHandler.getReportName(dataSet.getAsLong("REPORT_ID"));
					if (reportName != null) {
						json.put("REPORT_NAME", reportName);
					}
				}
				reportDetails.put(json);
			}

			// The Properties is added only after the loop finishes, so on failure the Vector is
			// empty rather than partial.
			prop.put("REPORT_DETAILS", reportDetails.toString());
			reportVec.add(prop);
		} catch (Exception e) {
			out.log(Level.INFO, "Error Occurred while getting Reports Tracking Data : " + e.getMessage());
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
		return reportVec;
	}

	/**
	 * Returns false when the call fails, when the product does not support it, or when the
	 * response lacks SCHEDULER_SETTINGS.
	 */
	private static boolean isBackupEnabled(Long productId) {
		boolean isEnabled = false;
		try {
			RestAPI api = new RestAPI();
			api.execute(productId, "GET_BACKUP_DETAILS", new Properties());

			JSONObject details = api.getResponseJSON();
			if (details.has("SCHEDULER_SETTINGS"))
				isEnabled = details.getJSONObject("SCHEDULER_SETTINGS").optBoolean("ENABLE_BACKUP", false);
		} catch (Exception e) {
			out.log(Level.INFO, "Backup not supported for :" + productId);
		}
		return isEnabled;
	}

	private static boolean isRoboUpdateEnabled(Long productId) {
		boolean isEnabled = false;
		try {
			RestAPI api = new RestAPI();
			api.execute(productId, "GET_UPDATE_DETAILS", new Properties());

			// Unlike the backup response, this response text is a JSON array and only its first
			// element is read; an empty array throws, which yields false.
			JSONObject details = new JSONArray(api.getResponseText()).getJSONObject(0);

			if (details.has("SCHEDULER_SETTINGS"))
				isEnabled = details.getJSONObject("SCHEDULER_SETTINGS").optBoolean("ENABLE_UPDATE", false);
		} catch (Exception e) {
			out.log(Level.INFO, "RoboUpdate not supported for :" + productId);
		}
		return isEnabled;
	}

	/**
	 * Lists each ADSChangeDBAudit migration for the product as JSON with its migration flag,
	 * target server and time. CHANGE_DB_DETAILS is NA when there are no rows or when anything
	 * fails.
	 */
	public static void setChangeDBData(Long productId, Properties pro) {
		try {
			JSONArray details = new JSONArray();
			String table = "ADSChangeDBAudit";
			Criteria cri = new Criteria(Column.getColumn(table, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(table, cri);
			for (Iterator it = dataObject.getRows(table); it.hasNext();) {
				Row row = (Row) it.next();
				if (row != null) {
					String migratedTime = "NA";
					JSONObject obj = new JSONObject();
					obj.put("IS_DATA_MIGRATION_ENABLED", row.get("DATA_MIGRATION_ENABLED"));
					obj.put("MIGRATED_DB_SERVER", row.get("MIGRATED_DB_SERVER"));

					// A null MIGRATED_TIME throws here, which turns the whole value into NA.
					Date date = new Date(((Long) row.get("MIGRATED_TIME")).longValue());
					DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					// Times are rendered in UTC whatever the server's zone, as day/month/year and
					// then 24-hour time.
					format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
					migratedTime = format.format(date);
					obj.put("MIGRATED_TIME", migratedTime);
					details.put(obj);
				}
			}
			if ((details.length() > 0) && (details != null)) {
				pro.setProperty("CHANGE_DB_DETAILS", details.toString());
			} else {
				pro.setProperty("CHANGE_DB_DETAILS", "NA");
			}
		} catch (Exception e) {
			pro.setProperty("CHANGE_DB_DETAILS", "NA");
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Reports average customized tabs and categories per user. The counts of customizable tabs and
	 * of their categories are each divided by the number of distinct LOGIN_ID values, using
	 * integer division; 7 tabs over 3 users gives 2. With no user rows, the division by zero
	 * throws and REPORTS_CUSTOMIZATION becomes NA.
	 */
	public static void setReportsCustomizationData(Properties pro) {
		try {
			JSONObject details = new JSONObject();

			SelectQuery select = new SelectQueryImpl(Table.getTable("ADSReportTabs"));
			Criteria customTabCri = new Criteria(Column.getColumn("ADSReportTabs", "IS_CUSTOMIZABLE"),
					Boolean.valueOf(true), QueryConstants.EQUAL);
			select.setCriteria(customTabCri);
			int noOfCustomTabs = DBUtil.getQueryResultCount(select);

			SelectQuery selectCategories = new SelectQueryImpl(Table.getTable("ADSReportTabs"));
			selectCategories.addJoin(new Join("ADSReportTabs", "ADSReportCategories", new String[] { "TAB_ID" },
					new String[] { "TAB_ID" }, Join.INNER_JOIN));
			Criteria cri = new Criteria(Column.getColumn("ADSReportTabs", "IS_CUSTOMIZABLE"), Boolean.valueOf(true), QueryConstants.EQUAL);
			selectCategories.setCriteria(cri);
			int noOfCustomCategories = DBUtil.getQueryResultCount(selectCategories);

			Criteria crit = new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), null, QueryConstants.NOT_EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSReportTabs", crit);
			// Distinct users, taken as text from every ADSReportTabs row that has a LOGIN_ID,
			// customizable or not.
			Set<String> users = new HashSet();
			for (Iterator iterator = dataObject.getRows("ADSReportTabs"); iterator.hasNext();) {
				Row row1 = (Row) iterator.next();
				users.add(String.valueOf(row1.get("LOGIN_ID")));
			}

			DataObject data = CommonUtil.getPersistence().get("ADSReportsCustomizationAudit", (Criteria) null);
			// Only the first audit row's count is read.
			Long accessCount = (Long) data.getFirstValue("ADSReportsCustomizationAudit", "CUSTOMIZE_ACTION_COUNT");
			details.put("CUSTOMIZED_TAB_COUNT", noOfCustomTabs / users.size());
			details.put("CUSTOMIZED_CATEGORIES_COUNT", noOfCustomCategories / users.size());
			details.put("CUSTOMIZE_ACTION_COUNT", accessCount);
			if ((details.length() > 0) && (details != null)) {
				pro.setProperty("REPORTS_CUSTOMIZATION", details.toString());
			} else {
				pro.setProperty("REPORTS_CUSTOMIZATION", "NA");
			}
		} catch (Exception e) {
			pro.setProperty("REPORTS_CUSTOMIZATION", "NA");
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Seeds each key that a product record may carry with a neutral default, so a record has these
	 * keys whichever later helpers succeed or fail; the helpers then overwrite them.
	 */
	private static void initTrackingData(Properties pro) {
		pro.put("DASHBOARD_CLICKS", 0);
		pro.put("JUMP_TO_CLICKS", 0);
		pro.put("APPS_PANE_CLICKS", 0);
		pro.put("REPORTS_CLICKS", 0);
		pro.put("NO_OF_REPORTS_CUSTOMIZED", 0);
		pro.put("LAST_LOGON_TIME", "NA");
		pro.put("IS_AUTO_BACKUP_ENABLED", false);
		pro.put("IS_AUTO_UPDATE_ENABLED", false);
		pro.put("IS_SMART_CARD_ENABLED", false);
		pro.put("IS_TFA_ENABLED", false);
		pro.put("IS_NTLM_ENABLED", false);
		pro.put("TFA_ENROLLED_USERS_COUNT", 0);
		pro.put("TFA_ENABLED_MODES", "NA");
		pro.put("SMS_PROVIDER", "NA");
		pro.put("DB_NAME", "NA");
		pro.put("JRE_VERSION", "NA");
		pro.put("IS_CAPTCHA_ENABLED", false);
		pro.put("IS_BLOCK_USER_ENABLED", false);
		pro.put("HTTPS_ENABLED", false);
		pro.put("SSL_UPLOAD_TYPES", "NA");
		pro.put("FEEDBACK_STATUS", "NA");
	}

	/**
	 * Lists scheduled exports that belong to predefined compliance policies. POLICY_ID in an
	 * export's ADDITIONAL_PARAMS JSON selects a predefined CompliancePolicy row, and that row's
	 * LAYOUT_ID selects an ADSLayout row. The layout name, translated, becomes COMPLIANCE_NAME.
	 * Exports that miss any link are skipped. A malformed ADDITIONAL_PARAMS throws and stops the
	 * scan, returning the entries gathered so far.
	 */
	public static Vector<Properties> getScheduledComplianceEntries() {
		Vector<Properties> complianceScheduleData = new Vector<Properties>();
		ArrayList<String> tableList = new ArrayList<String>();
		tableList.add("ADSLayout");
		tableList.add("CompliancePolicy");
		try {
			// Names resolve through the US-locale bundle, independent of any user's locale.
			ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(Locale.US);

			DataObject exportDO = CommonUtil.getPersistence().get("ExportScheduleConfigurations", (Criteria) null);
			DataObject dataObject = null;

			if ((exportDO != null) && (!exportDO.isEmpty())) {
				Iterator<Row> exportRows = exportDO.getRows("ExportScheduleConfigurations");
				// Both lookup tables are read whole, once and only when exports exist, and are
				// then searched in memory for each export.
				dataObject = CommonUtil.getPersistence().get(tableList, (Criteria) null);
				Long policyId;
				while (exportRows.hasNext()) {

					Row exportRow = exportRows.next();
					if (exportRow != null) {
						String additionalParams = (String) exportRow.get("ADDITIONAL_PARAMS");

						JSONObject additionalParamsJSON = new JSONObject(additionalParams);
						if (additionalParamsJSON.has("POLICY_ID")) {
							policyId = Long.valueOf(additionalParamsJSON.getLong("POLICY_ID"));
							Criteria policyCriteria = new Criteria(
									Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
							policyCriteria = policyCriteria
									.and(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"),
											Boolean.valueOf(true), QueryConstants.EQUAL);

							Row compliancePolicyRow = dataObject.getRow("CompliancePolicy", policyCriteria);
							if (compliancePolicyRow != null) {
								Long layoutId = (Long) compliancePolicyRow.get("LAYOUT_ID");
								if (layoutId != null) {
									Row layoutRow = dataObject.getRow("ADSLayout", new Criteria(
											Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
									if (layoutRow != null) {
										String layoutName = (String) layoutRow.get("LAYOUT_NAME");

										if ((layoutName != null) && (!layoutName.isEmpty())) {

											layoutName = adsResourceBundle.getString(layoutName);
											Properties properties = new Properties();
											properties.put("COMPLIANCE_NAME", layoutName);
											properties.put("COMPLIANCE_SCHEDULE_TYPE",
													additionalParamsJSON.optString("EXPORT_TYPE"));
											properties.put("COMPLIANCE_SCHEDULE_FORMAT",
													exportRow.get("EXPORT_FORMAT").toString());
											complianceScheduleData.add(properties);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return complianceScheduleData;
	}

	/**
	 * One record per METrackerCompliance row that has a name, with its usage counters (null read
	 * as 0), the number of unable-to-verify results and the configured sources. Both derived
	 * values need a policy from getPolicyID; without one they are 0 and an empty JSON object.
	 */
	public static Vector<Properties> getComplianceEntries() {
		Vector<Properties> complianceViewData = new Vector<Properties>();
		ArrayList<String> tableList = new ArrayList<String>();
		tableList.add("METrackerCompliance");

		try {

			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(Locale.US);

			DataObject viewComplianceDO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
			for (Iterator iterator = viewComplianceDO.getRows("METrackerCompliance"); iterator.hasNext();) {

				Row viewComplianceRow = (Row) iterator.next();
				if (viewComplianceRow != null) {
					String complianceName = (String) viewComplianceRow.get("COMPLIANCE_NAME");
					Long complianceCount = (Long) viewComplianceRow.get("COMPLIANCE_COUNT");
					Long exportCount = (Long) viewComplianceRow.get("COMPLIANCE_DIRECT_EXPORT_COUNT");
					Long runanalysisCount = (Long) viewComplianceRow.get("COMPLIANCE_RUN_ANALYSIS_COUNT");
					if ((complianceName != null) && (!complianceName.isEmpty())) {

						Properties properties = new Properties();
						properties.put("COMPLIANCE_NAME", resourceBundle.getString(complianceName));
						properties.put("COMPLIANCE_COUNT",
								Long.valueOf(complianceCount != null ? complianceCount.longValue() : 0L));
						properties.put("COMPLIANCE_DIRECT_EXPORT_COUNT",
								Long.valueOf(exportCount != null ? exportCount.longValue() : 0L));
						properties.put("COMPLIANCE_RUN_ANALYSIS_COUNT",
								Long.valueOf(runanalysisCount != null ? runanalysisCount.longValue() : 0L));
						Long policyID = getPolicyID(complianceName);
						// Unable-to-verify results are counted only when the gap analysis add-on
						// is enabled or the policy is a security posture one; otherwise 0 is
						// stored without running the analyzer.
						properties.put("COMPLIANCE_UNABLE_TO_VERIFY_COUNT",
								Long.valueOf(policyID != null
										? (ComplianceHandler.isGapAnalysisAddOnEnabled()
												|| ComplianceUtil.isSecurityPosture(policyID) ? getUnableToVerifyCount(policyID).longValue() : 0L)
										: 0L));
						// With a policy the value is the JSONObject itself, and without one it is
						// the text of an empty object.
						properties.put("COMPLIANCE_CONFIGURED_SOURCES",
								policyID == null ? new JSONObject().toString()
										: getComplianceConfiguredSourceList(policyID));

						complianceViewData.add(properties);
					}
				}
			}
		} catch (Exception ex) {
			out.log(Level.SEVERE, "Exception occured while getting compliance entries for metrack", ex);
		}
		return complianceViewData;
	}

	/**
	 * Walks each ComplianceCategoryCriteria row of the policy, whose REPORT_CRITERIA is JSON. For
	 * regular policies, each upper-cased CRITERIA_NAME maps to ELEMENT_COUNT plus, when groups are
	 * selected, GROUP_COUNT and TOTAL_ELEMENTS_COUNT. For security posture policies only
	 * SOURCE_COUNT is written, and each row replaces it, so it holds the last row's count.
	 */
	private static JSONObject getComplianceConfiguredSourceList(Long policyID) {

		JSONObject sources = new JSONObject();
		boolean isSecurityPosturePolicy = ComplianceUtil.isSecurityPosture(policyID);
		try {

			List<String> tableList = Arrays.asList(new String[] { "ADSLayout", "CompliancePolicy", "ComplianceCategoryCriteria" });

			Criteria deviceCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyID, QueryConstants.EQUAL);
			DataObject deviceDataObject = CommonUtil.getPersistence().get(tableList, deviceCriteria);

			for (Iterator sourceIterator = deviceDataObject
					.getRows("ComplianceCategoryCriteria"); sourceIterator.hasNext();) {
				long sourceCount = 0L;
				Row categoryCriteriaRow = (Row) sourceIterator.next();

				JSONObject sourceData = new JSONObject((String) categoryCriteriaRow.get("REPORT_CRITERIA"));

				String criteriaName = sourceData.optString("CRITERIA_NAME");
				// When SELECTED_ELEMENTS is absent, optJSONArray gives null and length throws, so
				// the catch returns only the sources built so far.
				sourceCount += sourceData.optJSONArray("SELECTED_ELEMENTS").length();

				JSONArray selectedGroupData = sourceData.optJSONArray("SELECTED_GROUPS");

				JSONObject sourcesCountObject = new JSONObject();
				sourcesCountObject.put("ELEMENT_COUNT", sourceCount);
				if(selectedGroupData != null){
					Long groupID = 0L;
					Long groupElementsCount = 0L;
					
					JSONArray groupData = sourceData.optJSONArray("GROUP_DATA");
					// For each selected group id, GROUP_DATA entries with that id add their
					// TOTAL_COUNT. Selected ids 5 and 9 with totals 10 and 4 give 14. Ids absent
					// from GROUP_DATA add nothing, and a repeated selected id is added again.
					for (int i = 0; i < selectedGroupData.length(); i++) {
						for (int j = 0; j < groupData.length(); j++) {
							JSONObject groupDataObject = groupData.optJSONObject(j);
							groupID = Long.valueOf(groupDataObject.optLong("GROUP_ID"));
							if (groupID.longValue() == selectedGroupData.getLong(i)) {
								groupElementsCount = Long.valueOf(groupElementsCount.longValue()
										+ groupDataObject.optLong("TOTAL_COUNT"));
							}
						}
					}
					sourcesCountObject.put("GROUP_COUNT", selectedGroupData.length());
					sourcesCountObject.put("TOTAL_ELEMENTS_COUNT", groupElementsCount);
				}
				if (isSecurityPosturePolicy) {
					sources.put("SOURCE_COUNT", sourceCount);
				} else {
					sources.put(criteriaName.toUpperCase(), sourcesCountObject);
				}
			}
		} catch (Exception exception) {
			out.log(Level.SEVERE, "Exception while getting Compliance configured sources", exception);
		}
		return sources;
	}

	/**
	 * Finds a policy whose layout has this LAYOUT_NAME and that supports analysis. The id is
	 * returned only when layout, policy and at least one category criteria row all come back; with
	 * several matches, the first policy row is used. Returns null when nothing matches or on
	 * error.
	 */
	private static Long getPolicyID(String complianceName) {
		Long policyId = null;
		try {
			List tableList = Arrays.asList(new String[] { "ADSLayout", "CompliancePolicy",
					"ComplianceCategoryCriteria" });
			DataObject dataObject = CommonUtil.getPersistence().get(tableList,
					new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), complianceName, QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn("CompliancePolicy", "IS_ANALYSIS_SUPPORTED"),
									Boolean.valueOf(true), QueryConstants.EQUAL)));
			if ((dataObject.getRows("ADSLayout").hasNext()) && (dataObject.getRows("CompliancePolicy").hasNext())
					&& (dataObject.getRows("ComplianceCategoryCriteria").hasNext())) {
				Row policyRow = (Row) dataObject.getRows("CompliancePolicy").next();
				policyId = (Long) policyRow.get("POLICY_ID");
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "exception while Fetching policy ID", e);
		}
		return policyId;
	}

	/**
	 * Runs the compliance analyzer for the policy and counts results whose STATUS_ID maps to
	 * UNABLE_TO_VERIFY. Security posture results carry one status per configured source under
	 * ACT_DATA, so each act is checked once per source; 3 acts over 2 sources can add up to 6.
	 * Other policies carry one status per act. Errors return the count reached so far.
	 */
	private static Long getUnableToVerifyCount(Long policyID) {
		Long count = Long.valueOf(0L);
		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(Locale.US);

			JSONArray actList;
			JSONArray sources = ComplianceDBUtil.getConfiguredSourceList(policyID);
			ComplianceData complianceData = new ComplianceData(policyID, false);
			if (ComplianceUtil.isSecurityPosture(policyID)) {

				complianceData.setSelectedSourceFilter(sources);
				actList = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData,
						new ResponseBuilder(), resourceBundle, true, false, false);
				for (int i = 0; i < actList.length(); i++) {
					JSONObject act = actList.getJSONObject(i);
					for (int k = 0; k < sources.length(); k++) {
						String source = sources.getString(k);
						// A source missing from an act's ACT_DATA makes optJSONObject return null
						// and this call throw, which ends counting with the tally reached.
						int status = act.optJSONObject("ACT_DATA").optJSONObject(source).optInt("STATUS_ID");

						if (ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY
								.equals(ComplianceAnalyzerConstants.ResponseStatusCode.getCode(status))) {
							count = Long.valueOf(count.longValue() + 1L);
						}
					}
				}

			} else {
				actList = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData,
						new ResponseBuilder(), resourceBundle, true, true, false);
				for (int i = 0; i < actList.length(); i++) {
					JSONObject act = actList.getJSONObject(i);

					int status = act.optJSONObject("ACT_DATA").optInt("STATUS_ID");
					if (ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY
							.equals(ComplianceAnalyzerConstants.ResponseStatusCode.getCode(status))) {
						count = Long.valueOf(count.longValue() + 1L);
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception in getting unable to verify coount", e);
		}
		return count;
	}

	/**
	 * One record per analysis-capable policy, holding its translated name, next analyzer run,
	 * frequency and analyzer page views. Page views come from METrackerCompliance by matching the
	 * layout name to COMPLIANCE_NAME. After all policies are read, the whole METrackerCompliance
	 * table is deleted, which also resets the counters getComplianceEntries reads. If any policy
	 * throws, the delete is skipped and the counters persist.
	 */
	public static Vector<Properties> getComplianceAnalyzerDetails() {
		Vector<Properties> analyzerSpecData = new Vector<Properties>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
		selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
		selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[] { "LAYOUT_ID" },
				new String[] { "LAYOUT_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSLayout", "METrackerCompliance", new String[] { "LAYOUT_NAME" },
				new String[] { "COMPLIANCE_NAME" }, Join.LEFT_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "IS_ANALYSIS_SUPPORTED"),
				Boolean.valueOf(true), QueryConstants.EQUAL));
		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(Locale.US);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			for (Iterator<Row> iterator = dataObject.getRows("CompliancePolicy"); iterator.hasNext();) {
				Row compliancePolicyRow = iterator.next();
				Row adsLayoutRow = dataObject.getRow("ADSLayout", compliancePolicyRow);

				String complianceName = (String) adsLayoutRow.get("LAYOUT_NAME");
				Long compliancePolicyID = (Long) compliancePolicyRow.get("POLICY_ID");
				JSONObject json = ComplianceHandler.getAnalyzerScheduleDetails(compliancePolicyID);
				// NEXT_SCHEDULE_TIME is parsed from its text form, so a number or a numeric string
				// both work. 0 gives an empty string; any other value is formatted in the server's
				// default zone, with the zone id appended.
				Long timeMillis = Long.valueOf(Long.parseLong(json.opt("NEXT_SCHEDULE_TIME").toString()));
				String nextScheduleTime = timeMillis.longValue() != 0L
						? CommonUtil.millisecondsToDate(timeMillis.longValue(), "yyyy-MM-dd HH:mm:ss",
								TimeZone.getDefault()) + " " + TimeZone.getDefault().getID()
						: "";
				Properties properties = new Properties();
				properties.put("POLICY_NAME", resourceBundle.getString(complianceName));
				properties.put("COMPLIANCE_ANALYZER_SCHEDULE_TIME", nextScheduleTime);
				properties.put("COMPLIANCE_ANALYZER_SCHEDULE_FREQUENCY",
						SchedulerUtil.Frequency.getFrequency(json.optInt("FREQUENCY")).toString());

				Row metrackComplainceRow = dataObject.getRow("METrackerCompliance", adsLayoutRow);

				// A policy with no tracker row reports 0 page views.
				properties.put("ANALYZER_PAGE_VIEW_COUNT", metrackComplainceRow != null
						? metrackComplainceRow.get("ANALYZER_PAGE_VIEW_COUNT") : Integer.valueOf(0));

				analyzerSpecData.add(properties);
			}
			DeleteQuery deleteQuery = new DeleteQueryImpl("METrackerCompliance");
			CommonUtil.getPersistence().delete(deleteQuery);
		} catch (Exception exception) {
			out.log(Level.SEVERE, "Exception in compliance analyzer schedule", exception);
		}
		return analyzerSpecData;
	}

	/**
	 * One record per session opened within the last day, holding open time, close time and role
	 * name. The role is reached through the chain session, account, authorized role and role. Any
	 * failure is logged, and the records built so far are returned.
	 */
	public static Vector<Properties> getLoginDetails() {
		Vector<Properties> loginDetails = new Vector<Properties>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaAccSession"));
			selectQuery.addJoin(new Join("AaaAccSession", "AaaAccount", new String[] { "ACCOUNT_ID" },
					new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" },
					new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" },
					new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(new Column("AaaAccSession", "SESSION_ID"));
			selectQuery.addSelectColumn(new Column("AaaAccSession", "OPENTIME"));
			selectQuery.addSelectColumn(new Column("AaaAccSession", "CLOSETIME"));
			selectQuery.addSelectColumn(new Column("AaaAccSession", "ACCOUNT_ID"));
			selectQuery.addSelectColumn(new Column("AaaAccount", "ACCOUNT_ID"));
			selectQuery.addSelectColumn(new Column("AaaAuthorizedRole", "ACCOUNT_ID"));
			selectQuery.addSelectColumn(new Column("AaaAuthorizedRole", "ROLE_ID"));
			selectQuery.addSelectColumn(new Column("AaaRole", "ROLE_ID"));
			selectQuery.addSelectColumn(new Column("AaaRole", "NAME"));
			// 86400000 ms is 24 × 60 × 60 × 1000, one day before the current time.
			Criteria lastDayTimecriteria = new Criteria(Column.getColumn("AaaAccSession", "OPENTIME"),
					Long.valueOf(System.currentTimeMillis() - 86400000L), QueryConstants.GREATER_EQUAL);
			selectQuery.setCriteria(lastDayTimecriteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			for (Iterator sessionRows = dataObject.getRows("AaaAccSession"); sessionRows.hasNext();) {
				Properties properties = new Properties();
				Row sessionRow = (Row) sessionRows.next();
				// Millisecond precision matters: getLoginDetailsWithRequestOrigin parses this text
				// back into millis to find the session by exact OPENTIME.
				properties.put("OPENTIME", TimeUtil.getMillisAsUserLocaleDateString(
						((Long) sessionRow.get("OPENTIME")).longValue(), "yyyy-MM-dd HH:mm:ss.SSS",
						TimeUtil.getConfiguredTimeZone()));

				// A CLOSETIME of 0 is shown as -; any other value is formatted like OPENTIME.
				Long closeTime = (Long) sessionRow.get("CLOSETIME");
				properties.put("CLOSETIME",
						closeTime.longValue() == 0L ? "-"
								: TimeUtil.getMillisAsUserLocaleDateString(closeTime.longValue(),
										"yyyy-MM-dd HH:mm:ss.SSS", TimeUtil.getConfiguredTimeZone()));

				Row accountRow = dataObject.getRow("AaaAccount", sessionRow);
				Row rolemaprow = dataObject.getRow("AaaAuthorizedRole", accountRow);
				Row rolerow = dataObject.getRow("AaaRole", rolemaprow);
				properties.put("ROLE", rolerow.get("NAME"));

				loginDetails.add(properties);
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception occurred while getting login details : ", e);
		}

		return loginDetails;
	}

	/**
	 * Adds ORIGIN to each record from getLoginDetails. The session is found again by its OPENTIME;
	 * if its SESSION_ID is in METrackerMSSPOriginatedSessions, the origin is the fixed MSSP label,
	 * otherwise the product display name. Two sessions opened in the same millisecond resolve to
	 * the same first row. Afterwards the whole originated-sessions table is emptied, so later
	 * calls see only sessions recorded after this one.
	 */
	public static Vector<Properties> getLoginDetailsWithRequestOrigin() {

		Vector<Properties> loginDetailsWithRequestOrigin = getLoginDetails();
		try {

			for (Properties property : loginDetailsWithRequestOrigin) {

				long openTime = TimeUtil.convertDateAsMillisec(property.getProperty("OPENTIME"),
						"yyyy-MM-dd HH:mm:ss.SSS");
				Criteria criteria = new Criteria(new Column("AaaAccSession", "OPENTIME"), openTime, QueryConstants.EQUAL);
				Row sessionRow = DBUtil.getFirstRow("AaaAccSession", criteria);

				long sessionID = ((Long) sessionRow.get("SESSION_ID")).longValue();
				criteria = new Criteria(new Column("METrackerMSSPOriginatedSessions", "SESSION_ID"), sessionID, QueryConstants.EQUAL);
				Row requestOriginRow = DBUtil.getFirstRow("METrackerMSSPOriginatedSessions", criteria);

				property.put("ORIGIN",
						requestOriginRow != null ? "Log360 MSSP" : CommonUtil.getProductDisplayName());
			}

			DeleteQuery deleteQuery = new DeleteQueryImpl("METrackerMSSPOriginatedSessions");
			CommonUtil.getPersistenceLite().delete(deleteQuery);

		} catch (DataAccessException dae) {
			out.log(Level.SEVERE, "Exception occurred while getting login details with request origin: ", dae);
		}

		return loginDetailsWithRequestOrigin;
	}

	/**
	 * Counts user-defined compliance policies, those with IS_PREDEFINED false; the Vector stays
	 * empty when there are none rather than holding a zero.
	 */
	public static Vector<Properties> getCustomComplianceCount() {
		Vector<Properties> customCompliance = new Vector<Properties>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"),
					Boolean.valueOf(false), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("CompliancePolicy", criteria);
			int totalCount = dataObject.size("CompliancePolicy");
			Properties properties = new Properties();
			if (totalCount > 0) {
				properties.put("CUSTOM_COMPLIANCE_COUNT", Integer.valueOf(totalCount));
				customCompliance.add(properties);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in custom compliance", e);
		}
		return customCompliance;
	}

	/**
	 * Always returns one Properties holding the largest per-domain OU count, as text, and the
	 * number of configured domains. Exceptions are dropped without logging, so either key may be
	 * missing.
	 */
	public static Vector<Properties> getDomainDetails() {
		Vector<Properties> propertiesVector = new Vector<Properties>();
		Properties properties = new Properties();
		try {

			properties.put("MAXIMUM_OU_COUNT", getMaximumOUCount().toString());
			properties.put("DOMAINS_COUNT", DBUtil.getCount("ADSDomainConfiguration", null));
		} catch (Exception localException) {
		}

		propertiesVector.add(properties);
		return propertiesVector;
	}

	/**
	 * Groups ADSADOUGeneralDetails by DOMAIN_ID, counts the rows per domain and keeps the largest;
	 * domains with 12, 40 and 7 OUs give 40. With no rows, or on error, the result is 0.
	 */
	public static Long getMaximumOUCount() {
		Connection connection = null;
		DataSet dataSet = null;
		Long maxCount = Long.valueOf(0L);
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADOUGeneralDetails"));
			Column domainColumn = Column.getColumn("ADSADOUGeneralDetails", "DOMAIN_ID");
			Column aggregateColumn = new Column(null, "*").count();
			aggregateColumn.setColumnAlias("COUNT");
			selectQuery.addSelectColumn(domainColumn);
			selectQuery.addSelectColumn(aggregateColumn);
			GroupByClause groupByClause = new GroupByClause(Arrays.asList(new Column[] { domainColumn }));
			selectQuery.setGroupByClause(groupByClause);

			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);

			while (dataSet.next()) {
				// Read through the COUNT alias set on the aggregate column above.
				Long count = dataSet.getAsLong("COUNT");
				if (count.longValue() > maxCount.longValue()) {
					maxCount = count;
				}
			}
			dataSet.close();
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception in getting OU Count", e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				out.log(Level.SEVERE, "Exception while closing connection", e);
			}
		}
		return maxCount;
	}

//	Device Allocation Tracking
	public static void updateDeviceAllocationCount(Long productId, Long totalDeviceCount,
			Long allocatedDeviceCount) {
		// Upsert by product id: an existing row gets both counts replaced; otherwise a new row is
		// added with DEVICE_ALLOCATION_ENABLED left unset. A single update call then persists
		// either case.
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(METRACKER_DEVICE_ALLOCATION));
			selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
			Criteria criteria = new Criteria(Column.getColumn(METRACKER_DEVICE_ALLOCATION, PRODUCT_ID), productId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				// Only the first row found for the product is changed.
				Row r = dataObject.getRow(METRACKER_DEVICE_ALLOCATION);
				r.set(ALLOCATED_DEVICE_COUNT, allocatedDeviceCount);
				r.set(TOTAL_DEVICE_COUNT, totalDeviceCount);
				dataObject.updateRow(r);
			} else {
				Row r = new Row(METRACKER_DEVICE_ALLOCATION);
				r.set(ALLOCATED_DEVICE_COUNT, allocatedDeviceCount);
				r.set(TOTAL_DEVICE_COUNT, totalDeviceCount);
				r.set(PRODUCT_ID, productId);
				dataObject.addRow(r);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same upsert as updateDeviceAllocationCount but for the enabled flag; a new row starts
	 * with both counts at 0 until updateDeviceAllocationCount sets them.
	 */
	public static void updateDeviceAllocationStatus(Long productId, boolean status) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(METRACKER_DEVICE_ALLOCATION));
			selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
			Criteria criteria = new Criteria(Column.getColumn(METRACKER_DEVICE_ALLOCATION, PRODUCT_ID), productId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Row r = dataObject.getRow(METRACKER_DEVICE_ALLOCATION);
				r.set(DEVICE_ALLOCATION_ENABLED, status);
				dataObject.updateRow(r);
			} else {
				Row r = new Row(METRACKER_DEVICE_ALLOCATION);
				r.set(ALLOCATED_DEVICE_COUNT, 0);
				r.set(TOTAL_DEVICE_COUNT, 0);
				r.set(DEVICE_ALLOCATION_ENABLED, status);
				r.set(PRODUCT_ID, productId);
				dataObject.addRow(r);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports each device allocation row that has a product id, then deletes every row. Counts and
	 * flags are therefore reported once and must be written again through the update methods
	 * before the next report. A null DEVICE_ALLOCATION_ENABLED fails unboxing, which stops the
	 * loop and skips the delete.
	 */
	public static Vector<Properties> getDeviceAllocationEntries() {
		Vector<Properties> deviceAllocationData = new Vector<Properties>();
		ArrayList<String> tableList = new ArrayList<String>();
		tableList.add(METRACKER_DEVICE_ALLOCATION);
		try {
			DataObject deviceAllocationDO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
			for (Iterator iterator = deviceAllocationDO.getRows(METRACKER_DEVICE_ALLOCATION); iterator
					.hasNext();) {
				Row deviceAllocationRow = (Row) iterator.next();
				if (deviceAllocationRow != null) {
					Long productId = (Long) deviceAllocationRow.get(PRODUCT_ID);
					Long allocatedCount = (Long) deviceAllocationRow.get(ALLOCATED_DEVICE_COUNT);
					Long totalCount = (Long) deviceAllocationRow.get(TOTAL_DEVICE_COUNT);
					boolean dAEnabled = (Boolean) deviceAllocationRow.get(DEVICE_ALLOCATION_ENABLED);
					if (productId != null) {
						Properties properties = new Properties();
						properties.put(PRODUCT_ID, productId);
						properties.put(ALLOCATED_DEVICE_COUNT, allocatedCount);
						properties.put(TOTAL_DEVICE_COUNT, totalCount);
						properties.put(DEVICE_ALLOCATION_ENABLED, dAEnabled);
						deviceAllocationData.add(properties);
					}
				}
			}

			DeleteQuery deleteQuery = new DeleteQueryImpl(METRACKER_DEVICE_ALLOCATION);
			CommonUtil.getPersistence().delete(deleteQuery);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return deviceAllocationData;
	}
//	Technician tracking
	public static Vector<Properties> getTechnicianCount() {
		Vector<Properties> technicianCountData = new Vector<Properties>();
		try {
			// TECHNICIAN_COUNT counts every AaaUser, and DISCOVERED_TECH_COUNT counts users with
			// IS_DELETED 0. DOMAINS_DISCOVERED_COUNT counts distinct DOMAIN_NAME values across all
			// discovered users, deleted or not.
			Long technicianCount = DBUtil.getCount("AaaUser", null);
			Criteria discoveredUsersCriteria = new Criteria(
					Column.getColumn("ADSADUserGeneralDetails", "IS_DELETED"), 0, QueryConstants.EQUAL);
			Long discoveredCount = DBUtil.getCount("ADSADUserGeneralDetails", discoveredUsersCriteria);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADUserGeneralDetails"));
			selectQuery
					.addSelectColumn(Column.getColumn("ADSADUserGeneralDetails", "DOMAIN_NAME").distinct());
			int domainCount = DBUtil.getQueryResultCount(selectQuery, "ADSADUserGeneralDetails",
					"DOMAIN_NAME", true);
			Properties properties = new Properties();
			properties.put("TECHNICIAN_COUNT", technicianCount);
			properties.put("DISCOVERED_TECH_COUNT", discoveredCount);
			properties.put("DOMAINS_DISCOVERED_COUNT", domainCount);
			technicianCountData.add(properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return technicianCountData;
	}

	/**
	 * Reads the action counters from the first METrackerTechnicianManagement row and then deletes
	 * the table, so each report carries only counts since the previous one. With no row, the
	 * Vector is empty and nothing is deleted.
	 */
	public static Vector<Properties> getTechnicianManagementCount() {
		Vector<Properties> technicianManagementData = new Vector<Properties>();
		ArrayList<String> tableList = new ArrayList<String>();
		tableList.add("METrackerTechnicianManagement");

		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, (Criteria) null);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getRow("METrackerTechnicianManagement");
				Properties properties = new Properties();
				properties.put("VIEW_COUNT", row.get("VIEW_COUNT"));
				properties.put("ADD_COUNT", row.get("ADD_COUNT"));
				properties.put("MODIFY_COUNT", row.get("MODIFY_COUNT"));
				properties.put("DELETE_COUNT", row.get("DELETE_COUNT"));
				properties.put("STATUS_UPDATE_COUNT", row.get("STATUS_UPDATE_COUNT"));
				technicianManagementData.add(properties);
				DeleteQuery deleteQuery = new DeleteQueryImpl("METrackerTechnicianManagement");
				CommonUtil.getPersistence().delete(deleteQuery);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return technicianManagementData;
	}

	//track reverse proxy details
	public static void setReverseProxyDetails(Long productId, JSONArray configArray, Properties pro) {
		// Both flags start false and can only be turned true. Any enabled config whose
		// PRODUCT_CONFIG lists this product id sets the flag for its kind, context based or port
		// based, so both can end true. A config missing IS_ENABLED or IS_CONTEXT_BASED throws and
		// stops the scan, keeping the flags set so far.
		try {
			pro.put("CONTEXT_BASED_REVERSE_PROXY", false);
			pro.put("PORT_BASED_REVERSE_PROXY", false);

			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);
				if (config.getBoolean("IS_ENABLED") && config.has("PRODUCT_CONFIG")) {
					JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");
					for (int j = 0; j < productConfigArray.length(); j++) {
						JSONObject productConfig = productConfigArray.getJSONObject(j);
						if (productId.longValue() == productConfig.getLong("PRODUCT_ID")) {
							if (config.getBoolean("IS_CONTEXT_BASED")) {
								pro.put("CONTEXT_BASED_REVERSE_PROXY", true);
							} else {
								pro.put("PORT_BASED_REVERSE_PROXY", true);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * One record per dashboard template row, holding Tab_Name and Tab_Count as text;
	 * String.valueOf turns a null column into the text null. Rows are not deleted here.
	 */
	public static Vector<Properties> getDashboardTabData() {
		Vector<Properties> dashboardTabCountData = new Vector<Properties>();
		try {
			DataObject dataObject = DBUtil.getDataObject("METrackerDashboardTemplates", null, null);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rowIterator = dataObject.getRows("METrackerDashboardTemplates");
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					Properties properties = new Properties();
					properties.setProperty("Tab_Name", String.valueOf(row.get("TEMPLATE_NAME")));
					properties.setProperty("Tab_Count", String.valueOf(row.get("COUNT")));
					dashboardTabCountData.add(properties);
				}
			}
		} catch (Exception e) {
			out.info("Exception while getting tab count for METracker " + e);
		}
		return dashboardTabCountData;
	}

	/**
	 * One record per widget row with its product name, stored as text in the same way as
	 * getDashboardTabData.
	 */
	public static Vector<Properties> getDashboardWidgetData() {
		Vector<Properties> dashboardWidgetProductData = new Vector<Properties>();
		try {
			DataObject dataObject = DBUtil.getDataObject("METrackerDashboardWidgets", null, null);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rowIterator = dataObject.getRows("METrackerDashboardWidgets");
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					Properties properties = new Properties();
					properties.setProperty("Widget_Name", String.valueOf(row.get("WIDGET_NAME")));
					properties.setProperty("Product_Name", String.valueOf(row.get("PRODUCT_NAME")));
					dashboardWidgetProductData.add(properties);
				}
			}
		} catch (Exception e) {
			out.info("Exception while getting tab count for METracker" + e);
		}
		return dashboardWidgetProductData;
	}

	/**
	 * A single record whose INTEGRATED_WITH_MSSP is the text true or false; the Vector is empty if
	 * the check throws.
	 */
	public static Vector<Properties> getMSSPIntegrationData() {
		Vector<Properties> msspIntegrationData = new Vector<Properties>();
		try {
			Properties properties = new Properties();
			properties.setProperty("INTEGRATED_WITH_MSSP", String.valueOf(OnPremMSSPClientUtil.isMSSPIntegrated()));
			msspIntegrationData.add(properties);
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception occurred while getting mssp integration details : ", e);
		}
		return msspIntegrationData;
	}
	
	
	/**
	 * One record per search usage row; the count is stored under the key COUNT_field, with exactly
	 * that casing.
	 */
	public static Vector<Properties> getGlobalSearchUsageData() {
		Vector<Properties> usageData = new Vector<Properties>();
		try {
			DataObject dataObject = DBUtil.getDataObject("MetrackerGlobalSearchUsage", null, null);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rowIterator = dataObject.getRows("MetrackerGlobalSearchUsage");
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					Properties properties = new Properties();
					properties.setProperty("TAB_NAME", String.valueOf(row.get("TAB_NAME")));
					properties.setProperty("EVENT_TYPE", String.valueOf(row.get("EVENT_TYPE")));
					properties.setProperty("COUNT_field", String.valueOf(row.get("COUNT")));
					usageData.add(properties);
				}
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception while getting tab count for METracker", e);
		}
		return usageData;
	}

	/**
	 * Extra flags attached to the parent product's record as CUSTOM_JSON; it holds only the gap
	 * analysis add-on flag.
	 */
	private static JSONObject getCustomTrackJson() {
		JSONObject customTrackJson = new JSONObject();
		customTrackJson.put("GAP_ANALYSIS_ADD_ON_ENABLED", ComplianceHandler.isGapAnalysisAddOnEnabled());
		return customTrackJson;
	}
	
}
