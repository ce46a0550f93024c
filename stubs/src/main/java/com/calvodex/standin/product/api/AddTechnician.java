// Stand-in integrated product: ADD_TECHNICIAN, the parent's technicians added here with their
// roles and delegations; one that exists already fails.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddTechnician implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        List<String> failed = new ArrayList<>();
        for (String technician : Technicians.fromUserDetails(params.get("userDetails"))) {
            if (Technicians.of(state).has(technician)) {
                failed.add(technician);
            } else {
                Technicians.of(state).put(technician, new JSONObject().put("IS_ENABLED", true)
                        .put("roles", new JSONObject(params.getOrDefault("roles", "{}")))
                        .put("delegations", new JSONObject(params.getOrDefault("delegations", "{}"))));
            }
        }
        return Technicians.reply(failed);
    }
}
