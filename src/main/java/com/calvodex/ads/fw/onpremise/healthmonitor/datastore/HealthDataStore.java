/*
 * Caches the result of each client product's last health check, keyed by product id, and runs a
 * check when none is cached. A check calls the client's GET_SERVER_DETAILS API through RestAPI;
 * any non-empty JSON answer marks the client reachable and supplies its build number. Every
 * component row of that client is then given the same reachability and build number. The single
 * instance and its concurrent map are shared by all callers, and a check replaces a product's
 * whole entry list rather than editing it.
 */
package com.calvodex.ads.fw.onpremise.healthmonitor.datastore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last health check of each client product: one entry for the client's server, then one per
 * component of the client (FwMSSPCLIENTCOMPONENTDETAILS), each {PRODUCT_ID, IS_REACHABLE,
 * BUILD_NUMBER, CHECKED_TIME}. The components run in the client's server, so they are reachable
 * when it answers.
 */
public class HealthDataStore {

    private static final Logger LOGGER = Logger.getLogger(HealthDataStore.class.getName());
    private static final HealthDataStore INSTANCE = new HealthDataStore();

    private final Map<Long, JSONArray> healthData = new ConcurrentHashMap<>();

    public static HealthDataStore getInstance() {
        return INSTANCE;
    }

    /**
     * [{"<productId>": entries}], checked now if the product has not been checked yet.
     */
    public JSONArray getProductHealthData(Long productId) {
        // A product checked once keeps its cached entries until repopulateProductHealthData runs
        // again. containsKey and get are separate steps, so two first calls for the same product
        // may each run a check, and the later put is the one kept.
        if (!healthData.containsKey(productId)) {
            repopulateProductHealthData(productId);
        }
        return new JSONArray().put(new JSONObject().put(productId.toString(), healthData.get(productId)));
    }

    public void repopulateProductHealthData(Long productId) {
        JSONObject serverDetails = null;
        try {
            RestAPI restAPI = new RestAPI();
            restAPI.execute(productId, "GET_SERVER_DETAILS", new Properties());
            serverDetails = restAPI.getResponseJSON();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Client {0} is not reachable: {1}", new Object[]{productId, e.getMessage()});
        }
        // A failed call leaves serverDetails null, and an empty answer is treated the same way,
        // giving IS_REACHABLE false and an empty BUILD_NUMBER for the server and every component.
        boolean reachable = serverDetails != null && !serverDetails.isEmpty();
        String buildNumber = reachable ? serverDetails.optString("BUILD_NUMBER") : "";
        JSONArray entries = new JSONArray().put(getEntry(productId, reachable, buildNumber));
        try {
            Iterator<Row> components = DataAccess.get("FwMSSPCLIENTCOMPONENTDETAILS", new Criteria(
                    Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), productId, QueryConstants.EQUAL))
                    .getRows("FwMSSPCLIENTCOMPONENTDETAILS");
            while (components.hasNext()) {
                entries.put(getEntry((Long) components.next().get("PRODUCT_ID"), reachable, buildNumber));
            }
        } catch (Exception e) {
            // Logged and not rethrown: the server entry, plus any component entries added before
            // the failure, is still stored below, so the product always gets a key after a check.
            LOGGER.log(Level.SEVERE, "Unable to read the components of client " + productId, e);
        }
        healthData.put(productId, entries);
    }

    private static JSONObject getEntry(Long productId, boolean reachable, String buildNumber) {
        return new JSONObject().put("PRODUCT_ID", productId).put("IS_REACHABLE", reachable)
                .put("BUILD_NUMBER", buildNumber).put("CHECKED_TIME", System.currentTimeMillis());
    }
}
