// Stand-in integrated product: GET_URI_RESPONSE, the parent passing on a request of its web client
// that this product answers (url, and the request's parameter). A client table (url
// /servlet/GetTableData, parameter request with its TABLE_NAME) is answered with the rows this
// product keeps for that table (record "tables"); another url is not served.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUriResponse implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) throws Exception {
        if (!String.valueOf(params.get("url")).endsWith("/servlet/GetTableData")) {
            throw new Exception("No page at " + params.get("url"));
        }
        String table = new JSONObject(params.get("request")).getString("TABLE_NAME");
        JSONArray rows = state.records("tables").optJSONArray(table);
        rows = rows != null ? rows : new JSONArray();
        return new JSONObject().put("TABLE_NAME", table).put("response", rows).put("totalCount", rows.length()).toString();
    }
}
