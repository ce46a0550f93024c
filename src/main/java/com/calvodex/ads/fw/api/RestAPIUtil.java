package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The REST API settings of conf/RestAPI.json: the APIs of the integrated products (API_ID,
 * API_NAME, API_URL, and PRODUCTS, the tags of the products that have it, when not all have it),
 * the dispatcher's actions and views, and the product's authorization, error handler and URI
 * route classes.
 */
public class RestAPIUtil {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static JSONObject restAPIConf;
    private static final Map<String, Object> CONFIGURED_INSTANCES = new HashMap<>();

    public static synchronized JSONObject getRestAPIConf() {
        if (restAPIConf == null) {
            File conf = new File(System.getProperty("server.home"), "conf" + File.separator + "RestAPI.json");
            try {
                restAPIConf = new JSONObject(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to read " + conf, e);
                return new JSONObject();
            }
        }
        return restAPIConf;
    }

    /**
     * The one instance of the class that the setting names (made by its static getInstance() or
     * its no-arg constructor), or null when the setting is absent.
     */
    public static synchronized Object getConfiguredInstance(String settingName) throws Exception {
        String className = getRestAPIConf().optString(settingName, null);
        if (className == null) {
            return null;
        }
        Object instance = CONFIGURED_INSTANCES.get(settingName);
        if (instance == null) {
            Class<?> configuredClass = Class.forName(className);
            try {
                Method getInstance = configuredClass.getMethod("getInstance");
                instance = getInstance.invoke(null);
            } catch (NoSuchMethodException e) {
                instance = configuredClass.getDeclaredConstructor().newInstance();
            }
            CONFIGURED_INSTANCES.put(settingName, instance);
        }
        return instance;
    }

    /**
     * The API whose API_URL is the request URI (context path removed), with the same mTCall
     * parameter where its URL names one, or null.
     */
    public static JSONObject getAPIDetails(String uri, Properties params) {
        JSONArray apis = getRestAPIConf().optJSONArray("APIS");
        for (int i = 0; apis != null && i < apis.length(); i++) {
            String[] url = apis.getJSONObject(i).getString("API_URL").split("\\?mTCall=");
            if (url[0].equals(uri) && (url.length == 1 || (params != null && url[1].equals(params.getProperty("mTCall"))))) {
                return apis.getJSONObject(i);
            }
        }
        return null;
    }

    /** The API of that name that the product has, or null. */
    public static JSONObject getAPIDetails(Long productId, String apiName) {
        JSONArray apis = getRestAPIConf().optJSONArray("APIS");
        for (int i = 0; apis != null && i < apis.length(); i++) {
            JSONObject api = apis.getJSONObject(i);
            JSONArray products = api.optJSONArray("PRODUCTS");
            if (api.getString("API_NAME").equals(apiName)
                    && (products == null || products.toList().contains(CommonUtil.getProductTagName(productId)))) {
                return api;
            }
        }
        return null;
    }

    public static Long getAPIId(Long productId, String apiName) {
        JSONObject api = getAPIDetails(productId, apiName);
        return api == null ? null : api.getLong("API_ID");
    }
}
