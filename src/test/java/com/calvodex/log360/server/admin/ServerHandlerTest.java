/*
 * Tests the notification update of the server-settings endpoint through an admin web session. It
 * reads the current NOTIFICATION_SETTINGS and posts a copy with the down-time alarm and
 * licence-expiry notice switched on. It then checks the returned settings and the down-time
 * schedule's admin status, posts the original back, and checks the result through ServerHandler
 * directly.
 */
package com.calvodex.log360.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.testsupport.WebLogin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerHandlerTest {

    private static final String API = "/RestAPI/WC/ServerSettingsAPI?mTCall=";

    /**
     * Through the settings page's action, switching on the down-time alarm and the licence-expiry
     * notice changes their settings and releases their schedules.
     */
    @Test
    void notificationSettingsSwitchTheAlarmsAndTheirSchedules() throws Exception {
        WebLogin admin = WebLogin.admin();
        JSONObject notifications = new JSONObject(admin.get(API + "getSettings").body()).getJSONObject("NOTIFICATION_SETTINGS");
        try {
            // The copy is built from the JSON text, so the put calls leave notifications unchanged
            // for the restore.
            JSONObject changed = update(admin, new JSONObject(notifications.toString()).put("IS_ENABLED", "true").put("ENABLE_LICENSE_EXPIRY", "true"));

            assertEquals("true", changed.getString("IS_ENABLED"));
            assertEquals("true", changed.getString("ENABLE_LICENSE_EXPIRY"));
            assertEquals(3, SchedulerUtil.getTaskInputAdminStatus("AutomaticDownTimeSchedule"));
        } finally {
            update(admin, notifications);
        }
        // Checked after the restore, so the handler's own read confirms that the original
        // IS_ENABLED value came back.
        assertEquals(notifications.getString("IS_ENABLED"), ServerHandler.getNotificationSettings().getString("IS_ENABLED"));
    }

    private static JSONObject update(WebLogin admin, JSONObject notificationSettings) throws Exception {
        // The settings travel as one form field holding URL-encoded JSON text, and the response
        // body is parsed as the updated settings.
        return new JSONObject(admin.post(API + "updateNotificationSettings", "notificationSettings=" + URLEncoder.encode(notificationSettings.toString(), StandardCharsets.UTF_8)).body());
    }
}
