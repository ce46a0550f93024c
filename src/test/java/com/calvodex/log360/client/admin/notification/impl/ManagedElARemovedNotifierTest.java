/*
 * Tests that a removal request from integrated product 3 takes the product off and posts a
 * MANAGED_ELA_REMOVED notification to the admin. The removal is sent without the admin's login.
 * The test then checks the notification list from getGlobalDetails, the integration flag and the
 * REMOVED_PRODUCTS parameter. Cleanup removes the notification and product 3's ADSProductDetails
 * rows.
 */
package com.calvodex.log360.client.admin.notification.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.testsupport.StandInProduct;

import java.net.http.HttpClient;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ManagedElARemovedNotifierTest {

    /**
     * A managed EventLog Analyzer that asks to be removed is taken off (the change listener marks
     * it not integrated) and, with the notice wanted, shows up in the admin's notifications.
     */
    @Test
    void removalOfAManagedServerIsNotified() throws Exception {
        HttpClient admin = ADSLayoutAPITest.login();
        // A first getGlobalDetails call with the admin client, made before the product is
        // integrated; its answer is not checked.
        ADSLayoutAPITest.post(admin, "/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails", "");
        StandInProduct.integrate();
        try {
            // A fresh HttpClient carries no session, so the removal request is made as the
            // product, not as the admin.
            ADSLayoutAPITest.post(HttpClient.newHttpClient(), "/RestAPI/WC/RemoveIntegrationAPI", "PRODUCT_NAME=CalvoDex+EventLog+Analyzer&NOTIFY_FOR_MANAGED_SERVER_REMOVAL=true");

            String notifications = ADSLayoutAPITest.post(admin, "/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails", "").getJSONArray("NOTIFICATIONS").toString();
            assertTrue(notifications.contains("\"NOTIFICATION_NAME\":\"MANAGED_ELA_REMOVED\""), notifications);
            assertFalse(CommonUtil.isProductIntegrated(3L));
            // REMOVED_PRODUCTS holds a JSON object keyed by product id as text. Product 3 must map
            // to "notIntegrated".
            assertEquals("notIntegrated", new JSONObject(CommonUtil.getProductParamValue("REMOVED_PRODUCTS")).getString("3"));
        } finally {
            // Clears the notification so later getGlobalDetails calls in other tests do not see
            // it.
            ManagedElARemovedNotifier.removeNotification();
            ADSLayoutAPITest.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
        }
    }
}
