// Stand-in integrated product: ENABLE_DISABLE_TECHNICIAN, technicians kept here enabled or
// disabled (IS_ENABLED); one that is not here fails.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EnableDisableTechnician implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        List<String> failed = new ArrayList<>();
        for (String technician : Technicians.fromNames(params.get("TECHNICIAN_NAMES"))) {
            JSONObject record = Technicians.of(state).optJSONObject(technician);
            if (record == null) {
                failed.add(technician);
            } else {
                record.put("IS_ENABLED", Boolean.parseBoolean(params.getOrDefault("IS_ENABLED", "true")));
            }
        }
        return Technicians.reply(failed);
    }
}
