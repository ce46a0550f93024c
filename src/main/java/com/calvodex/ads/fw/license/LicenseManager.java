package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The product's license: server.home/lib/AdventNetLicense.xml. A license counts only when it
 * verifies: its component must be there and not expired, and the license must carry the maker's
 * signature. The maker's license signing key is not part of this build, so no license verifies
 * and the product runs as an install without a license does: no license type, no components.
 */
public class LicenseManager {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static final String DATE_FORMAT = "MMM dd, yyyy";

	private final String componentName;
	private final String license;

	public LicenseManager(String componentName, String license) {
		this.componentName = componentName;
		this.license = license;
	}

	static File getLicenseFile() {
		return new File(System.getProperty("server.home") + File.separator + "lib" + File.separator + "AdventNetLicense.xml");
	}

	/**
	 * Whether the license verifies for the component.
	 */
	public boolean isValidateLicense() {
		try {
			LicenseXMLParser parser = LicenseXMLParser.fromText(license);
			if (!parser.isComponentPresent(componentName)) {
				logger.log(Level.INFO, "The license has no component {0}", componentName);
				return false;
			}
			if (getDaysToExpire(parser.getLicenseDetails(componentName).optString("ExpiryDate")) < 0) {
				logger.log(Level.INFO, "The license of {0} has expired", componentName);
				return false;
			}
			if (!isSignedByMaker(parser)) {
				logger.log(Level.INFO, "The license of {0} does not carry a signature this build can verify", componentName);
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Unreadable license of " + componentName, e);
			return false;
		}
	}

	/**
	 * The signature can be proved only with the maker's license signing key, which this build
	 * does not hold.
	 */
	private static boolean isSignedByMaker(LicenseXMLParser parser) {
		return false;
	}

	/**
	 * Stores the verified license as the product's license.
	 */
	public void applyLicense() throws Exception {
		if (!isValidateLicense()) {
			throw new Exception("ads.header.tab_component.license.invalid_license");
		}
		Files.write(getLicenseFile().toPath(), license.getBytes(StandardCharsets.UTF_8));
		logger.log(Level.INFO, "License of {0} applied", componentName);
	}

	/**
	 * Days to the expiry date (yyyy-MM-dd), a large number for Never or none.
	 */
	static long getDaysToExpire(String expiryDate) throws Exception {
		if (expiryDate == null || expiryDate.isEmpty() || "Never".equalsIgnoreCase(expiryDate)) {
			return Long.MAX_VALUE;
		}
		Date expiry = new SimpleDateFormat("yyyy-MM-dd").parse(expiryDate);
		return TimeUnit.MILLISECONDS.toDays(expiry.getTime() - System.currentTimeMillis());
	}

	/**
	 * The product's license: {PRODUCT_NAME, VERSION, BUILD_NO, LICENSE_TO, LICENSE_TYPE,
	 * LICENSE_TYPE_CODE (R, T or F), EXPIRY_DATE (MMM dd, yyyy or Never), DAYS_TO_EXPIRE,
	 * COMPONENT_DETAILS {component: JSON text of its attributes and properties}}. Without a license
	 * that verifies, LICENSE_TYPE_CODE, LICENSE_TO and EXPIRY_DATE are empty, DAYS_TO_EXPIRE is -1
	 * and there are no components.
	 */
	public static JSONObject getLicenseDetails() {
		JSONObject details = new JSONObject();
		String productName = CommonUtil.getProductName();
		details.put("PRODUCT_NAME", productName);
		details.put("VERSION", CommonUtil.getProductVerion());
		details.put("BUILD_NO", CommonUtil.getBuildNumber());
		details.put("LICENSE_TO", "");
		details.put("LICENSE_TYPE_CODE", "");
		details.put("EXPIRY_DATE", "");
		details.put("DAYS_TO_EXPIRE", -1);
		details.put("COMPONENT_DETAILS", new JSONObject());
		File file = getLicenseFile();
		if (!file.exists()) {
			return details;
		}
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			if (!new LicenseManager(productName, text).isValidateLicense()) {
				return details;
			}
			LicenseXMLParser parser = LicenseXMLParser.fromText(text);
			JSONObject product = parser.getLicenseDetails(productName);
			String code = product.optString("LicenseType");
			String expiry = product.optString("ExpiryDate", "Never");
			long days = getDaysToExpire(expiry);
			details.put("LICENSE_TO", product.optString("LicensedTo"));
			details.put("LICENSE_TYPE_CODE", code);
			details.put("LICENSE_TYPE", "ads.license.type." + code.toLowerCase(Locale.ROOT));
			details.put("EXPIRY_DATE", "Never".equalsIgnoreCase(expiry) ? "Never" : new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new SimpleDateFormat("yyyy-MM-dd").parse(expiry)));
			details.put("DAYS_TO_EXPIRE", days == Long.MAX_VALUE ? Integer.MAX_VALUE : (int) days);
			JSONObject components = new JSONObject();
			NodeList list = parser.getRoot().getElementsByTagName("Component");
			for (int i = 0; i < list.getLength(); i++) {
				Element component = (Element) list.item(i);
				JSONObject componentDetails = parser.getLicenseDetails(component.getAttribute("Name"));
				JSONObject properties = componentDetails.getJSONObject("Properties");
				for (Iterator<String> keys = properties.keys(); keys.hasNext();) {
					String key = keys.next();
					componentDetails.put(key, properties.get(key));
				}
				componentDetails.remove("Properties");
				components.put(component.getAttribute("Name"), componentDetails.toString());
			}
			details.put("COMPONENT_DETAILS", components);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to read the license " + file, e);
		}
		return details;
	}

	public static String getLicenseCode() {
		return getLicenseDetails().optString("LICENSE_TYPE_CODE");
	}

	public static JSONObject getComponentDetails() {
		return getLicenseDetails().getJSONObject("COMPONENT_DETAILS");
	}
}
