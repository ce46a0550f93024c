// Stand-in integrated product: GET_REPORTS_DATA_FOR_MIGRATION, the product's report tree
// (categories with LIST, reports with REPORT_ID; file of setting reports.json) and, for the
// reports that replace a report of an older build (OLD_REPORT_ID), the new id to the old one.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetReportsDataForMigration implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) throws Exception {
        JSONArray reports = new JSONArray(new String(Files.readAllBytes(Paths.get(state.setting("reports.json", "stubs/conf/productserver-reports.json"))), StandardCharsets.UTF_8));
        JSONObject oldIds = new JSONObject();
        collectOldIds(reports, oldIds);
        return new JSONObject().put("REPORTS_LIST", reports).put("OLD_VS_ADS_REPORT_ID", oldIds).toString();
    }

    private static void collectOldIds(JSONArray list, JSONObject oldIds) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            if (entry.has("LIST")) {
                collectOldIds(entry.getJSONArray("LIST"), oldIds);
            } else if (entry.has("OLD_REPORT_ID")) {
                oldIds.put(String.valueOf(entry.get("REPORT_ID")), entry.get("OLD_REPORT_ID"));
            }
        }
    }
}
