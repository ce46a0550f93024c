package com.calvodex.ads.fw.authentication.twofactor;

import org.json.JSONArray;

/**
 * The product side of two-factor authentication.
 */
public interface ADSTwoFactorInterface {

	/**
	 * The attributes that mail and SMS verification messages may name, as
	 * [{SERVER_VALUE, CLIENT_VALUE}].
	 */
	JSONArray getMacroAttributes();
}
