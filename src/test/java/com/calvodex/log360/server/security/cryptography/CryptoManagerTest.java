/*
 * Generates an RSA 2048 key pair and runs CryptoManager's hybrid encryption. The payload is
 * encrypted with a new AES 128 key, and that key is encrypted with the public key. The test
 * recovers the AES key through CryptoManager.decrypt with the private key, then decrypts the
 * payload with plain JCE AES and compares. A second test expects encrypt to return null for the
 * SYMMETRIC mode and for a key object without PUBLIC_KEY.
 */
package com.calvodex.log360.server.security.cryptography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.KeyPair;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CryptoManagerTest {

    /** The hybrid encryption as Log360MigrationServlet sends it, opened as its caller would. */
    @Test
    void hybridEncryptionRoundTripsWithTheCallersKeyPair() throws Exception {
        KeyPair pair = CryptoManager.generateAsymmetricKeyPair(CryptoManager.KeyAlgorithm.RSA, CryptoManager.KeyLength.KEY_LENGTH_2048, null);
        // getEncoded gives the X.509 form of the public key, sent here as Base64; the private key
        // at 408 is its PKCS#8 form.
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String payload = new JSONObject().put("MailServerMigration", new JSONObject().put("SERVER", "smtp.local")).toString();

        // The result carries SYMMETRIC_KEY, the RSA-encrypted AES key, and ENCRYPTED_DATA, the
        // payload, both in Base64.
        JSONObject sent = CryptoManager.doSymmetricEncyptiontion(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, CryptoManager.SymmetricEncryptDecryptAlgorithm.AES, CryptoManager.KeyLength.KEY_LENGTH_128, payload, new JSONObject().put("KEY_ALGORITHM", CryptoManager.KeyAlgorithm.RSA).put("PUBLIC_KEY", publicKey));

        String privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        // Returns the AES key as Base64, which is decoded into a SecretKeySpec below.
        String aesKey = CryptoManager.decrypt(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, sent.getString("SYMMETRIC_KEY"), new JSONObject().put("KEY_ALGORITHM", CryptoManager.KeyAlgorithm.RSA).put("PRIVATE_KEY", privateKey), CryptoManager.Cryptography.ASYMMETRIC);
        // "AES" alone means ECB mode with PKCS5 padding in the default provider, so the round trip
        // only works if the sender used the same mode.
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(aesKey), "AES"));
        // new String uses the platform charset; the JSON payload is ASCII, so any common default
        // decodes it the same.
        assertEquals(payload, new String(aes.doFinal(Base64.getDecoder().decode(sent.getString("ENCRYPTED_DATA")))));
    }

    @Test
    void symmetricModeAndMissingKeyGiveNull() throws Exception {
        KeyPair pair = CryptoManager.generateAsymmetricKeyPair(CryptoManager.KeyAlgorithm.RSA, CryptoManager.KeyLength.KEY_LENGTH_2048, null);
        // The key here is a PublicKey object rather than Base64, and the mode is SYMMETRIC.
        assertNull(CryptoManager.encrypt(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, "x", new JSONObject().put("PUBLIC_KEY", pair.getPublic()), CryptoManager.Cryptography.SYMMETRIC));
        // An empty key object has no PUBLIC_KEY, even though the mode is ASYMMETRIC.
        assertNull(CryptoManager.encrypt(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, "x", new JSONObject(), CryptoManager.Cryptography.ASYMMETRIC));
    }
}
