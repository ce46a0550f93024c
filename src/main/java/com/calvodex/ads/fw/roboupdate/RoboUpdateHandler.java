package com.calvodex.ads.fw.roboupdate;

import org.json.JSONObject;

/**
 * The automatic update settings.
 */
public class RoboUpdateHandler {

    /**
     * The SCHEDULER_SETTINGS of the RUM params (ENABLE_UPDATE and the update schedule), empty when
     * none are stored.
     */
    public static JSONObject getSchedulerSettings() throws Exception {
        JSONObject schedulerSettings = RoboUpdateFileUtil.getRUMParamsFromFile().optJSONObject("SCHEDULER_SETTINGS");
        return schedulerSettings != null ? schedulerSettings : new JSONObject();
    }
}
