/*
 * Supplies the SMS settings for migration as {"DATA": settings} from SMSHandler, and always asks
 * to be migrated.
 */
package com.calvodex.log360.server.migration;

import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import org.json.JSONObject;

public class SMSServerMigration implements Log360MigrationInterface {

    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject smsSettingsDetails = new JSONObject();
        // put returns the same JSONObject, so the wrapper is returned directly.
        return smsSettingsDetails.put("DATA", SMSHandler.getSMSSettings());
    }
}
