package com.calvodex.ads.fw.common.credentials.handler;

/**
 * Reads the stored credentials of one credential type.
 */
public abstract class BaseCredentialHandler {

    protected final CredentialType type;

    protected BaseCredentialHandler(CredentialType type) {
        this.type = type;
    }

    /**
     * The credentials stored under the ADSAuthCredentials id.
     */
    public abstract Object getCredential(long credentialId) throws Exception;
}
