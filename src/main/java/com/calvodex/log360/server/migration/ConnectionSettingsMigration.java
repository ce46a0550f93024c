/*
 * Gathers connection settings for migration: the session expiry time read from web.xml, and the
 * domain details of every domain that has LDAP SSL enabled. Both go under DATA.
 */
package com.calvodex.log360.server.migration;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionSettingsMigration implements Log360MigrationInterface {
    private static Logger logger = Logger.getLogger(ConnectionSettingsMigration.class.getName());
    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject connectionDetails = new JSONObject();
        try {
            JSONObject connectionSettings = new JSONObject();
            connectionSettings.put("SESSION_EXPIRY_TIME", new XMLHandler("web.xml").getSessionSettings());
            JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
            JSONObject domainDetailsJSON = new JSONObject();
            // sslIndex counts only SSL-enabled domains, so the keys stay consecutive. For example,
            // domains A (SSL), B (no SSL) and C (SSL) give "0" for A and "1" for C.
            int sslIndex = 0;
            for(int i = 0; i < domainDetails.length(); i++) {
                JSONObject domainDetail = domainDetails.getJSONObject(i);
                if (domainDetail.optBoolean("IS_LDAP_SSL_ENABLED")) {
                    domainDetailsJSON.put(String.valueOf(sslIndex++), domainDetail);
                }
            }
            // When no domain uses SSL, the value is the string "false", not an object, so
            // consumers must check the type.
            if (!domainDetailsJSON.isEmpty()) {
                connectionSettings.put("LDAP_SSL_ENABLED", domainDetailsJSON);
            } else {
                connectionSettings.put("LDAP_SSL_ENABLED", "false");
            }

            connectionDetails.put("DATA", connectionSettings);
        } catch (Exception e) {
            // On any exception the result has no DATA key.
            logger.log(Level.SEVERE,"Exception in migration of ldap ssl", e);
        }
        return connectionDetails;
    }
}
