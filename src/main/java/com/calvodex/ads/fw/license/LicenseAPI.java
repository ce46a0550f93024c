package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web actions of the product license.
 */
public class LicenseAPI {

	private static Logger logger = Logger.getLogger("ADSLogger");

	protected LicenseAPI() {
	}

	/**
	 * Applies the uploaded license {FILE, FILE_NAME, FILE_SIZE} and answers {sSTATUS,
	 * SUCCESS_COMPONENTS} or {eSTATUS, SUCCESS_COMPONENTS, FAILED_COMPONENTS}. A license the MSSP
	 * sent (LICENSED_BY_MSSP) records its components in product param MSSP_LICENSED_COMPONENTS.
	 */
	public String upgradeLicense(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject fileJson) {
		JSONObject status = new JSONObject();
		try {
			JSONArray applied = new JSONArray(LicenseHandler.upgrade(fileJson));
			status.put("SUCCESS_COMPONENTS", applied);
			status.put("sSTATUS", "ads.header.tab_component.license.upgraded_success");
			if (requestParams != null && requestParams.optBoolean("LICENSED_BY_MSSP")) {
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "MSSP_LICENSED_COMPONENTS", applied.toString());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "License upgrade failed: {0}", e.getMessage());
			try {
				status = new JSONObject(e.getMessage());
			} catch (Exception notJSON) {
				status = new JSONObject();
			}
			status.put("eSTATUS", "ads.header.tab_component.license.invalid_license");
		}
		CommonUtil.setResponseText(response, status.toString());
		return null;
	}
}
