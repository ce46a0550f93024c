/*
 * Exports three cluster settings as one UPDATE entry for the settings table that ESConstants
 * names, and always reports that migration is required. The result has the shape {data:
 * [{TABLE_NAME, OPERATION, TABLE_DATA: [settings]}]}, the same table-entry layout that
 * IntegrationSettingsMigration builds.
 */
package com.calvodex.log360.server.migration;

import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.utils.ESClusterUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESClusterSettingsMigration implements Log360MigrationInterface {

    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData(){

        JSONObject esSettingsobj = new JSONObject();
        JSONArray esSettingsJson = new JSONArray();

        JSONObject clusterSettings = new JSONObject();
        clusterSettings.put("TABLE_NAME",  ESConstants.getSettingsTablename());
        clusterSettings.put("OPERATION", "UPDATE");

        JSONObject settings = new JSONObject();
        settings.put("alertForNodeStorage", ESClusterUtil.getSettingValue("alertForNodeStorage"));
        settings.put("StorageValueForAlert", ESClusterUtil.getSettingValue("StorageValueForAlert"));
        // The replica key is the UpdateDynamicSettings constant, so the exported key follows that
        // constant. Each value is whatever ESClusterUtil returns, with no error handling here.
        settings.put(UpdateDynamicSettings.replica, ESClusterUtil.getSettingValue(UpdateDynamicSettings.replica));

        clusterSettings.put("TABLE_DATA", new JSONArray().put(settings));
        esSettingsJson.put(clusterSettings);

        esSettingsobj.put("data", esSettingsJson);
        return esSettingsobj;
    }
}
