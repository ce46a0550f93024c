/*
 * Inserts an apps-pane priority of 2 for product 3, exports two modules by name, checks the
 * usage-statistics flag and that priority, and then removes the row.
 */
package com.calvodex.log360.server.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.log360.server.Log360Migration.Log360MigrationHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PrivacySettingsMigrationTest {

    /**
     * The modules asked for by name (Log360MigrationModule) export what their tables hold: the
     * usage-statistics flag, and the apps pane priority of each product by product name.
     */
    @Test
    void modulesExportTheirTables() throws Exception {
        // One criteria both clears any row left from an earlier run before the insert and removes
        // the test's row in finally.
        Criteria ela = new Criteria(Column.getColumn("ADSAppspanePriority", "PRODUCT_ID"), 3L, QueryConstants.EQUAL);
        DataAccess.delete(ela);
        WritableDataObject priority = new WritableDataObject();
        Row row = new Row("ADSAppspanePriority");
        row.set("PRODUCT_ID", 3L);
        row.set("PRIORITY_ID", 2L);
        priority.addRow(row);
        DataAccess.add(priority);
        try {
            JSONObject data = Log360MigrationHandler.getMigrationData(new JSONArray().put("PrivacySettings").put("AppsPaneReorder"));
            // The flag is exported as the string "true" rather than a boolean, and it depends on
            // the setting already in place.
            assertEquals("true", data.getJSONObject("PrivacySettings").getJSONObject("DATA").getString("ENABLE_METRACK"));
            // The key is the product's name rather than its id 3; the value 2 is the PRIORITY_ID
            // set above.
            assertEquals(2, data.getJSONObject("AppsPaneReorder").getJSONObject("DATA").getInt("CalvoDex EventLog Analyzer"));
        } finally {
            DataAccess.delete(ela);
        }
    }
}
