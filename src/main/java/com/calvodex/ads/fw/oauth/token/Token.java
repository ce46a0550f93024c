package com.calvodex.ads.fw.oauth.token;

import org.json.JSONObject;

/**
 * An OAuth token pair: the access token and when it expires, and the refresh token that gets a new
 * one.
 */
public class Token {

	private final String accessToken;
	private final String refreshToken;
	private final long expiryTime;

	/**
	 * From {access_token, refresh_token, expires_in (milliseconds)}.
	 */
	public Token(JSONObject token) {
		this(token.optString("access_token", null), token.optString("refresh_token", null), token.optLong("expires_in", 0L));
	}

	public Token(String accessToken, String refreshToken, long expiresIn) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiryTime = System.currentTimeMillis() + expiresIn;
	}

	/**
	 * The access token is there and has not expired.
	 */
	public boolean isValid() {
		return accessToken != null && System.currentTimeMillis() < expiryTime;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
