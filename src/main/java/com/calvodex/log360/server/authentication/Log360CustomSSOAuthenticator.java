/*
 * init resolves the domain and loads the account, then stores the ticket. isValidAccount relies on
 * both, first checking whether the user is blocked and then validating the loaded account. init
 * must therefore run first.
 */
package com.calvodex.log360.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.ADSDefaultAuthenticator;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

/**
 * Cookie SSO authenticator that resolves the ticket's domain name through
 * {@link ADSDomainHandler} before loading the account.
 */
public class Log360CustomSSOAuthenticator extends CookieSSOAuthenticator {

	private static Logger out = Logger.getLogger(Log360CustomSSOAuthenticator.class.getName());

	@Override
	public void init(Ticket ticketObj) {
		try {
			// Tickets that are not domain tickets are looked up under the ADS authentication
			// domain.
			String domainName = ADSDefaultAuthenticator.ADS_AUTHENTICATION;
			if (ticketObj.isDomainAuthentication) {
				JSONObject domainData = ADSDomainHandler.getDomainDetails(ticketObj.domainName);
				// When no domain details are found, the lookup stays on ADS authentication and the
				// ticket keeps its original domainName.
				if (domainData.length() != 0) {
					ticketObj.domainName = domainName = domainData.optString("DOMAIN_NAME");
				}
			}
			accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
			// The ticket is stored only after the account loads; if anything before this throws,
			// the exception is only logged and this.ticketObj is left unassigned.
			this.ticketObj = ticketObj;
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in Log360CustomSSOAuthenticator.init()", e);
		}
	}

	/**
	 * Rejects blocked users, then validates the account loaded in init.
	 */
	@Override
	public boolean isValidAccount() throws LoginException {
		try {
			String loginName = ticketObj.loginName;
			// Uses the same domain choice as init, reading the domainName that init may have
			// overwritten.
			String domainName = ticketObj.isDomainAuthentication ? ticketObj.domainName : ADSDefaultAuthenticator.ADS_AUTHENTICATION;
			if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
				throw new LoginException("ads.login.common.error.user_blocked");
			}
			return ADSAuthenticatorUtil.isValidAccount(accountDO);
		} catch (Exception e) {
			// Every failure, including the blocked-user error, is rethrown as a LoginException
			// carrying only the message.
			throw new LoginException(e.getMessage());
		}
	}
	
}
