package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.persistence.DataAccessException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

/**
 * The NTLM services of the domains NTLM sign-on is enabled for. A service is an instance of the
 * NTLM provider library, made on first use and dropped when its configuration changes.
 */
public class NTLMSSOSettings {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

	private NTLMSSOSettings() {
	}

	/**
	 * The domain's NTLM service. Refused when NTLM is not enabled for the domain or the provider
	 * library is not installed.
	 */
	static Object getNTLMService(String domainDnsName) throws LoginException {
		try {
			if (!NTLMSSOUtil.isEnabledFor(domainDnsName)) {
				throw new LoginException("ads.login.ntlm.not_enabled_for_domain");
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Unable to read the NTLM configuration of " + domainDnsName, e);
			throw new LoginException("ads.login.ntlm.not_enabled_for_domain");
		}
		if (!NTLMSSOUtil.isNTLMJarPresent()) {
			throw new LoginException("ads.login.ntlm.provider_not_installed");
		}
		Object service = SERVICES.get(domainDnsName.toLowerCase());
		if (service == null) {
			try {
				service = Class.forName(NTLMSSOUtil.PROVIDER_CLASS).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to start the NTLM service of " + domainDnsName, e);
				throw new LoginException("ads.login.ntlm.provider_not_installed");
			}
			SERVICES.put(domainDnsName.toLowerCase(), service);
		}
		return service;
	}

	/**
	 * Drops the domain's NTLM service, so the next login makes one from the new configuration.
	 */
	public static void destroyNTLMService(String domainDnsName) {
		if (domainDnsName != null && SERVICES.remove(domainDnsName.toLowerCase()) != null) {
			logger.log(Level.INFO, "NTLM service of {0} stopped", domainDnsName);
		}
	}
}
