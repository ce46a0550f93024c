package com.calvodex.ads.fw.security;

import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * Encrypts and decrypts framework data (DB sync index, secure params) with the secret kept under the
 * given key name. The work is the same as the platform's CryptoUtil, to which it delegates.
 */
public class CipherUtil {

	private CipherUtil() {
	}

	public static String encrypt(String plainText, String keyName) throws Exception {
		return CryptoUtil.encrypt(plainText, keyName);
	}

	public static String decrypt(String cipherText, String keyName) throws Exception {
		return CryptoUtil.decrypt(cipherText, keyName);
	}
}
