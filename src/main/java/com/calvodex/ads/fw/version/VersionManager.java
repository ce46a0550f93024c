package com.calvodex.ads.fw.version;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Whether the builds of integrated products work with this one. The lowest build each product
 * needs is listed by tag name in server.home/conf/version_compatibility.properties as
 * &lt;TAG&gt;=&lt;build&gt;, and for a feature as &lt;TAG&gt;.&lt;FEATURE&gt;=&lt;build&gt;; a product or feature not
 * listed needs no particular build.
 */
public class VersionManager
{
    private static final Logger LOGGER = Logger.getLogger(VersionManager.class.getName());

    private VersionManager()
    {
    }

    /**
     * BUILD_NUMBER and the other server details of the product; this product's own from
     * product.conf, an integrated product's from its GET_SERVER_DETAILS answer.
     */
    public static JSONObject getProductVersion(Long productId) throws Exception
    {
        if (productId.equals(CommonUtil.getProductId())) {
            return new JSONObject().put("BUILD_NUMBER", Integer.parseInt(CommonUtil.getBuildNumber())).put("VERSION", CommonUtil.getProductVerion());
        }
        RestAPI api = new RestAPI();
        api.execute(productId, "GET_SERVER_DETAILS", new Properties());
        JSONObject response = api.getResponseJSON();
        if (response == null || !response.has("BUILD_NUMBER")) {
            throw new Exception(getIncompatibleMessage("ads.admin.integration_settings.message.unsupported_version"));
        }
        return response;
    }

    /**
     * True when the integrated product's build is at least the one listed for it; otherwise
     * throws an Exception whose message is the JSON status to show.
     */
    public static boolean isVersionCompatible(Long productId) throws Exception
    {
        return checkBuild(productId, getProductVersion(productId), null);
    }

    /**
     * The same check for a product not integrated yet, asked at its URL with its credentials.
     */
    public static boolean isVersionCompatible(long productId, StringBuilder url, Properties credentials) throws Exception
    {
        RestAPI api = new RestAPI();
        api.execute(RestAPIUtil.getAPIId(productId, "GET_SERVER_DETAILS"), new StringBuilder(url).append("/servlet/GetServerDetails"), credentials);
        JSONObject response = api.getResponseJSON();
        if (response == null || !response.has("BUILD_NUMBER")) {
            throw new Exception(getIncompatibleMessage("ads.admin.integration_settings.message.unsupported_version"));
        }
        return checkBuild(productId, response, null);
    }

    /**
     * True when the product's build supports the feature; false when it does not or cannot be
     * asked.
     */
    public static boolean isVersionCompatibleForFeature(Long productId, String feature)
    {
        try {
            return checkBuild(productId, getProductVersion(productId), feature);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Feature {0} not supported by product {1}: {2}", new Object[]{feature, productId, e.getMessage()});
            return false;
        }
    }

    private static boolean checkBuild(Long productId, JSONObject version, String feature) throws Exception
    {
        Properties minimumBuilds = PropertiesFileUtil.getPropertiesFromFile(System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "version_compatibility.properties");
        String tagName = CommonUtil.getProductTagName(productId);
        String minimum = feature != null ? minimumBuilds.getProperty(tagName + "." + feature) : null;
        if (minimum == null) {
            minimum = minimumBuilds.getProperty(String.valueOf(tagName));
        }
        if (minimum != null && version.getInt("BUILD_NUMBER") < Integer.parseInt(minimum.trim())) {
            throw new Exception(getIncompatibleMessage("ads.admin.integration_settings.message.unsupported_version"));
        }
        return true;
    }

    private static String getIncompatibleMessage(String key)
    {
        return new JSONObject().put("STATUS_MESSAGE", key).put("SEVERITY", "SEVERE").toString();
    }
}
