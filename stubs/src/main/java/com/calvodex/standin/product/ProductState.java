// Stand-in integrated product: what the stand-in knows. Its settings (the product's name, build,
// users, ...) and the records the API calls leave (named collections of JSON objects), kept for
// the run, plus the RSA key pair whose public half GET_SERVER_PUBLICKEY hands out.
package com.calvodex.standin.product;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class ProductState {

    private final Properties settings;
    private final Map<String, JSONObject> records = new HashMap<>();
    private KeyPair keyPair;

    public ProductState(Properties settings) {
        this.settings = settings;
    }

    public String setting(String name) {
        return settings.getProperty(name);
    }

    public String setting(String name, String defaultValue) {
        return settings.getProperty(name, defaultValue);
    }

    /** The named collection of records (key to record), empty at first. */
    public synchronized JSONObject records(String name) {
        return records.computeIfAbsent(name, key -> new JSONObject());
    }

    public synchronized KeyPair getKeyPair() throws GeneralSecurityException {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    /**
     * True when USERNAME and PASSWORD name the product's user (settings user.name, user.password).
     * The password comes URL-encoded, and RSA-encrypted with the public key where the caller
     * fetched it first.
     */
    public boolean isValidLogin(String userName, String password) {
        if (userName == null || password == null) {
            return false;
        }
        String plain = URLDecoder.decode(password, StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(plain)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException notEncrypted) {
            // sent as it stands
        }
        return userName.equals(setting("user.name")) && plain.equals(setting("user.password"));
    }
}
