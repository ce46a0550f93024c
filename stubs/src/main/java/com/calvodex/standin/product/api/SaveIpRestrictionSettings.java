// Stand-in integrated product: SAVE_IP_RESTRICTION_SETTINGS, the IP restriction switched on or off
// (ipDetails: {PRODUCT_NAME, IS_ENABLED}); an answer without eSTATUS is a success.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class SaveIpRestrictionSettings implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        JSONObject ipDetails = new JSONObject(params.get("ipDetails"));
        state.records("ipRestriction").put("IS_ENABLED", Boolean.parseBoolean(ipDetails.get("IS_ENABLED").toString()));
        return new JSONObject().put("sSTATUS", "Saved").toString();
    }
}
