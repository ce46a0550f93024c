/*
 * Calls the migration servlet of the running test server over HTTP, naming the action in the
 * mTCall parameter. Data replies are JSON: SYMMETRIC_KEY holds an RSA-encrypted AES key and
 * ENCRYPTED_DATA holds the AES-encrypted payload. The test sends the public half of one key pair
 * held for the whole class and decrypts with the private half. File chunks come back as raw bytes
 * with size and checksum headers.
 */
package com.calvodex.log360.server.Log360Migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.log360.server.security.cryptography.CryptoManager;
import com.calvodex.testsupport.TestServer;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The migration export of the running server, as the new server asks for it from this host. */
class Log360MigrationServletTest {

    private static final KeyPair KEYS = keys();

    @Test
    void wholeExportIsEncryptedForTheCallersKey() throws Exception {
        // Each of the eleven module names must appear in the decrypted export.
        JSONObject export = decrypt(new JSONObject(call("mTCall=getMigrationData&USERNAME=&PASSWORD=x&PUBLICKEY=" + publicKey())));
        for (String module : new String[] {"MailServer", "SMSServer", "ProxyServer", "ProductNotification", "Port", "ConnectionSettings",
                "ReverseProxy", "DatabaseSettings", "LogonSettings", "Sync", "Rebranding"}) {
            assertTrue(export.has(module), module + " in " + export.keySet());
        }
        // Without PUBLICKEY the reply is an error text, not encrypted JSON.
        assertTrue(call("mTCall=getMigrationData&USERNAME=&PASSWORD=x").contains("public key is not found"));
        // Without USERNAME and PASSWORD the reply carries the 00000009 code instead of data.
        assertTrue(call("mTCall=getMigrationData&PUBLICKEY=" + publicKey()).contains("00000009"));
    }

    @Test
    void rebrandingFilesAreListedAndSentInChunks() throws Exception {
        // Writes 13 bytes, "q7 logo bytes", at the logo path the export is expected to list.
        Path logo = Paths.get(System.getProperty("server.home"), "webapps/ads/images/log360-logo.png");
        Files.createDirectories(logo.getParent());
        Files.write(logo, "q7 logo bytes".getBytes(StandardCharsets.UTF_8));
        try {
            // requiredModulesList is the URL-encoded JSON array ["Rebranding"].
            JSONObject files = decrypt(new JSONObject(call("mTCall=getFileMigrationData&USERNAME=&PASSWORD=x&requiredModulesList=%5B%22Rebranding%22%5D&PUBLICKEY=" + publicKey())));
            JSONObject entry = files.getJSONArray("MIGRATION_DETAILS").getJSONObject(0);
            assertEquals("13 PRODUCT_LOGO", entry.getLong("FILE_SIZE") + " " + entry.getJSONObject("ADDITIONAL_INFO").getString("OUTPUT_FILE"));

            // The range is inclusive at both ends: bytes 3 to 6 of "q7 logo bytes" are "logo". The
            // chunk body comes back unencrypted, so PUBLICKEY here is any value.
            HttpURLConnection chunk = open("mTCall=getMigrationFile&USERNAME=&PASSWORD=x&PUBLICKEY=k&RANGE_START=3&RANGE_END=6&FILE_NAME="
                    + URLEncoder.encode(logo.toString(), StandardCharsets.UTF_8));
            byte[] body = chunk.getInputStream().readAllBytes();
            assertEquals("logo", new String(body, StandardCharsets.UTF_8));
            // The header gives the whole file's size, 13, not the chunk's 4.
            assertEquals("13", chunk.getHeaderField("TOTAL_FILE_SIZE"));
            // The checksum is the lower-case hex SHA-256 of the chunk's own bytes.
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)), chunk.getHeaderField("CHUNK_CHECKSUM"));
        } finally {
            // Only the file is removed; any folders created above stay.
            Files.delete(logo);
        }
    }

    /**
     * The query is used as given, so callers must URL-encode values, as publicKey and the
     * FILE_NAME value do.
     */
    private static HttpURLConnection open(String query) throws Exception {
        return (HttpURLConnection) URI.create(TestServer.baseUrl() + "/servlet/Log360MigrationServlet?" + query).toURL().openConnection();
    }

    /**
     * getInputStream throws for an error status, so every call here expects a normal reply.
     */
    private static String call(String query) throws Exception {
        return new String(open(query).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The X.509-encoded public key in Base64, URL-encoded because Base64 text can contain +, / and
     * =.
     */
    private static String publicKey() {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()), StandardCharsets.UTF_8);
    }

    private static JSONObject decrypt(JSONObject sent) throws Exception {
        // The RSA step yields the AES key as Base64 text; the private key goes in as Base64 of its
        // PKCS#8 encoding.
        String aesKey = CryptoManager.decrypt(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, sent.getString("SYMMETRIC_KEY"),
                new JSONObject().put("KEY_ALGORITHM", CryptoManager.KeyAlgorithm.RSA).put("PRIVATE_KEY", Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded())),
                CryptoManager.Cryptography.ASYMMETRIC);
        // Plain "AES" means AES/ECB/PKCS5Padding with the standard JDK provider, and the payload
        // must be encrypted the same way.
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(aesKey), "AES"));
        return new JSONObject(new String(aes.doFinal(Base64.getDecoder().decode(sent.getString("ENCRYPTED_DATA"))), StandardCharsets.UTF_8));
    }

    /**
     * Called once from the static field initialiser, which cannot throw a checked exception, so
     * any failure is rethrown as IllegalStateException.
     */
    private static KeyPair keys() {
        try {
            return CryptoManager.generateAsymmetricKeyPair(CryptoManager.KeyAlgorithm.RSA, CryptoManager.KeyLength.KEY_LENGTH_2048, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
