package com.calvodex.ads.fw.common.credentials;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.KeyBasedCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;

import org.json.JSONObject;

/**
 * Stores credentials: one ADSAuthCredentials row each (AUTH_CREDENTIAL_ID, AUTH_CREDENTIAL_NAME,
 * LINK_NAME, CREDENTIAL_TYPE) and the secret in the table of its type.
 */
public class CredentialHandler {

    /**
     * Builds the credentials a description gives: {TYPE, CREDENTIAL_JSON}.
     */
    public static Object getCustomCredential(JSONObject credential) {
        // KEY_BASED is the only type there is; valueOf refuses any other.
        CredentialType.valueOf(credential.getString("TYPE"));
        return new KeyBasedCredentials(credential.getJSONObject("CREDENTIAL_JSON").getString("AUTH_TOKEN"));
    }

    /**
     * Adds the credential and returns the added rows, with the generated AUTH_CREDENTIAL_ID.
     */
    public static DataObject createNewCredentialEntry(KeyBasedCredentials credentials) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        String name = CredentialType.KEY_BASED.name() + "_" + System.currentTimeMillis();
        Row credentialRow = new Row("ADSAuthCredentials");
        credentialRow.set("AUTH_CREDENTIAL_NAME", name);
        credentialRow.set("LINK_NAME", getLinkName(name));
        credentialRow.set("CREDENTIAL_TYPE", CredentialType.KEY_BASED.name());
        dataObject.addRow(credentialRow);
        Row keyRow = new Row("ADSKeyBasedAuthCredentials");
        keyRow.set("AUTH_CREDENTIAL_ID", credentialRow.get("AUTH_CREDENTIAL_ID"));
        keyRow.set("AUTH_TOKEN", credentials.getAuthToken());
        dataObject.addRow(keyRow);
        DataAccess.add(dataObject);
        return dataObject;
    }

    /**
     * The handler of the stored credential's type.
     */
    public static BaseCredentialHandler getInstanceFromId(long credentialId) throws Exception {
        DataObject credential = DataAccess.get("ADSAuthCredentials", new Criteria(
                Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        if (credential.isEmpty()) {
            throw new IllegalArgumentException("No credential " + credentialId);
        }
        return new KeyBasedCredentialHandler(
                CredentialType.valueOf((String) credential.getFirstRow("ADSAuthCredentials").get("CREDENTIAL_TYPE")));
    }

    /**
     * The name as it stands in links: lower case, each run of other characters than letters and
     * digits made one "-".
     */
    public static String getLinkName(String credentialName) {
        if (credentialName == null) {
            return null;
        }
        return credentialName.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
