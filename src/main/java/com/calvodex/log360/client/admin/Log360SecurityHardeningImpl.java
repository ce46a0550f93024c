/*
 * Adds handling for the security advisory subscription to the base security-hardening settings.
 * The advisory is skipped for a Japanese product locale, and its contact fields are masked in demo
 * mode. All other settings go to the base class.
 */
package com.calvodex.log360.client.admin;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Log360SecurityHardeningImpl extends SecurityHardeningImpl {
	private static final String SECONDARY_MAILS = "SECONDARY_MAILS";
	/**
	 * Fields in POPUP_PARAMS that are replaced by masked values in demo mode.
	 */
	private static final List<String> KEYSTOBEMASKED = new ArrayList<>(Arrays.asList("PRIMARY_MAIL", SECONDARY_MAILS,"TELEPHONE"));
	private static final String POPUP_PARAMS = "POPUP_PARAMS";
	private static final String SECURITY_ADVISORY_SUBSCRIPTION = "SECURITY_ADVISORY_SUBSCRIPTION";
	
	@Override
	public JSONObject getSettings(JSONObject jsonObject) {
		String settingName = jsonObject.optString("SETTING_NAME");
		if(settingName.equals(SECURITY_ADVISORY_SUBSCRIPTION)) {
			jsonObject = fetchSecurityAdvisoryDetails(jsonObject);
		}else {
			jsonObject = super.getSettings(jsonObject);
		}
		return jsonObject;
	}
	public JSONObject fetchSecurityAdvisoryDetails(JSONObject params) {
		if ("JP".equals(I18NUtil.getProductLocale().getCountry())) {
			params.put("IS_SKIPPED", true);
		} else {
			params = getSecurityAdvisoryDetails(params);
			if(CommonUtil.isDemo()) {
				JSONObject advisoryDetails = params.optJSONObject(POPUP_PARAMS);
				for(String key : KEYSTOBEMASKED) {
					String value = advisoryDetails.optString(key);
					if(key.equals(SECONDARY_MAILS) && value.contains(",")) {
						value = Arrays.stream(value.split(",")).map(string -> maskString(string, 3, 8)).collect(Collectors.joining(","));						
					}else {
						value = maskString(value, 3, 8);
					}
					advisoryDetails.put(key, value);
				}
				params.put(POPUP_PARAMS, advisoryDetails);
			}
		}
		return params;
	}
	/**
	 * Keeps the first nonMaskChar characters and pads with '*' to finalMaskedStringLength, which
	 * hides the real length: "0612345678" with 3 and 8 gives "061*****". A zero length keeps the
	 * value's own length, and null or empty input gives an empty string.
	 */
	public static String maskString(String value, int nonMaskChar, int finalMaskedStringLength) {
		String maskedValue = "";
		if(value != null && !value.isEmpty()) {
			if(finalMaskedStringLength == 0) {
				finalMaskedStringLength = value.length();
			}
			maskedValue = StringUtils.rightPad(StringUtils.left(value, nonMaskChar), finalMaskedStringLength, '*');
		}
	    return maskedValue;
	}
}
