/*
 * Exports only the enable_metrack column of the first ADSProductSettings row, as text under
 * DATA_KEY, and always reports that migration is required.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PrivacySettingsMigration implements Log360MigrationInterface{

    private static Logger LOGGER = Logger.getLogger(PrivacySettingsMigration.class.getName());

    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject privacySettingsDetails = new JSONObject();
        try{
            JSONObject privacySettingsObj = new JSONObject();
            // All rows are read with no criterion and only the first is used. If no row comes back
            // or the read fails, the exception is logged and the wrapper is returned without DATA.
            DataObject settingsDataObject = CommonUtil.getPersistence().get("ADSProductSettings",(Criteria) null);
            Row settingsDatarow = settingsDataObject.getFirstRow("ADSProductSettings");
            List<String> columns = settingsDatarow.getColumns();
            for(String col: columns){
                // The match ignores case, and the key keeps the column's own spelling.
                // String.valueOf turns a null value into "null".
                if(col.equalsIgnoreCase("enable_metrack")){
                    privacySettingsObj.put(col, String.valueOf(settingsDatarow.get(col)));
                }
            }
            privacySettingsDetails.put(MigrationConstants.DATA_KEY,privacySettingsObj);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in migration of privacy settings", e);
        }
        return privacySettingsDetails;
    }

}
