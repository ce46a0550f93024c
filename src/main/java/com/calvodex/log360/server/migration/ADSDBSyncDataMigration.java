/*
 * Builds a JSON snapshot of the DB sync settings for migration. It holds the rows of the
 * subscription and distribution tables, each with PRODUCT_NAME added beside its PRODUCT_ID, the
 * key column of each table under UNIQUE_VALUES, and FILE_INDEX read from an encrypted index file.
 * All steps share one try, so a failure returns what was gathered up to that point; e.g. a missing
 * index file gives both tables and UNIQUE_VALUES but no FILE_INDEX.
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDBSyncDataMigration {
    private static final Logger LOGGER = Logger.getLogger(ADSDBSyncDataMigration.class.getName());
    public JSONObject getMigrationData() {
        JSONObject adsDBSyncData = new JSONObject();
        try {
            String[] adsTables = {"ADSDBSyncSubscription", "ADSDBSyncDistribution"};
            for (String tableName : adsTables) {
                JSONArray adsTableDataArray = JSONUtil.getTableDataAsJSON(tableName, (Criteria) null);
                updateProductIDData(adsTableDataArray);
                adsDBSyncData.put(tableName, adsTableDataArray);
            }

            JSONObject uniqueValues = new JSONObject();
            uniqueValues.put("ADSDBSyncSubscription","SUBSCRIPTION_ID");
            uniqueValues.put("ADSDBSyncDistribution","DISTRIBUTION_ID");
            adsDBSyncData.put("UNIQUE_VALUES",uniqueValues);

            // The index file sits in the data folder under the server.home system property. Only
            // its first line is read, decrypted with CipherUtil and parsed as an integer.
            String fileLocation = System.getProperty("server.home") + File.separator + "data";
            File indexFile = new File(fileLocation,"logIndex.dat");
            try (BufferedReader reader =  new BufferedReader(new InputStreamReader(new FileInputStream(indexFile)))) {
                Integer fileIndex = Integer.parseInt(CipherUtil.decrypt(reader.readLine(),"DBSYNC_ENCRYPT_DECRYPT"));
                adsDBSyncData.put("FILE_INDEX",fileIndex);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting the ADSDBSyncData Configuration Data",
                    e);
        }
        return adsDBSyncData;
    }

    /**
     * Changes the array's objects in place. PRODUCT_ID is matched ignoring case, and rows without
     * it get no PRODUCT_NAME.
     */
    private void updateProductIDData(JSONArray adsTableDataArray){
        for(int i=0; i< adsTableDataArray.length(); i++){
            JSONObject adsDataObj = adsTableDataArray.optJSONObject(i);
            // the name is added after the key loop, as adding a key while iterating the key set fails
            String productName = null;
            for (String key : adsDataObj.keySet()) {
                if(key.equalsIgnoreCase("PRODUCT_ID")){
                    productName = CommonUtil.getProductName(adsDataObj.optString(key));
                }
            }
            if (productName != null) {
                adsDataObj.put("PRODUCT_NAME",productName);
            }
        }
    }
}
