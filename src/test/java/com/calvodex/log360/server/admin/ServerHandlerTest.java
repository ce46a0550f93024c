package com.calvodex.log360.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.testsupport.TestServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerHandlerTest {

    /** Switching on the down-time alarm and the licence-expiry notice changes their settings and releases their schedules. */
    @Test
    void notificationSettingsSwitchTheAlarmsAndTheirSchedules() throws Exception {
        TestServer.baseUrl();
        JSONObject notifications = ServerHandler.getSettings().getJSONObject("NOTIFICATION_SETTINGS");
        try {
            ServerHandler.updateNotificationSettings(new JSONObject(notifications.toString()).put("IS_ENABLED", "true").put("ENABLE_LICENSE_EXPIRY", "true"));

            JSONObject changed = ServerHandler.getNotificationSettings();
            assertEquals("true", changed.getString("IS_ENABLED"));
            assertEquals("true", changed.getString("ENABLE_LICENSE_EXPIRY"));
            assertEquals(3, SchedulerUtil.getTaskInputAdminStatus("AutomaticDownTimeSchedule"));
        } finally {
            ServerHandler.updateNotificationSettings(notifications);
        }
        assertEquals(notifications.getString("IS_ENABLED"), ServerHandler.getNotificationSettings().getString("IS_ENABLED"));
    }
}
