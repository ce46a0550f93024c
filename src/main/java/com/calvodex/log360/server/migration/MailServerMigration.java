/*
 * Always requires migration and exports the mail settings from MailHandler under DATA_KEY.
 * JSONObject.put returns the same object, so the wrapper itself is returned.
 */
package com.calvodex.log360.server.migration;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import org.json.JSONObject;

public class MailServerMigration implements Log360MigrationInterface {

    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject mailSettingsDetails = new JSONObject();
        return mailSettingsDetails.put(MigrationConstants.DATA_KEY, MailHandler.getMailSettings());
    }
}
