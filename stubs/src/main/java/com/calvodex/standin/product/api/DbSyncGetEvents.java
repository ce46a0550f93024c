// Stand-in integrated product: DB_SYNC_GET_EVENTS, the DB sync events it published after
// LAST_EVENT_ID, a batch of at most 100, with the number of the last one given.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbSyncGetEvents implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        long after = Long.parseLong(params.getOrDefault("LAST_EVENT_ID", "0"));
        JSONArray events = DbSyncEvents.after(state, after, 100);
        long last = events.isEmpty() ? after : events.getJSONObject(events.length() - 1).getLong("EVENT_ID");
        return new JSONObject().put("STATUS", "SUCCESS").put("EVENTS", events).put("LAST_EVENT_ID", last).toString();
    }
}
