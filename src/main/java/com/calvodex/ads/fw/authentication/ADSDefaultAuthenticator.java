package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.login.LoginException;

import org.json.JSONObject;

/**
 * Password login: accounts of the product's own domain are checked against their stored
 * password, domain accounts by binding to a domain controller of their domain. Failed attempts
 * count towards user blocking.
 */
public class ADSDefaultAuthenticator extends ADSAuthenticator {

	@Override
	public boolean authenticate() throws LoginException {
		if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
			throw new LoginException("ads.login.common.error.user_blocked");
		}
		boolean authenticated;
		try {
			authenticated = ADS_AUTHENTICATION.equalsIgnoreCase(domainName) ? productAuthenticate() : activeDirectoryAuthenticate();
		} catch (LoginException e) {
			ADSAuthenticatorUtil.recordFailedLogin(loginName, domainName);
			throw e;
		}
		if (!authenticated) {
			ADSAuthenticatorUtil.recordFailedLogin(loginName, domainName);
			throw new LoginException("ads.login.common.error.invalid_credentials");
		}
		ADSAuthenticatorUtil.clearFailedLogins(loginName, domainName);
		return true;
	}

	/**
	 * Checks the password of an account of the product's own domain.
	 */
	protected boolean productAuthenticate() throws LoginException {
		try {
			accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to load the account of " + loginName, e);
			throw new LoginException("ads.login.common.error.invalid_credentials");
		}
		ADSAuthenticatorUtil.isValidAccount(accountDO);
		return ADSAuthenticatorUtil.isValidPassword(loginName, password, domainName);
	}

	/**
	 * Binds to the domain controllers of the user's domain, in order, with the given password, over
	 * SSL when the domain is set to it. The account must also exist in the product.
	 */
	protected boolean activeDirectoryAuthenticate() throws LoginException {
		if (password == null || password.isEmpty()) {
			// An empty password would be an anonymous bind, which proves nothing.
			return false;
		}
		try {
			if (accountDO == null) {
				accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to load the account of " + loginName + "@" + domainName, e);
		}
		ADSAuthenticatorUtil.isValidAccount(accountDO);
		List<String> controllers = new ArrayList<>();
		String dnsName = domainName;
		boolean ldapSSL = false;
		try {
			JSONObject domain = ADSDomainHandler.getDomainDetails(domainName);
			dnsName = domain.optString("DOMAIN_NAME", domainName);
			ldapSSL = domain.optBoolean("IS_LDAP_SSL_ENABLED");
			controllers.addAll(ADSDomainHandler.getDCList(dnsName));
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to read the domain controllers of " + domainName, e);
		}
		if (controllers.isEmpty()) {
			throw new LoginException("ads.login.common.error.domain_not_reachable");
		}
		for (String controller : controllers) {
			Hashtable<String, String> environment = new Hashtable<>();
			environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			// A domain set to LDAP over SSL gets the password only over TLS.
			environment.put(Context.PROVIDER_URL, ldapSSL ? "ldaps://" + controller + ":636" : "ldap://" + controller + ":389");
			environment.put(Context.SECURITY_AUTHENTICATION, "simple");
			environment.put(Context.SECURITY_PRINCIPAL, loginName + "@" + dnsName);
			environment.put(Context.SECURITY_CREDENTIALS, password);
			environment.put("com.sun.jndi.ldap.connect.timeout", "10000");
			try {
				new InitialDirContext(environment).close();
				return true;
			} catch (javax.naming.AuthenticationException e) {
				return false;
			} catch (NamingException e) {
				logger.log(Level.INFO, "Domain controller " + controller + " not reachable", e);
			}
		}
		throw new LoginException("ads.login.common.error.domain_not_reachable");
	}
}
