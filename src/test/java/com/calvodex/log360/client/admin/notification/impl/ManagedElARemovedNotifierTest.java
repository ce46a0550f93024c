package com.calvodex.log360.client.admin.notification.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.testsupport.StandInProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

class ManagedElARemovedNotifierTest {

    /** A managed EventLog Analyzer that asks to be removed, with the notice wanted, shows up in the admin's notifications. */
    @Test
    void removalOfAManagedServerIsNotified() throws Exception {
        HttpClient admin = ADSLayoutAPITest.login();
        ADSLayoutAPITest.post(admin, "/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails", "");
        StandInProduct.integrate();
        try {
            ADSLayoutAPITest.post(HttpClient.newHttpClient(), "/RestAPI/WC/RemoveIntegrationAPI", "PRODUCT_NAME=CalvoDex+EventLog+Analyzer&NOTIFY_FOR_MANAGED_SERVER_REMOVAL=true");

            String notifications = ADSLayoutAPITest.post(admin, "/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails", "").getJSONArray("NOTIFICATIONS").toString();
            assertTrue(notifications.contains("\"NOTIFICATION_NAME\":\"MANAGED_ELA_REMOVED\""), notifications);
        } finally {
            ManagedElARemovedNotifier.removeNotification();
            ADSLayoutAPITest.sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 3");
        }
    }
}
