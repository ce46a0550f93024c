/*
 * Builds a two-key JSON object holding a user's date-time pattern and time zone, taken from the
 * common personalize settings, with a fixed pattern and the JVM's default zone id as fallbacks.
 */
package com.calvodex.ads.fw.util;

import org.json.JSONObject;

/**
 * Date and time display settings of a user, from the personalize settings.
 */
public class PersonalizeUtil
{
    private PersonalizeUtil()
    {
    }

    public static JSONObject getDateTimeFormat(Long userId)
    {
        JSONObject settings = com.calvodex.ads.fw.common.util.PersonalizeUtil.getPersonalizeSettings(userId);
        JSONObject dateTimeFormat = new JSONObject();
        dateTimeFormat.put("DATE_TIME_FORMAT", settings.optString("DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"));
        dateTimeFormat.put("TIME_ZONE", settings.optString("TIME_ZONE", java.util.TimeZone.getDefault().getID()));
        return dateTimeFormat;
    }
}
