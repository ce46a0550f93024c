/*
 * authenticate applies the demo gate before calling the parent, so rejected demo logins never
 * reach the parent's checks. activeDirectoryAuthenticate loads the account into the inherited
 * accountDO field before delegating to the parent.
 */
package com.calvodex.log360.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.ADSDefaultAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.compliance.Log360ComplianceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

/**
 * Default authenticator with a demo-mode login gate; on success, stores the
 * gap analysis delegation details in the session.
 */
public class Log360Authenticator extends ADSDefaultAuthenticator {

	/**
	 * This logger uses the parent class's name, so its entries appear under
	 * ADSDefaultAuthenticator.
	 */
	private static Logger logger = Logger.getLogger(ADSDefaultAuthenticator.class.getName());

	@Override
	protected boolean activeDirectoryAuthenticate() throws LoginException {
		try {
			accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			ADSAuthenticatorUtil.isValidAccount(accountDO);
			return super.activeDirectoryAuthenticate();
		} catch (DataAccessException e) {
			// A data access failure while loading the account is logged and counts as a failed
			// authentication.
			logger.log(Level.INFO, "Exception in getting user Details", e);
		}
		return false;
	}

	@Override
	public boolean authenticate() throws LoginException {
		if (CommonUtil.isDemo()) {
			// Example in demo mode: "admin" is allowed, "operator" only when MSSP is on, and any
			// domain other than the application domain is rejected.
			boolean isValidDemoLogin = loginName.equals("admin") || (CommonUtil.isMSSP() && loginName.equals("operator"));
			if (!isValidDemoLogin || !domainName.equals(CommonUtil.getApplicationDomainName())) {
				throw new LoginException("No such account configured for the user [" + loginName + "]");
			}
		}
		boolean isAuthenticated = super.authenticate();
		if (isAuthenticated) {
			Log360ComplianceUtil.setGapAnalysisDelegationDetailsInSession(session, loginName, domainName);
		}
		return isAuthenticated;
	}

}
