// Stand-in integrated product: GET_HA_SETTINGS, the product's high-availability settings
// (settings ha.enabled, ha.role, ha.virtual.host, ha.master.url).
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class GetHaSettings implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        return new JSONObject().put("IS_HA_ENABLED", Boolean.parseBoolean(state.setting("ha.enabled", "false")))
                .put("SERVER_ROLE", state.setting("ha.role"))
                .put("VIRTUAL_HOST_NAME", state.setting("ha.virtual.host"))
                .put("MASTER_SERVER_URL", state.setting("ha.master.url")).toString();
    }
}
