package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.security.FrameworkImplConfig;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.me.security.alert.common.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Security hardening settings. The product's subclass is named under securityhardening.impl in
 * framework_impl.properties; the web action SecurityHardening reaches it through getInstance.
 */
public class SecurityHardeningImpl {

	public static final String SECURITY_ADVISORY_SUBSCRIPTION = "SECURITY_ADVISORY_SUBSCRIPTION";

	private static volatile SecurityHardeningImpl instance;

	public static SecurityHardeningImpl getInstance() {
		if (instance == null) {
			synchronized (SecurityHardeningImpl.class) {
				if (instance == null) {
					instance = FrameworkImplConfig.newInstance("securityhardening.impl", SecurityHardeningImpl.class);
				}
			}
		}
		return instance;
	}

	/**
	 * Web action: the setting named by the SETTING_NAME parameter, as JSON.
	 */
	public String getSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject params = new JSONObject();
		params.put("SETTING_NAME", request.getParameter("SETTING_NAME"));
		CommonUtil.setResponseJSON(response, getSettings(params));
		return null;
	}

	/**
	 * Fills in the setting named by SETTING_NAME. An unknown name gets eSTATUS.
	 */
	public JSONObject getSettings(JSONObject params) {
		if (SECURITY_ADVISORY_SUBSCRIPTION.equals(params.optString("SETTING_NAME"))) {
			return getSecurityAdvisoryDetails(params);
		}
		params.put("eSTATUS", "ads.admin.security_hardening.unknown_setting");
		return params;
	}

	/**
	 * The security advisory contacts stored by the contact form (conf/secalt.properties):
	 * POPUP_PARAMS {PRIMARY_MAIL, SECONDARY_MAILS, TELEPHONE}, IS_SUBSCRIBED when a primary contact
	 * is stored, UPDATE_REQUIRED when it must be sent again.
	 */
	public JSONObject getSecurityAdvisoryDetails(JSONObject params) {
		Config config = Config.getInstance();
		JSONObject popupParams = new JSONObject();
		popupParams.put("PRIMARY_MAIL", config.getPrimaryContact());
		popupParams.put("SECONDARY_MAILS", config.getSecondaryContact());
		popupParams.put("TELEPHONE", config.getTelephone());
		params.put("POPUP_PARAMS", popupParams);
		params.put("IS_SUBSCRIBED", !config.getPrimaryContact().isEmpty());
		params.put("UPDATE_REQUIRED", config.isUpdateRequired());
		return params;
	}
}
