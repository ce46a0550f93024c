// Stand-in integrated product: UPDATE_PRODUCT_DETAILS, the parent product telling this one how
// to reach it. With the product's login, or from a parent it already keeps, the parent's details
// are kept (or dropped, for UPDATE_TYPE remove) under its INTEGRATED_PRODUCT_NAME and the answer is
// "success"; else "failed".
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class UpdateProductDetails implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        String parent = params.get("INTEGRATED_PRODUCT_NAME");
        if ("remove".equalsIgnoreCase(params.get("UPDATE_TYPE"))) {
            state.records("parents").remove(String.valueOf(parent));
            return "success";
        }
        if (parent == null || !state.records("parents").has(parent) && !state.isValidLogin(params.get("USERNAME"), params.get("PASSWORD"))) {
            return "failed";
        }
        JSONObject details = new JSONObject();
        for (String key : new String[] { "PROTOCOL", "HOST", "PORT", "CONTEXT", "SEQUENCE_ID", "UPDATE_TYPE" }) {
            details.put(key, params.get(key));
        }
        state.records("parents").put(parent, details.put("UPDATED_TIME", String.valueOf(System.currentTimeMillis())));
        return "success";
    }
}
