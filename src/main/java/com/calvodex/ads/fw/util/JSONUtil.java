/*
 * Turns a list of maps into a JSON array, and a JSON array into a Long array through the common
 * JSONUtil's list conversion.
 */
package com.calvodex.ads.fw.util;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON conversions of the framework; the general ones are in
 * com.calvodex.ads.fw.common.util.JSONUtil.
 */
public class JSONUtil
{
    private JSONUtil()
    {
    }

    public static JSONArray getJSONArrayFrmListOfHash(List<? extends Map<?, ?>> list)
    {
        JSONArray array = new JSONArray();
        // A null list gives an empty array rather than null.
        if (list != null) {
            for (Map<?, ?> map : list) {
                array.put(new JSONObject(map));
            }
        }
        return array;
    }

    public static Long[] toLongArray(JSONArray array)
    {
        return com.calvodex.ads.fw.common.util.JSONUtil.toLongList(array).toArray(new Long[0]);
    }
}
