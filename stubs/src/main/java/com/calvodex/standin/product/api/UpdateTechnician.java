// Stand-in integrated product: UPDATE_TECHNICIAN, new roles and delegations of technicians kept
// here; one that is not here fails.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpdateTechnician implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        List<String> failed = new ArrayList<>();
        for (String technician : Technicians.fromUserDetails(params.get("userDetails"))) {
            JSONObject record = Technicians.of(state).optJSONObject(technician);
            if (record == null) {
                failed.add(technician);
            } else {
                record.put("roles", new JSONObject(params.getOrDefault("roles", "{}")))
                        .put("delegations", new JSONObject(params.getOrDefault("delegations", "{}")));
            }
        }
        return Technicians.reply(failed);
    }
}
