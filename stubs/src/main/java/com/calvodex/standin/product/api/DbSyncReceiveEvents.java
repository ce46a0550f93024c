// Stand-in integrated product: DB_SYNC_RECEIVE_EVENTS, the parent delivering its DB sync events
// (EVENTS); each is kept by its number and the last number is answered.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbSyncReceiveEvents implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        JSONArray events = new JSONArray(params.get("EVENTS"));
        long last = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            state.records("dbsyncReceived").put(String.valueOf(event.getLong("EVENT_ID")), event);
            last = Math.max(last, event.getLong("EVENT_ID"));
        }
        return new JSONObject().put("STATUS", "SUCCESS").put("LAST_EVENT_ID", last).toString();
    }
}
