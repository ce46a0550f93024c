package com.calvodex.ads.fw.authentication.twofactor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The framework's two-factor implementation: the macros a verification message may hold are the
 * user's login name, domain and the verification code.
 */
public class ADSTwoFactorImpl implements ADSTwoFactorInterface {

	private static final String[][] MACROS = { { "%userName%", "user_name" }, { "%domainName%", "domain_name" }, { "%verificationCode%", "verification_code" } };

	public JSONArray getMacroAttributes() {
		JSONArray attributes = new JSONArray();
		for (String[] macro : MACROS) {
			attributes.put(new JSONObject().put("SERVER_VALUE", macro[0]).put("CLIENT_VALUE", macro[1]));
		}
		return attributes;
	}
}
