package com.calvodex.log360.server.security.cryptography;

import com.calvodex.log360.server.security.constants.SecurityConstants;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Static helpers over JCA Cipher, KeyFactory and the key generators. Each enum field holds the
 * name passed to getInstance.
 */
public class CryptoManager {

    private static final Logger LOGGER = Logger.getLogger(CryptoManager.class.getName());

    /**
     * encrypt and decrypt act only on ASYMMETRIC. SYMMETRIC makes them return null without doing
     * anything.
     */
    public enum Cryptography {
        SYMMETRIC,
        ASYMMETRIC;
    }

    public enum AsymmetricEncryptDecryptAlgorithm {
        RSA_ECB_PKCS1PADDING("RSA/ECB/PKCS1Padding"),
        RSA_ECB_OAEPWithSHA1AndMGF1Padding("RSA/ECB/OAEPWithSHA-1AndMGF1Padding"),
        RSA_ECB_OAEPWithSHA256AndMGF1Padding("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        private final String algorithmName;

        AsymmetricEncryptDecryptAlgorithm(String algorithmName) {
            this.algorithmName = algorithmName;
        }
    }

    public enum SymmetricEncryptDecryptAlgorithm {
        AES("AES");
        private final String algorithmName;

        SymmetricEncryptDecryptAlgorithm(String algorithmName) {
            this.algorithmName = algorithmName;
        }
    }

    public enum KeyAlgorithm {
        RSA("RSA");

        private final String algorithmName;

        KeyAlgorithm(String algorithmName) {
            this.algorithmName = algorithmName;
        }
    }

    /**
     * Bits passed to the generators: 2048 for RSA key pairs, 128 for AES keys. Nothing here ties a
     * length to an algorithm.
     */
    public enum KeyLength {
        KEY_LENGTH_2048(2048),
        KEY_LENGTH_128(128);

        private final int length;

        KeyLength(int length) {
            this.length = length;
        }
    }

    /**
     * @param encryptionAlgorithm - asymmetric encryption algorithm
     * @param publicKey           - public key to be used for encryption
     * @param plainText           - plain text to be encrypted
     * @return base64 encoded encrypted text
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static String asymmetricEncrypt(AsymmetricEncryptDecryptAlgorithm encryptionAlgorithm, PublicKey publicKey, String plainText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(encryptionAlgorithm.algorithmName);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // getBytes() uses the platform default charset, and so does new String in
        // asymmetricDecrypt, so both ends must share it. RSA input is capped by key size and
        // padding. With a 2048-bit (256-byte) key the caps are: PKCS1 245 bytes, OAEP SHA-1 214
        // (256-2*20-2), OAEP SHA-256 190 (256-2*32-2). Longer text throws
        // IllegalBlockSizeException.
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes()));
    }

    /**
     * @param encryptionAlgorithm - symmetric encryption algorithm
     * @param symmetricKey        - symmetric key to be used for encryption
     * @param plainText           - plain text to be encrypted
     * @return base64 encoded encrypted text
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static String symmetricEncrypt(SymmetricEncryptDecryptAlgorithm encryptionAlgorithm, SecretKey symmetricKey, String plainText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(encryptionAlgorithm.algorithmName);
        cipher.init(Cipher.ENCRYPT_MODE, symmetricKey);
        // The bare "AES" transformation lets the provider pick mode and padding. Only the
        // ciphertext is returned, so decryption must use the same transformation and key.
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes()));
    }

    /**
     * @param decryptionAlgorithm - asymmetric decryption algorithm
     * @param privateKey          - private key to be used for decryption
     * @param encodedCipherText   - encrypted text to be decrypted
     * @return decrypted text
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     */
    public static String asymmetricDecrypt(AsymmetricEncryptDecryptAlgorithm decryptionAlgorithm, PrivateKey privateKey, String encodedCipherText) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(decryptionAlgorithm.algorithmName);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // Reverses asymmetricEncrypt by Base64-decoding first, then decrypting. Malformed Base64
        // throws IllegalArgumentException, which is not among the declared exceptions.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encodedCipherText)));
    }

