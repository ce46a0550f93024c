package com.calvodex.ads.fw.sso.cookie;

import com.calvodex.ads.fw.security.CipherUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A single sign-on ticket: the encrypted JSON {LOGIN_NAME, DOMAIN_NAME, SERVICE_NAME,
 * IS_DOMAIN_AUTHENTICATION, EXPIRY_TIME} carried by the ADSSSOTICKET cookie, encrypted with the
 * ADS_ENCRYPT_DECRYPT key that integrated products share.
 */
public class Ticket {

	private static Logger logger = Logger.getLogger("ADSLogger");

	public boolean isDomainAuthentication;
	public String domainName;
	public String loginName;
	public String serviceName;
	public long expiryTime;

	/**
	 * The ticket the cookie value holds, or null when it cannot be read or has expired.
	 */
	public static Ticket parse(String cookieValue) {
		try {
			JSONObject json = new JSONObject(CipherUtil.decrypt(cookieValue, "ADS_ENCRYPT_DECRYPT"));
			Ticket ticket = new Ticket();
			ticket.loginName = json.getString("LOGIN_NAME");
			ticket.domainName = json.optString("DOMAIN_NAME", null);
			ticket.serviceName = json.optString("SERVICE_NAME", "System");
			ticket.isDomainAuthentication = json.optBoolean("IS_DOMAIN_AUTHENTICATION");
			ticket.expiryTime = json.getLong("EXPIRY_TIME");
			if (ticket.expiryTime < System.currentTimeMillis()) {
				logger.log(Level.INFO, "Expired SSO ticket of {0}", ticket.loginName);
				return null;
			}
			return ticket;
		} catch (Exception e) {
			logger.log(Level.INFO, "Unreadable SSO ticket: " + e.getMessage());
			return null;
		}
	}
}
