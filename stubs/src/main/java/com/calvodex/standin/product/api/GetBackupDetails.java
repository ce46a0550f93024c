// Stand-in integrated product: GET_BACKUP_DETAILS, its scheduled-backup settings (setting
// backup.enabled).
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class GetBackupDetails implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        return new JSONObject().put("SCHEDULER_SETTINGS", new JSONObject().put("ENABLE_BACKUP", Boolean.parseBoolean(state.setting("backup.enabled", "false")))).toString();
    }
}