    /**
     * @param keyAlgorithm   - key generation algorithm
     * @param encodedPublicKey- encoded key in string format
     * @return Public Key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static PublicKey getPublicKeyFromString(KeyAlgorithm keyAlgorithm, String encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Expects Base64 of X.509 SubjectPublicKeyInfo DER, the form PublicKey.getEncoded()
        // returns.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey));
        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm.algorithmName);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * @param keyAlgorithm    - key generation algorithm
     * @param encodedPrivateKey - encoded key in string format
     * @return Private Key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static PrivateKey getPrivateKeyFromString(KeyAlgorithm keyAlgorithm, String encodedPrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Expects Base64 of PKCS#8 DER, the form PrivateKey.getEncoded() returns.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encodedPrivateKey));
        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm.algorithmName);
        return keyFactory.generatePrivate(keySpec);
    }
    /**
     * @param keyAlgorithm  - key generation algorithm
     * @param keyLength     - key length
     * @param prngAlgorithm - prng algorithm
     * @return Key Pair
     * @throws NoSuchAlgorithmException
     */
    public static KeyPair generateAsymmetricKeyPair(KeyAlgorithm keyAlgorithm, KeyLength keyLength, String prngAlgorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyAlgorithm.algorithmName);
        // A null PRNG name uses the generator's default randomness. A named PRNG must be
        // available, or getInstance throws NoSuchAlgorithmException.
        if (prngAlgorithm != null) {
            SecureRandom secureRandom = SecureRandom.getInstance(prngAlgorithm);
            keyPairGenerator.initialize(keyLength.length, secureRandom);
        } else {
            keyPairGenerator.initialize(keyLength.length);
        }
        return keyPairGenerator.generateKeyPair();
    }


    /**
     * @param encryptionAlgorithm - asymmetric encryption algorithm
     * @param plainText           - plain text to be encrypted
     * @param keyDetails          - contains required key data for encryption
     * @param cryptoUsed          - contains crypto type (symmetric/asymmetric)
     * @return encrypted text as encoded string
     */
    public static String encrypt(AsymmetricEncryptDecryptAlgorithm encryptionAlgorithm, String plainText, JSONObject keyDetails, Cryptography cryptoUsed) {
        // Returns null instead of throwing: failures are logged, and SYMMETRIC does nothing.
        // Callers must check for null.
        String encodedCipherText = null;
        try {
            if (cryptoUsed.equals(Cryptography.ASYMMETRIC)) {
                PublicKey publicKey = null;
                // Two key forms are accepted. With KEY_ALGORITHM present, it must be a
                // KeyAlgorithm enum instance (not its name) and PUBLIC_KEY is read as a Base64
                // string. Otherwise PUBLIC_KEY must hold a PublicKey object. With neither,
                // publicKey stays null and the failing init is only logged.
                if (keyDetails.has(SecurityConstants.KEY_ALGORITHM) && keyDetails.has(SecurityConstants.PUBLIC_KEY)) {
                    publicKey = getPublicKeyFromString((KeyAlgorithm) keyDetails.get(SecurityConstants.KEY_ALGORITHM), keyDetails.optString(SecurityConstants.PUBLIC_KEY));
                } else if (keyDetails.has(SecurityConstants.PUBLIC_KEY)) {
                    publicKey = (PublicKey) keyDetails.get(SecurityConstants.PUBLIC_KEY);
                }
                encodedCipherText = CryptoManager.asymmetricEncrypt(encryptionAlgorithm, publicKey, plainText);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while Encryption", exp);
        }
        return encodedCipherText;
    }

    /**
     * @param decryptionAlgorithm - asymmetric decryption algorithm
     * @param encodedCipherText   - encrypted text to be decrypted
     * @param keyDetails          - contains required key data for decryption
     * @param cryptoUsed          - contains crypto type (symmetric/asymmetric)
     * @return decrypted text
     */
    public static String decrypt(AsymmetricEncryptDecryptAlgorithm decryptionAlgorithm, String encodedCipherText, JSONObject keyDetails, Cryptography cryptoUsed) {
        // Returns null on any failure, or when cryptoUsed is SYMMETRIC.
        String plainText = null;
        try {
            if (cryptoUsed.equals(Cryptography.ASYMMETRIC)) {
                PrivateKey privateKey = null;
                // Same key rules as encrypt: PRIVATE_KEY is either Base64 PKCS#8 with a
                // KeyAlgorithm, or a PrivateKey object.
                if (keyDetails.has(SecurityConstants.KEY_ALGORITHM) && keyDetails.has(SecurityConstants.PRIVATE_KEY)) {
                    privateKey = getPrivateKeyFromString((KeyAlgorithm) keyDetails.get(SecurityConstants.KEY_ALGORITHM), keyDetails.optString(SecurityConstants.PRIVATE_KEY));
                } else if (keyDetails.has(SecurityConstants.PRIVATE_KEY)) {
                    privateKey = (PrivateKey) keyDetails.get(SecurityConstants.PRIVATE_KEY);
                }
                plainText = CryptoManager.asymmetricDecrypt(decryptionAlgorithm, privateKey, encodedCipherText);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while Decryption", exp);
        }
        return plainText;
    }


    /**
     * @param keyAlgorithm - symmetric key generation algorithm
     * @param keyLength    - symmetric key length
     * @return SecretKey
     * @throws NoSuchAlgorithmException
     */
    public static SecretKey generateSymmetricKey(SymmetricEncryptDecryptAlgorithm keyAlgorithm, KeyLength keyLength) throws NoSuchAlgorithmException {
        // For AES, KEY_LENGTH_128 gives a 16-byte key. A length the algorithm does not support is
        // not checked here.
        KeyGenerator generator = KeyGenerator.getInstance(keyAlgorithm.algorithmName);
        generator.init(keyLength.length);
        return generator.generateKey();
    }

    /**
     * @param encryptionAlgorithm          - asymmetric encryption algorithm
     * @param symmetricEncryptionAlgorithm - symmetric encryption algorithm
     * @param keyLength                    - symmetric key length
     * @param plainText                    - Plain text to be encrypted
     * @param AsymmetricEncrytpionKeyDetails        - details (contains keys) to be used for encryption
     * @return contains SYMMETRIC_KEY and ENCRYPTED_DATA as keys of json object
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     */
    public static JSONObject doSymmetricEncyptiontion(AsymmetricEncryptDecryptAlgorithm encryptionAlgorithm, SymmetricEncryptDecryptAlgorithm symmetricEncryptionAlgorithm, KeyLength keyLength, String plainText, JSONObject AsymmetricEncrytpionKeyDetails) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        // Hybrid scheme: each call makes a fresh AES key to encrypt the data, then wraps that key
        // with RSA. The key is wrapped as Base64 text, so the receiver must RSA-decrypt and then
        // Base64-decode it. A 16-byte key becomes 24 Base64 characters, well under the RSA input
        // cap.
        SecretKey secretKey = generateSymmetricKey(symmetricEncryptionAlgorithm, keyLength);
        byte[] rawKey = secretKey.getEncoded();
        String base64Key = Base64.getEncoder().encodeToString(rawKey);
        // encrypt returns null on failure; the AES key could not be wrapped, so no data is
        // produced and InvalidKeyException is thrown instead.
        String encryptedKey = CryptoManager.encrypt(encryptionAlgorithm, base64Key, AsymmetricEncrytpionKeyDetails, Cryptography.ASYMMETRIC);
        if (encryptedKey == null) {
            throw new InvalidKeyException("Symmetric key could not be encrypted with the given key details");
        }
        String encryptedData = CryptoManager.symmetricEncrypt(symmetricEncryptionAlgorithm, secretKey, plainText);
        JSONObject symmetricEncryptedData = new JSONObject();
        symmetricEncryptedData.put(SecurityConstants.SYMMETRIC_KEY, encryptedKey);
        symmetricEncryptedData.put("ENCRYPTED_DATA", encryptedData);
        return symmetricEncryptedData;
    }
}
