package com.calvodex.ads.fw.common.credentials.handler;

/**
 * The kinds of stored credential, as named in the TYPE of a credential description and in
 * ADSAuthCredentials.CREDENTIAL_TYPE.
 */
public enum CredentialType {
    KEY_BASED
}
