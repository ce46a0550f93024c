// Stand-in integrated product: SYNC_TECHNICIAN, an MSSP creating its technician in this client
// (ClientTechnicianAPI.syncTechnician's answer): for each of ACTIONS, ADD keeps the technicians
// of userDetails (one that exists already fails with 2002), UPDATE changes them, enable sets them
// enabled or not by "action". Status codes are hexadecimal text, 0 on success, 7425 overall when
// an action failed.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTechnician implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        List<String> technicians = Technicians.fromUserDetails(params.get("userDetails"));
        JSONObject response = new JSONObject();
        boolean failed = false;
        for (Object action : new JSONArray(params.get("ACTIONS"))) {
            int status = 0;
            for (String technician : technicians) {
                JSONObject record = Technicians.of(state).optJSONObject(technician);
                if ("ADD".equals(action) && record != null) {
                    status = 2002;
                } else if ("ADD".equals(action) || "UPDATE".equals(action)) {
                    Technicians.of(state).put(technician, (record != null ? record : new JSONObject().put("IS_ENABLED", true))
                            .put("ROLE", params.getOrDefault("SELECTED_ROLES", "")).put("EMAIL_ID", params.getOrDefault("EMAIL_ID", "")));
                } else if ("enable".equals(action) && record != null) {
                    record.put("IS_ENABLED", "enable".equalsIgnoreCase(params.get("action")));
                }
            }
            failed |= status != 0;
            response.put(action.toString(), new JSONObject().put("STATUS_CODE", Integer.toHexString(status).toUpperCase()).put("COMPONENT_RESPONSE", new JSONObject()));
        }
        return new JSONObject().put("STATUS_CODE", failed ? Integer.toHexString(7425).toUpperCase() : "0").put("RESPONSE", response).toString();
    }
}
