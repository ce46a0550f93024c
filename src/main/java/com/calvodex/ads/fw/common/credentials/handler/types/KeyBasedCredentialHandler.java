/*
 * Reads a key-based credential's token from ADSKeyBasedAuthCredentials by its credential id and
 * wraps it in KeyBasedCredentials.
 */
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;

/**
 * Key-based credentials: the token of each is kept in ADSKeyBasedAuthCredentials.
 */
public class KeyBasedCredentialHandler extends BaseCredentialHandler {

    /**
     * The type is only passed on to the base class; this class never reads it.
     */
    public KeyBasedCredentialHandler(CredentialType type) {
        super(type);
    }

    @Override
    public Object getCredential(long credentialId) throws Exception {
        DataObject credential = DataAccess.get("ADSKeyBasedAuthCredentials", new Criteria(
                Column.getColumn("ADSKeyBasedAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        // An id with no token row is an error, not a null result, so callers get either
        // credentials or an IllegalArgumentException.
        if (credential.isEmpty()) {
            throw new IllegalArgumentException("No key-based credential " + credentialId);
        }
        // If several rows share the id, only the first one's token is used.
        return new KeyBasedCredentials((String) credential.getFirstRow("ADSKeyBasedAuthCredentials").get("AUTH_TOKEN"));
    }
}
