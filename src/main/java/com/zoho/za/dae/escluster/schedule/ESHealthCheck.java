package com.zoho.za.dae.escluster.schedule;

import com.zoho.za.dae.utils.ESClusterUtil;

import org.json.JSONObject;

/**
 * The store's health notice shown to the users: a notice key (e.g. ES_NOT_CONNECTED) or its
 * details, kept as the cluster setting ES_NOTIFICATION; an empty object clears it.
 */
public class ESHealthCheck {

    static final String SETTING = "ES_NOTIFICATION";

    public static void setESNotification(String notice) {
        ESClusterUtil.updateSettingInDB(SETTING, notice);
    }

    public static void setESNotification(JSONObject details) {
        ESClusterUtil.updateSettingInDB(SETTING, details.length() == 0 ? "" : details.toString());
    }
}
