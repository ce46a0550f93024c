/*
 * Always requires migration and exports the product notification settings from
 * NotificationSettingsHandler under DATA_KEY.
 */
package com.calvodex.log360.server.migration;

import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProductNotificationMigration implements Log360MigrationInterface {

    private static Logger LOGGER = Logger.getLogger(ProductNotificationMigration.class.getName());
    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject notificationSettings = new JSONObject();
        try{
            // Any exception from the handler is logged, and an empty object without DATA is
            // returned instead of the exception being thrown.
            notificationSettings.put(MigrationConstants.DATA_KEY, NotificationSettingsHandler.getNotificationSettings());
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception Occurred in getting migration data of product notifications settings",e);
        }
        return notificationSettings;
    }
}
