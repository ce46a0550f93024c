package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The web server's SSL settings.
 */
public class SSLImpl {

	/**
	 * Whether the keystore password is kept encrypted: product param KEYSTORE_ENCRYPTION.
	 */
	public boolean isKeystoreEncryptionEnabled() {
		return CommonUtil.getProductParamBooleanValue("KEYSTORE_ENCRYPTION");
	}
}
