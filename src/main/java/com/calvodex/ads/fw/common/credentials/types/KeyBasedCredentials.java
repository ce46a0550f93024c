package com.calvodex.ads.fw.common.credentials.types;

/**
 * A credential that is a single secret token.
 */
public class KeyBasedCredentials {

    private final String authToken;

    public KeyBasedCredentials(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
