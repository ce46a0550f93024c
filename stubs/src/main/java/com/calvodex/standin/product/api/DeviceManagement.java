// Stand-in integrated product: DEVICE_MANAGEMENT, the devices the parent allocates to this
// product's components (record "devices", keyed by component and device id), by "operation":
// addDevices, retryAddDevice, deleteDevice, getAllocatedDevices, getAllocatedDeviceStatusList,
// getDuplicateDevices (a device in more than one component), getDomainData (setting domains and
// the domains devices came from), getComponentDetails (device counts of a component, -1 for all)
// and get/updateInheritedDeviceSyncSettings.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceManagement implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        JSONObject devices = state.records("devices");
        JSONObject request = new JSONObject(params.getOrDefault("params", "{}"));
        switch (String.valueOf(params.get("operation"))) {
        case "addDevices":
            JSONArray ids = new JSONArray(params.get("deviceIds"));
            for (int i = 0; i < ids.length(); i++) {
                devices.put(params.get("componentId") + ":" + ids.get(i), new JSONObject().put("DEVICE_ID", ids.get(i)).put("COMPONENT_ID", params.get("componentId"))
                        .put("CATEGORY_NAME", params.get("categoryName")).put("CATEGORY_TYPE", params.get("categoryType"))
                        .put("SOURCE", params.get("deviceSourceId")).put("STATUS", "ADDED"));
            }
            return status(0, "success", "ads.admin.device_allocation.statusmsg.devices_added", ids.length()).toString();
        case "retryAddDevice":
            int retried = 0;
            for (String key : devices.keySet()) {
                if (key.endsWith(":" + params.get("deviceId"))) {
                    devices.getJSONObject(key).put("STATUS", "ADDED");
                    retried++;
                }
            }
            return (retried > 0 ? status(0, "success", "ads.admin.device_allocation.statusmsg.devices_added", retried) : status(7426, "danger", "ads.statuscode.displaytext.failed", 0)).toString();
        case "deleteDevice":
            JSONArray deleted = new JSONArray();
            JSONArray deviceIds = request.optJSONArray("deviceIds") != null ? request.getJSONArray("deviceIds") : new JSONArray();
            for (int i = 0; i < deviceIds.length(); i++) {
                for (String key : new LinkedHashSet<>(devices.keySet())) {
                    if (key.endsWith(":" + deviceIds.get(i)) && (!request.has("componentId") || key.startsWith(request.get("componentId") + ":"))) {
                        deleted.put(devices.remove(key));
                    }
                }
            }
            return status(0, "success", "ads.statuscode.displaytext.success", deleted.length()).toString();
        case "getAllocatedDevices":
            JSONArray tableData = new JSONArray();
            for (String key : devices.keySet()) {
                JSONObject device = devices.getJSONObject(key);
                if (!request.has("categoryName") || request.getString("categoryName").equalsIgnoreCase(device.optString("CATEGORY_NAME"))) {
                    tableData.put(device);
                }
            }
            return new JSONObject().put("tableData", tableData).put("totalCount", tableData.length()).toString();
        case "getAllocatedDeviceStatusList":
            Set<String> statuses = new LinkedHashSet<>();
            devices.keySet().forEach(key -> statuses.add(devices.getJSONObject(key).getString("STATUS")));
            JSONArray statusList = new JSONArray();
            statuses.forEach(status -> statusList.put(new JSONObject().put("CLIENT_VALUE", status).put("SERVER_VALUE", status)));
            return new JSONObject().put("STATUS_CODE", 0).put("response", new JSONObject().put("statusList", statusList)).toString();
        case "getDuplicateDevices":
            Map<String, JSONArray> components = new HashMap<>();
            devices.keySet().forEach(key -> components.computeIfAbsent(key.substring(key.indexOf(':') + 1), id -> new JSONArray()).put(devices.getJSONObject(key).opt("COMPONENT_ID")));
            JSONArray duplicates = new JSONArray();
            components.forEach((id, inComponents) -> {
                if (inComponents.length() > 1) {
                    duplicates.put(new JSONObject().put("DEVICE_ID", id).put("COMPONENTS", inComponents));
                }
            });
            return new JSONObject().put("tableData", duplicates).put("totalCount", duplicates.length()).toString();
        case "getDomainData":
            Set<String> domains = new LinkedHashSet<>();
            for (String domain : state.setting("domains", "").split(",")) {
                if (!domain.isBlank()) {
                    domains.add(domain.trim());
                }
            }
            devices.keySet().stream().map(devices::getJSONObject).filter(device -> "DOMAIN".equals(device.optString("CATEGORY_TYPE")))
                    .forEach(device -> domains.add(device.getString("CATEGORY_NAME")));
            JSONArray domainList = new JSONArray();
            domains.forEach(domain -> domainList.put(new JSONObject().put("DOMAIN_NAME", domain).put("DOMAIN_FLAT_NAME", domain.split("\\.")[0].toUpperCase())));
            return new JSONObject().put("domains", domainList).toString();
        case "getComponentDetails":
            String component = params.getOrDefault("component_id", "-1");
            long count = devices.keySet().stream().filter(key -> "-1".equals(component) || key.startsWith(component + ":")).count();
            return new JSONObject().put(component, new JSONObject().put("DETAILS", new JSONObject().put("WINDOWS_DEVICE_COUNT", count).put("DISK_SIZE", 0))).toString();
        case "getInheritedDeviceSyncSettings":
            return new JSONObject().put("IS_ENABLED", state.records("deviceSync").optBoolean("IS_ENABLED")).toString();
        case "updateInheritedDeviceSyncSettings":
            state.records("deviceSync").put("IS_ENABLED", request.optBoolean("IS_ENABLED", request.optBoolean("IS_INHERITED_DEVICE_SYNC_ENABLED")));
            return new JSONObject().put("IS_SUCCESS", true).toString();
        default:
            return status(7427, "danger", "ads.statuscode.displaytext.operation_not_supported", 0).toString();
        }
    }

    /** The outcome, with the number of devices it concerned. */
    private static JSONObject status(int code, String statusClass, String message, int deviceCount) {
        return new JSONObject().put("response", new JSONObject().put("STATUS_CODE", code).put("STATUS_CLASS", statusClass).put("STATUS_MESSAGE", message).put("DEVICE_COUNT", deviceCount));
    }
}
