package com.zoho.za.community.server.util;

import com.zoho.za.communityclient.util.CommunityUtil;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request data sent to the community site (its "params" query parameter): AES-GCM
 * with a key derived from the shared secret of conf/community.properties ("params_secret"), the
 * random IV before the cipher text, URL-safe Base64, URL-encoded.
 */
public class EncryptionUtil {

    public static String getEncryptedString(String plainText) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] message = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
        return URLEncoder.encode(Base64.getUrlEncoder().encodeToString(message), StandardCharsets.UTF_8.name());
    }

    static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(CommunityUtil.getCommunityLinkProperty("params_secret").getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
