// Stand-in integrated product: GET_UPDATE_DETAILS, its automatic-update settings (setting
// update.enabled), as a list of one.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUpdateDetails implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        return new JSONArray().put(new JSONObject().put("SCHEDULER_SETTINGS", new JSONObject().put("ENABLE_UPDATE", Boolean.parseBoolean(state.setting("update.enabled", "false"))))).toString();
    }
}
