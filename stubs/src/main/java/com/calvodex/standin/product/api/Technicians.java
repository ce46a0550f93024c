// Stand-in integrated product: the technicians the parent product manages here (record
// "technicians", keyed by login name and domain), shared by the four technician API ids.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ProductState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Technicians {

    private Technicians() {
    }

    static JSONObject of(ProductState state) {
        return state.records("technicians");
    }

    static String key(String name, String domain) {
        return (name + "@" + (domain == null || domain.isEmpty() ? "ADS Authentication" : domain)).toLowerCase(Locale.ROOT);
    }

    /** The keys of the users of userDetails: [{userList: [names], domainName}]. */
    static List<String> fromUserDetails(String userDetails) {
        List<String> keys = new ArrayList<>();
        JSONArray details = new JSONArray(userDetails);
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail = details.getJSONObject(i);
            JSONArray users = detail.getJSONArray("userList");
            for (int j = 0; j < users.length(); j++) {
                keys.add(key(users.getString(j), detail.optString("domainName", detail.optString("DOMAIN_NAME"))));
            }
        }
        return keys;
    }

    /** The keys of TECHNICIAN_NAMES: [{NAME, DOMAIN_NAME}]. */
    static List<String> fromNames(String technicianNames) {
        List<String> keys = new ArrayList<>();
        JSONArray names = new JSONArray(technicianNames);
        for (int i = 0; i < names.length(); i++) {
            keys.add(key(names.getJSONObject(i).getString("NAME"), names.getJSONObject(i).optString("DOMAIN_NAME")));
        }
        return keys;
    }

    /** SUCCESS, or FAILED with the technicians that could not be taken. */
    static String reply(List<String> failed) {
        return failed.isEmpty() ? new JSONObject().put("STATUS", "SUCCESS").toString()
                : new JSONObject().put("STATUS", "FAILED").put("MESSAGE", new JSONArray().put(new JSONObject().put("TECHNICIANS", failed))).toString();
    }
}
