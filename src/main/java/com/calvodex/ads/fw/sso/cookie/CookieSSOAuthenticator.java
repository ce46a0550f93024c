package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

/**
 * Logs a user in from a single sign-on ticket. The product's subclass is named under
 * authenticator.sso in framework_impl.properties.
 */
public class CookieSSOAuthenticator {

	public static final String TICKET_COOKIE = "ADSSSOTICKET";
	protected static Logger logger = Logger.getLogger("ADSLogger");

	protected DataObject accountDO;
	protected Ticket ticketObj;

	/**
	 * Loads the account the ticket names.
	 */
	public void init(Ticket ticketObj) {
		this.ticketObj = ticketObj;
		try {
			accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, getDomainName());
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to load the account of the SSO ticket of " + ticketObj.loginName, e);
		}
	}

	/**
	 * The ticket's user may log in: not blocked, and an active account.
	 */
	public boolean isValidAccount() throws LoginException {
		if (ADSAuthenticatorUtil.isUserBlocked(ticketObj.loginName, getDomainName())) {
			throw new LoginException("ads.login.common.error.user_blocked");
		}
		return ADSAuthenticatorUtil.isValidAccount(accountDO);
	}

	public Ticket getTicket() {
		return ticketObj;
	}

	public String getDomainName() {
		return ticketObj.isDomainAuthentication ? ticketObj.domainName : ADSAuthenticator.ADS_AUTHENTICATION;
	}
}
