// Stand-in for the maker's framework utilities: symmetric encryption of short texts. AES-256 in
// GCM mode with a random 12-byte nonce; the result is Base64 of nonce and ciphertext. The key is
// chosen by name (or number); each key is made at random on its first use and kept in
// <server.home>/conf/crypto_keys.properties, so what one call encrypts the other decrypts.
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int NONCE_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String plainText, int keyType) {
        return encrypt(plainText, String.valueOf(keyType));
    }

    public static String decrypt(String cipherText, int keyType) {
        return decrypt(cipherText, String.valueOf(keyType));
    }

    public static String encrypt(String plainText, String keyName) {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(keyName), new GCMParameterSpec(128, nonce));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(NONCE_BYTES + encrypted.length).put(nonce).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /** Fails with IllegalArgumentException for a text that the key did not encrypt. */
    public static String decrypt(String cipherText, String keyName) {
        byte[] data = Base64.getDecoder().decode(cipherText);
        if (data.length <= NONCE_BYTES) {
            throw new IllegalArgumentException("Not an encrypted text");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(keyName), new GCMParameterSpec(128, data, 0, NONCE_BYTES));
            return new String(cipher.doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES), StandardCharsets.UTF_8);
        } catch (javax.crypto.AEADBadTagException e) {
            throw new IllegalArgumentException("The text was not encrypted with key " + keyName, e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    /** Replaces the key by a new random one: what the old key encrypted can no longer be read. */
    public static void regenerateKey(String keyName) {
        getKey(keyName, true);
    }

    private static SecretKey getKey(String keyName) {
        return getKey(keyName, false);
    }

    private static synchronized SecretKey getKey(String keyName, boolean renew) {
        File file = new File(System.getProperty("server.home", ".."), "conf" + File.separator + "crypto_keys.properties");
        Properties keys = new Properties();
        try {
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keys.load(in);
                }
            }
            String key = keys.getProperty(keyName);
            if (key == null || renew) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                key = Base64.getEncoder().encodeToString(bytes);
                keys.setProperty(keyName, key);
                try (OutputStream out = new FileOutputStream(file)) {
                    keys.store(out, "Encryption keys, Base64, by name");
                }
            }
            return new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read or write the key file " + file, e);
        }
    }
}
