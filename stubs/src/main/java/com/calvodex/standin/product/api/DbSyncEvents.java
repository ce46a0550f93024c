// Stand-in integrated product: its DB sync events (record "dbsyncEvents": the changes it publishes,
// keyed by event number) and the events the parent delivered to it (record "dbsyncReceived", keyed
// by the parent's event number), shared by the DB sync API ids.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ProductState;

import org.json.JSONArray;
import org.json.JSONObject;

final class DbSyncEvents {

    private DbSyncEvents() {
    }

    static JSONObject published(ProductState state) {
        return state.records("dbsyncEvents");
    }

    /** The number of the latest event it published, 0 before the first. */
    static long latest(ProductState state) {
        return published(state).keySet().stream().mapToLong(Long::parseLong).max().orElse(0);
    }

    /** Its events after the given number, oldest first, at most max of them. */
    static JSONArray after(ProductState state, long eventId, int max) {
        JSONArray events = new JSONArray();
        published(state).keySet().stream().mapToLong(Long::parseLong).filter(id -> id > eventId).sorted().limit(max)
                .forEach(id -> events.put(published(state).getJSONObject(String.valueOf(id))));
        return events;
    }
}
