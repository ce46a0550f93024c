package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks credentials sent by another product (migration handshake) without a web login. A
 * product may name its own subclass in product param PRODUCT_AUTHENTICATION_CLASS.
 */
public class ADSProductAuthenticator {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * True when the credentials are valid and the account holds the Admin role. With
	 * isPasswordEncrypted the password is first decrypted with the product's key.
	 */
	public boolean isSuperAdmin(String loginName, String password, String domainName, boolean isPasswordEncrypted) {
		try {
			if (isPasswordEncrypted) {
				password = com.calvodex.ads.fw.security.CipherUtil.decrypt(password, "ADS_ENCRYPT_DECRYPT");
			}
			ADSDefaultAuthenticator authenticator = new ADSDefaultAuthenticator();
			authenticator.loginName = loginName;
			authenticator.password = password;
			authenticator.domainName = domainName;
			if (!authenticator.authenticate()) {
				return false;
			}
			DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", domainName);
			Long userId = (Long) accountDO.getFirstRow("AaaLogin").get("USER_ID");
			return OnPremUserImpl.getRoleNames(userId).contains("Admin");
		} catch (Exception e) {
			logger.log(Level.INFO, "Super admin check failed for " + loginName + ": " + e.getMessage());
			return false;
		}
	}
}
