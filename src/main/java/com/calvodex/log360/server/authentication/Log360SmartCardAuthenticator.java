/*
 * Each failure path ends in a LoginException whose message goes through the resource bundle. A
 * missing domain or invalid account instead returns false without throwing.
 */
package com.calvodex.log360.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

/**
 * Authenticates users with smart card certificates; the certificate's domain
 * must exist and the mapped account must be valid.
 */
public class Log360SmartCardAuthenticator extends ADSAuthenticator {

	@Override
	public boolean authenticate() throws LoginException {
		ADSResourceBundle rb = null;
		boolean result = false;
		try {
			// rb stays null only if getting the bundle fails, which is why the generic handler
			// falls back to the raw message key.
			rb = I18N.getInstance().getBundle(request);
			if (SmartCardHandler.isSmartCardEnabled()) {
				// A pending restart after smart card configuration changes blocks all smart card
				// logins.
				if (SmartCardHandler.getIsRestartRequired()) {
					throw new LoginException(rb.getString("ads.login.smartcard_authentication_error.restart_product_for_smartcard_changes_to_reflect"));
				}
				Hashtable hash = SmartCardHandler.authorizeUsingCertificates(request);
				Boolean isAuthorized = (Boolean) hash.get("IS_AUTHORIZED");
				// A missing IS_AUTHORIZED entry fails on unboxing and falls through to the generic
				// handler.
				if (isAuthorized) {
					loginName = (String) hash.get("LOGIN_NAME");
					domainName = (String) hash.get("DOMAIN_NAME");

					accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
					if (ADSDomainHandler.checkDomainExists(domainName)) {
						if (ADSAuthenticatorUtil.isValidAccount(accountDO)) {
							result = true;
						}
					}
				} else {
					String errorMsg = (String) hash.get("ErrorMessage");
					// An empty error message is replaced by the generic "unable to login" key.
					if ("".equals(errorMsg)) {
						throw new LoginException("ads.login.smartcard_authentication_error.unable_to_login_using_smart_card");
					} else {
						throw new LoginException(errorMsg);
					}
				}
			} else {
				throw new LoginException(rb.getString("ads.login.smartcard_authentication_error.smart_card_login_is_disabled"));
			}
		} catch (LoginException loginException) {
			logger.log(Level.INFO, "LoginException with loginName " + loginName + " error Message" + loginException.getMessage());
			logger.log(Level.INFO, "", loginException);
			// Every LoginException message is looked up in the bundle again before being rethrown.
			throw new LoginException(rb.getString(loginException.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			String msgKey = "ads.login.smartcard_authentication_error.unable_to_login_using_smart_card";
			throw new LoginException(rb != null ? rb.getString(msgKey) : msgKey);
		}
		return result;
	}
}
