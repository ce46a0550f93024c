/*
 * Keeps the license server unique key in the platform's key-based credential store and records
 * where that key lives. setUniqueKey saves the key as a new credential and stores the credential's
 * ID under the CREDENTIAL_ID license parameter. getUniqueKey follows that ID back to the key;
 * createAccessToken uses this key when no refresh token is cached.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.KeyBasedCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseCredentialHandler extends KeyBasedCredentialHandler {
    private static Logger out = Logger.getLogger("ADSLogger");
    private static LicenseCredentialHandler instance = null;
    public static final String DEFAULT_TYPE = "KEY_BASED";

    protected LicenseCredentialHandler(CredentialType type) {
        super(type);
    }

    /**
     * Lazily created singleton guarded by the class lock; the type from the first call is kept,
     * and later arguments are ignored.
     */
    public synchronized static BaseCredentialHandler getInstance(CredentialType type) {
        if (instance == null) {
            instance = new LicenseCredentialHandler(type);
        }
        return instance;
    }

    /**
     * Wraps the key as {TYPE: KEY_BASED, CREDENTIAL_JSON: {AUTH_TOKEN: key}}, the shape passed to
     * CredentialHandler.getCustomCredential.
     */
    public static JSONObject getCustomCredential(String credential) {
        JSONObject credentials = new JSONObject();
        credentials.put("TYPE", DEFAULT_TYPE);
        JSONObject credentialJson = new JSONObject();
        credentialJson.put("AUTH_TOKEN", credential);
        credentials.put("CREDENTIAL_JSON", credentialJson);
        return credentials;
    }

    public static void setUniqueKey(String uniqueKey) {
        try {
            // Each call creates a new credential entry and points CREDENTIAL_ID at it. Failures
            // are logged at INFO and swallowed, and the parameter is not updated when creating the
            // credential fails.
            KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) CredentialHandler.getCustomCredential(getCustomCredential(uniqueKey));
            String credentialID = CredentialHandler.createNewCredentialEntry(keyBasedCredentials).getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID").toString();
            CommonLicenseUtils.setLicenseParamValue(LicenseConstants.LicenseServer.CREDENTIAL_ID, credentialID);
        } catch (Exception e) {
            out.log(Level.INFO, "Error Occurred in LicenseCredentialHandler.setUniqueKey()", e);
        }
    }

    public static String getUniqueKey() {
        try {
            // A missing or non-numeric ID, or any failed lookup, ends in the catch, which returns
            // an empty string.
            String credentialID = CommonLicenseUtils.getLicenseParamValue(LicenseConstants.LicenseServer.CREDENTIAL_ID);
            BaseCredentialHandler credentialHandler = CredentialHandler.getInstanceFromId(Long.parseLong(credentialID));
            KeyBasedCredentials credentials = (KeyBasedCredentials) credentialHandler.getCredential(Long.parseLong(credentialID));
            return credentials.getAuthToken();
        } catch (Exception e) {
            out.log(Level.INFO, "Error Occurred in LicenseCredentialHandler.getUniqueKey()", e);
            return "";
        }
    }
}
