// Stand-in integrated product: GET_METRACK_DATA, the usage data of the product: its build, the
// JRE it runs on, when its parent last reached it (UPDATE_PRODUCT_DETAILS) and its features.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class GetMetrackData implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        JSONObject product = new JSONObject().put("VERSION", state.setting("version")).put("BUILD_NO", state.setting("build.number"))
                .put("DB_NAME", state.setting("db.name", "postgres")).put("JRE_VERSION", System.getProperty("java.version")).put("HTTPS", false)
                .put("LAST_LOGON_TIME", state.records("parents").isEmpty() ? "NA" : state.records("parents").getJSONObject(state.records("parents").keys().next()).optString("UPDATED_TIME", "NA"));
        JSONObject features = new JSONObject().put("IS_TFA_ENABLED", false)
                .put("IS_AUTO_BACKUP_ENABLED", Boolean.parseBoolean(state.setting("backup.enabled", "false")))
                .put("IS_AUTO_UPDATE_ENABLED", Boolean.parseBoolean(state.setting("update.enabled", "false")))
                .put("TECHNICIANS_COUNT", Technicians.of(state).length());
        return new JSONObject().put("PRODUCT_DATA", product).put("FEATURES_DATA", features).toString();
    }
}
