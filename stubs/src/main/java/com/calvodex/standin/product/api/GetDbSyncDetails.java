// Stand-in integrated product: GET_DB_SYNC_DETAILS, the number of the latest DB sync event it
// published (from there on the parent takes its events).
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class GetDbSyncDetails implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        return new JSONObject().put("LAST_EVENT_ID", String.valueOf(DbSyncEvents.latest(state))).toString();
    }
}
