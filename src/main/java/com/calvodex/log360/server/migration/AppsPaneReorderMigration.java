/*
 * Exports the apps pane order for migration as a DATA object mapping product name to priority ID,
 * turning each stored PRODUCT_ID into its product name.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppsPaneReorderMigration implements Log360MigrationInterface {
    private static final Logger LOGGER = Logger.getLogger(AppsPaneReorderMigration.class.getName());

    /**
     * Returns true unconditionally, so this module is always included.
     */
    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject AppsPanePriorityDetails = new JSONObject();
        try{
            JSONObject appsPaneDetailsObj = new JSONObject();
            Iterator iterator = DBUtil.getRows("ADSAppspanePriority", (Criteria) null);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // Keys are product names, so two rows whose IDs resolve to the same name keep only
                // the later priority.
                appsPaneDetailsObj.put(CommonUtil.getProductName(String.valueOf(row.get("PRODUCT_ID"))), row.get("PRIORITY_ID"));
            }
            // DATA is added only after the loop, so a failure on any row yields an empty object
            // rather than a partial map.
            AppsPanePriorityDetails.put("DATA", appsPaneDetailsObj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    "Exception while getting the AppsPane Reorder details",
                    e);
        }
        return AppsPanePriorityDetails;
    }
}
