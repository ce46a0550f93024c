/*
 * Checks the DBSyncLogClearance task. Events that every distribution product has received are
 * dropped and later ones kept, and with no product the whole log is cleared.
 */
package com.calvodex.ads.fw.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.testsupport.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DBSyncLogClearanceTest {

    @Test
    void scheduledRunDropsTheEventsEveryProductHasReceived() throws Exception {
        // Start from an empty log: the events of earlier tests are left out.
        DBSyncLogHandler.startNewLog();
        DBSyncLogHandler.addEvent(new JSONObject().put("ROWS", new JSONArray().put(new JSONObject())));
        DBSyncLogHandler.addEvent(new JSONObject().put("ROWS", new JSONArray().put(new JSONObject())));
        // The product id comes from nanoTime, so it is unlikely to collide. With its last event at
        // latest - 1, it has received all but the newest event, so exactly that one should remain.
        long latest = DBSyncLogHandler.getLatestEventId();
        ArrayList<Long> product = new ArrayList<>(List.of(System.nanoTime()));
        DBSyncModulesContainer.setLastEventId(DBSyncModulesContainer.DISTRIBUTION, product.get(0), latest - 1);
        try {
            Tasks.runNow("DBSyncLogClearance");
            JSONArray left = DBSyncLogHandler.getEvents(0, 1000);
            assertEquals(1, left.length(), left.toString());
            assertEquals(latest, left.getJSONObject(0).getLong("EVENT_ID"));
        } finally {
            // In finally, this runs even when the assertions fail, before the second clearance
            // run.
            DBSyncModulesContainer.resetDistribution(product);
        }
        // With no product to distribute to, the whole log goes.
        Tasks.runNow("DBSyncLogClearance");
        assertEquals(0, DBSyncLogHandler.getEvents(0, 1000).length());
    }
}
