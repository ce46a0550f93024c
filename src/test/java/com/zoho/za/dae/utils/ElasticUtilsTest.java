package com.zoho.za.dae.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.testsupport.WebLogin;

import org.junit.jupiter.api.Test;

class ElasticUtilsTest {

    /** Once the search engine has recovered its shards after the start, the home page tells the admin. */
    @Test
    void recoveryIsShownInTheNotificationCentre() throws Exception {
        String notifications = "";
        for (int i = 0; i < 60 && !notifications.contains("ES_RECOVERY_STATUS_NOTIFIER"); i++) {
            Thread.sleep(i == 0 ? 0 : 500);
            notifications = WebLogin.admin().post("/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails", "").body();
        }
        assertTrue(notifications.contains("ads.notification_center.elasticsearch_recovered"), notifications);
    }
}
