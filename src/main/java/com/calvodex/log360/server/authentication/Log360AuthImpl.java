/*
 * Authentication hooks that accept any user name, choose which second-factor authenticators a
 * login is offered, and put an AuthObject carrying the login id into the HTTP session when the
 * account principal is created.
 */
package com.calvodex.log360.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class Log360AuthImpl extends ADSAuthDefaultImpl {

	private static Logger logger = Logger.getLogger(Log360AuthImpl.class.getName());

	/**
	 * Treats every account as valid.
	 *
	 */
	public boolean isValidUser(String loginName, String domainName) throws LoginException {
		return true;
	}

	/**
	 * Returns an empty list for any level other than second factor, or when two-factor
	 * authentication is off. If the user's saved mode is still enabled, the list holds only the
	 * authenticator with that id, or is empty if none has it. Otherwise it holds every
	 * authenticator whose id is an enabled mode. On an exception, such as a null level, it logs
	 * the error and returns whatever had been collected.
	 */
	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {
		List<ADSAuthDO> enabledAuthDOs = new ArrayList<>();
		try {
			if (authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) && ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
				List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
				JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				Long selectedPAM = null;
				if (tfaUserDetails.has("PAMMODULE_ID")) {
					selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
					if (!tfaConfigList.contains(selectedPAM)) {
						// The user's selected mode is no longer enabled; fall back to all enabled modes.
						selectedPAM = null;
					}
				}
				if (selectedPAM != null) {
					// Offer only the authenticator the user selected.
					for (int i = 0; i < authDOs.size(); i++) {
						ADSAuthDO auth = authDOs.get(i);
						if (auth.getId().equals(selectedPAM)) {
							enabledAuthDOs.add(auth);
							return enabledAuthDOs;
						}
					}
					// No authenticator matches the selected mode.
					return enabledAuthDOs;
				}
				// Example: with enabled modes [1, 3] and authenticator ids 1, 2 and 3, the result
				// holds those with ids 1 and 3, in the order they appear in authDOs.
				for (int i = 0; i < authDOs.size(); i++) {
					ADSAuthDO auth = authDOs.get(i);
					if (tfaConfigList.contains(auth.getId())) {
						enabledAuthDOs.add(auth);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getAuthenticatorsList", e);
		}
		return enabledAuthDOs;
	}

	@Override
	public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName ) throws LoginException{
		DataObject accountDO = null;
		try{
			accountDO = AuthDBUtil.getAccountDO(loginName,serviceName,domainName);
			// The session attribute is set for the ADS authentication domain or for a valid
			// account, but accountDO is returned in every case.
			if(domainName.equals(ADSAuthenticator.ADS_AUTHENTICATION) || ADSAuthenticatorUtil.isValidAccount(accountDO)){
				Row loginRow = accountDO.getRow("AaaLogin");
				Long loginId = (Long) loginRow.get("LOGIN_ID");
				AuthObject authObject = new AuthObject(loginId);
				request.getSession().setAttribute("AUTH_OBJECT", authObject);
			}
			return accountDO;
		}catch(Exception e){
			// Any failure, including one raised by isValidAccount, is turned into a LoginException
			// that keeps only the message.
			throw new LoginException(e.getMessage());
		}
	}

}
