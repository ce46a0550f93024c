/*
 * Posts an installation's product name, build number, operating system and Java version to the
 * community site under the given community ID. The site path travels inside the JSON as
 * requestURL, while the POST itself goes to communityAPIURL, and both are read from
 * community.properties through CommunityUtil.
 */
package com.zoho.za.communityclient;

import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Tells the community site about the installation of a signed-in user: product, build and system.
 */
public class CommunityClientHandler {

    private static final Logger LOGGER = Logger.getLogger(CommunityClientHandler.class.getName());

    public static void updateSystemDetails(String communityID) throws Exception {
        JSONObject params = new JSONObject();
        // A key missing from community.properties gives an empty string here, not null.
        params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_updateSystemDetails"));
        params.put("communityID", communityID);
        params.put("PRODUCT_NAME", CommonUtil.getProductName());
        params.put("BUILD_NUMBER", CommonUtil.getBuildNumber());
        params.put("OS_NAME", System.getProperty("os.name"));
        params.put("JAVA_VERSION", System.getProperty("java.version"));
        String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityLinkProperty("communityAPIURL"), "POST", params);
        // The reply is only logged, at FINE, and nothing here checks it.
        LOGGER.log(Level.FINE, "System details sent to the community: {0}", result);
    }
}
