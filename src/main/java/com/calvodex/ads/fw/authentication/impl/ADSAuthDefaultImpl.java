package com.calvodex.ads.fw.authentication.impl;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.security.FrameworkImplConfig;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * The login steps around the authenticators. The product's subclass is named under
 * authentication.impl in framework_impl.properties.
 */
public class ADSAuthDefaultImpl {

	private static volatile ADSAuthDefaultImpl instance;

	public static ADSAuthDefaultImpl getInstance() {
		if (instance == null) {
			synchronized (ADSAuthDefaultImpl.class) {
				if (instance == null) {
					instance = FrameworkImplConfig.newInstance("authentication.impl", ADSAuthDefaultImpl.class);
				}
			}
		}
		return instance;
	}

	/**
	 * Only users that have an account in the product may log in.
	 */
	public boolean isValidUser(String loginName, String domainName) throws LoginException {
		try {
			DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", domainName);
			return accountDO != null && !accountDO.isEmpty();
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
	}

	/**
	 * The authenticators the user must pass at the given factor level: all that are configured.
	 */
	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {
		return authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) ? new ArrayList<>(authDOs) : new ArrayList<>();
	}

	/**
	 * Puts the authenticated user into the session as AUTH_OBJECT and returns the account.
	 */
	public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {
		try {
			DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			ADSAuthenticatorUtil.isValidAccount(accountDO);
			Row loginRow = accountDO.getRow("AaaLogin");
			request.getSession().setAttribute("AUTH_OBJECT", new AuthObject((Long) loginRow.get("LOGIN_ID")));
			return accountDO;
		} catch (LoginException e) {
			throw e;
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
	}
}
