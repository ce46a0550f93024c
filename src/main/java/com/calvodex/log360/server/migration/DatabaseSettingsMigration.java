/*
 * Exports the auto-backup history and settings under "DATA". Dates are formatted with the default
 * admin's date-time format and the product locale. The nested scheduler and calendar settings are
 * lifted to the top level of the exported object. On any exception the error is logged and an
 * empty object is returned.
 */
package com.calvodex.log360.server.migration;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.PersonalizeUtil;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DatabaseSettingsMigration implements Log360MigrationInterface
{

    private static Logger logger = Logger.getLogger(DatabaseSettingsMigration.class.getName());

    /**
     * Unconditionally reports that this module needs migration.
     */
    @Override
    public boolean isModuleMigrationRequired()
    {
        return true;
    }

    @Override
    public JSONObject getMigrationData()
    {
        JSONObject databaseSettingsDetails = new JSONObject();
        try
        {
            JSONObject autobackupData = new JSONObject();

            // The default admin's date-time format, with LOCALE added, is passed to the backup
            // history lookup.
            JSONObject dateFormat = PersonalizeUtil.getDateTimeFormat(TechnicianUtil.getDefaultAdminuserId());
            dateFormat.put("LOCALE", I18NUtil.getProductLocale());

            autobackupData = AutoBackupHandler.getBackupHistory("LOG360", dateFormat);

            // Calendar keys are lifted after scheduler keys, so a key present in both ends up with
            // the calendar value.
            flattenDataJSONObject(autobackupData, "SCHEDULER_SETTINGS");
            flattenDataJSONObject(autobackupData, "CALENDAR_SETTINGS");

            databaseSettingsDetails.put("DATA", autobackupData);

        }catch(Exception exception)
        {
            logger.log(Level.SEVERE, "Exception in migration of database settings", exception);
        }
        return databaseSettingsDetails;
    }

    // Copies the entries of the nested object up into dataObject and drops the nested key
    private void flattenDataJSONObject(JSONObject dataObject, String nestedKey)
    {
        // getJSONObject throws when the key is absent or not an object. The caller's catch then
        // logs the error, and "DATA" is never set.
        JSONObject nested = dataObject.getJSONObject(nestedKey);

        Iterator<String> keys = nested.keys();

        while(keys.hasNext())
        {
            String key = keys.next();
            // Keys already present at the top level are overwritten by the nested value.
            dataObject.put(key, nested.get(key));
        }

        dataObject.remove(nestedKey);
    }
}
