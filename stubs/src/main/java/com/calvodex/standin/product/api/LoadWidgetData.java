// Stand-in integrated product: LOAD_WIDGET_DATA, the data of one dashboard widget: a row a
// category of the devices the product keeps (DEVICE_MANAGEMENT), with their count and a join
// icon. A widget asked for a domain under which the product keeps no device answers the error
// handler name domainNotFound instead.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadWidgetData implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        JSONObject request = new JSONObject(params.getOrDefault("params", "{}"));
        JSONObject devices = state.records("devices");
        Map<String, Integer> counts = new TreeMap<>();
        for (String key : devices.keySet()) {
            counts.merge(devices.getJSONObject(key).optString("CATEGORY_NAME"), 1, Integer::sum);
        }
        String domainName = request.optString("domainName", null);
        if (domainName != null && !counts.containsKey(domainName)) {
            return new JSONObject().put("ERROR_HANDLER", "domainNotFound").put("DOMAIN_NAME", domainName).toString();
        }
        JSONArray rows = new JSONArray();
        counts.forEach((category, count) -> rows.put(new JSONArray().put(new JSONObject().put("FORMAT", "TEXT").put("VALUE", category))
                .put(new JSONObject().put("FORMAT", "NUMBER").put("VALUE", count)).put(new JSONObject().put("FORMAT", "ICON").put("KEY", "SUMMARY_JOIN"))));
        return new JSONObject().put("DASHBOARD_ACTION_REQUIRED", true).put("ROWS", rows).toString();
    }
}
