/*
 * After super.authenticate runs, success depends only on whether the account, loaded under the
 * resolved domain name, is valid. A data access error prints its stack trace and gives false.
 */
package com.calvodex.log360.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOAuthenticator;

import javax.security.auth.login.LoginException;

public class Log360NTLMSSOAuthenticator extends NTLMSSOAuthenticator {

	@Override
	public boolean authenticate() throws LoginException {
		super.authenticate();
		boolean isValid = false;
		try {
			// The domain name comes from the DOMAIN_NAME field of the domain details; optString
			// gives an empty string when that field is missing.
			accountDO = AuthDBUtil.getAccountDO(loginName, serviceName,ADSDomainHandler.getDomainDetails(domainName).optString("DOMAIN_NAME"));
			if (ADSAuthenticatorUtil.isValidAccount(accountDO)) {
				isValid = true;
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return isValid;
	}

}
