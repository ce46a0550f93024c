/*
 * Runs data synchronisation for MSSP client products. A full sync first refreshes the product's
 * health data. When the client's status shows it can be reached, the sync then pulls licence
 * details from the client. Finally it hands the database sync to a new MSSPDBSynchronizer and
 * returns that synchronizer's JSON array result. syncWithClients repeats the full sync for each
 * integrated product, one after another.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;
import com.calvodex.ads.fw.onpremise.mssp.license.ClientLicenseHandler;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSSPDistributionHandler
{
    private static final Logger OUT = Logger.getLogger("ADSDBSyncLogger");

    public static JSONArray synchronizeAll(Long productId) throws Exception
    {
        return synchronizeAll(productId, false);
    }

    public static JSONArray synchronizeAll(Long productId, boolean forcePublish) throws Exception
    {
        HealthDataStore.getInstance().repopulateProductHealthData(productId);

        String clientStatus = OnPremMSSPClientUtil.getClientStatus(productId);
        // Licence details are fetched only for the statuses PARTIALLY_REACHABLE and SUCCESS,
        // compared ignoring case. Any other status goes straight to the DB sync.
        if(clientStatus.equalsIgnoreCase("PARTIALLY_REACHABLE") || clientStatus.equalsIgnoreCase("SUCCESS"))
        {
            ClientLicenseHandler.getAndUpdateLicenseDetailsFromClient(productId);
        }

        return synchronizeDB(productId, forcePublish);
    }

    public static JSONArray synchronizeDB(Long productId) throws Exception
    {
        return synchronizeDB(productId, false);
    }

    public static JSONArray synchronizeDB(Long productId, boolean forcePublish) throws Exception
    {
        // The force-publish flag reaches the synchronizer as a one-element boolean array.
        return new MSSPDBSynchronizer().synchronize(productId, new boolean[]{forcePublish});
    }

    public static void syncWithClients(boolean forcePublish)
    { CommonUtil.getIntegratedProductDetailsID(CommonUtil.getProductName()).forEach(productId ->
        {
            // Each product is synced in its own try block, so a failure for one product is logged
            // and the loop moves on to the next.
            try
            {
                synchronizeAll(productId, forcePublish);
                OUT.log(Level.SEVERE,"Sync success with clientID: " + productId);
            }
            catch (Exception ex)
            {
                OUT.log(Level.SEVERE,"Sync failed with clientID: " + productId, ex);
            }
        });
    }
}
