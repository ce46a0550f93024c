// Stand-in integrated product: GET_IP_RESTRICTION_SETTINGS, whether the product restricts the
// addresses that reach it (setting ip.restriction.enabled, until SAVE_IP_RESTRICTION_SETTINGS changes it).
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class GetIpRestrictionSettings implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        return new JSONObject().put("IS_ENABLED", isEnabled(state)).toString();
    }

    static boolean isEnabled(ProductState state) {
        return state.records("ipRestriction").optBoolean("IS_ENABLED", Boolean.parseBoolean(state.setting("ip.restriction.enabled", "false")));
    }
}
