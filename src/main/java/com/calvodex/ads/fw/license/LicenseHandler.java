package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * License questions of the product and of the components (integrated products, add-ons) its
 * license holds.
 */
public class LicenseHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private LicenseHandler() {
	}

	public static JSONObject getLicenseDetails() {
		return LicenseManager.getLicenseDetails();
	}

	/**
	 * The product's license is a registered (bought) one.
	 */
	public static boolean isLicensePurchased() {
		return "R".equalsIgnoreCase(LicenseManager.getLicenseCode());
	}

	/**
	 * A component of the license is registered.
	 */
	public static boolean isAnyProductLicensed() {
		JSONObject components = LicenseManager.getComponentDetails();
		for (String name : components.keySet()) {
			if ("R".equalsIgnoreCase(new JSONObject(components.getString(name)).optString("LicenseType"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The components of the license, {name: details}; see getComponentDetails(rb, productId).
	 */
	public static JSONObject getComponentDetails(ADSResourceBundle rb) {
		JSONObject details = new JSONObject();
		JSONObject components = LicenseManager.getComponentDetails();
		for (String name : components.keySet()) {
			details.put(name, toComponentDetails(new JSONObject(components.getString(name)), rb));
		}
		return details;
	}

	/**
	 * The license of an integrated product, the component of its name: {LICENSE_TYPE_CODE,
	 * LICENSE_TYPE, EXPIRY_DATE, VERSION, BUILD_NO}; empty when the license has none. With a
	 * bundle, LICENSE_TYPE is translated.
	 */
	public static JSONObject getComponentDetails(ADSResourceBundle rb, Long productId) {
		String component = LicenseManager.getComponentDetails().optString(CommonUtil.getProductName(productId), null);
		return component == null ? new JSONObject() : toComponentDetails(new JSONObject(component), rb);
	}

	private static JSONObject toComponentDetails(JSONObject component, ADSResourceBundle rb) {
		JSONObject details = new JSONObject();
		String code = component.optString("LicenseType");
		String type = "ads.license.type." + code.toLowerCase();
		details.put("LICENSE_TYPE_CODE", code);
		details.put("LICENSE_TYPE", rb != null ? rb.getString(type) : type);
		details.put("EXPIRY_DATE", component.optString("ExpiryDate", "Never"));
		details.put("VERSION", component.optString("Version", "NA"));
		details.put("BUILD_NO", component.optString("BuildNumber", "NA"));
		return details;
	}

	/**
	 * The component of the product as the license holds it: its attributes and properties.
	 */
	public static JSONObject getLicenseRawDetails(Long productId) {
		String component = LicenseManager.getComponentDetails().optString(CommonUtil.getProductName(productId), null);
		return component == null ? new JSONObject() : new JSONObject(component);
	}

	/**
	 * The license status shown in the product: {LICENSE_DETAILS, IS_LICENSE_PURCHASED,
	 * COMPONENTS}.
	 */
	public static JSONObject processLicenseDetails(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		result.put("LICENSE_DETAILS", getLicenseDetails());
		result.put("IS_LICENSE_PURCHASED", isLicensePurchased());
		result.put("COMPONENTS", getComponentDetails(null));
		return result;
	}

	/**
	 * Applies each component of the uploaded license {FILE, FILE_NAME, FILE_SIZE}. Returns the
	 * JSON array of the product ids applied when all were; otherwise throws with the JSON
	 * {SUCCESS_COMPONENTS, FAILED_COMPONENTS} (product ids, or names of other components) as its
	 * message.
	 */
	public static String upgrade(JSONObject licenseFile) throws Exception {
		File file = (File) licenseFile.get("FILE");
		LicenseXMLParser parser = new LicenseXMLParser(file.getAbsolutePath());
		JSONArray success = new JSONArray();
		JSONArray failed = new JSONArray();
		for (Iterator<Object> names = parser.getAllComponentNames().iterator(); names.hasNext();) {
			String name = names.next().toString();
			Long productId = CommonUtil.getProductId(name);
			try {
				new LicenseManager(name, parser.getComponentLicense(name)).applyLicense();
				success.put(productId != null ? productId : name);
			} catch (Exception e) {
				logger.log(Level.INFO, "License of {0} not applied: {1}", new Object[] { name, e.getMessage() });
				failed.put(productId != null ? productId : name);
			}
		}
		if (!failed.isEmpty()) {
			throw new Exception(new JSONObject().put("SUCCESS_COMPONENTS", success).put("FAILED_COMPONENTS", failed).toString());
		}
		return success.toString();
	}
}
