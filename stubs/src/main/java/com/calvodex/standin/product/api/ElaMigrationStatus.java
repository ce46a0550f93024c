// Stand-in integrated product: ELA_MIGRATION_STATUS, how far this product's migration of the
// parent's data has come: the share of its modules (setting migration.modules) that are
// migrated (record "migration", first filled from setting migration.migrated).
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class ElaMigrationStatus implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        JSONObject migrated = state.records("migration");
        if (migrated.isEmpty()) {
            for (String module : state.setting("migration.migrated", "").split(",")) {
                if (!module.isBlank()) {
                    migrated.put(module.trim(), true);
                }
            }
        }
        String[] modules = state.setting("migration.modules", "").split(",");
        int done = 0;
        for (String module : modules) {
            done += migrated.optBoolean(module.trim()) ? 1 : 0;
        }
        return new JSONObject().put("completedPercentage", modules.length == 0 ? 0 : done * 100 / modules.length)
                .put("migratedModules", migrated.keySet()).toString();
    }
}
