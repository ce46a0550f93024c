package com.calvodex.log360.server.notifications;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.zoho.za.dae.elastic.ESRecoveryNotifier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells the users in the notification centre that the search engine has recovered its data after a
 * start (ES_RECOVERY_STATUS_IMPL_CLASS); the notification stays until it is dismissed.
 */
public class ESRecoveryStatusNotifier implements ESRecoveryNotifier, NotificationInterface, NotificationConstants {

    private static final String NOTIFIER_NAME = "ES_RECOVERY_STATUS_NOTIFIER";
    private static JSONObject notification = null;

    @Override
    public boolean sendPushNotification() {
        JSONObject obj = new JSONObject();
        obj.put("ICON", Icon.NORMAL);
        obj.put("MESSAGE", "ads.notification_center.elasticsearch_recovered");
        obj.put("NOTIFICATION_NAME", NOTIFIER_NAME);
        obj.put("NOTIFICATION_ID", 0);
        obj.put("IS_ENABLED", true);
        obj.put("IS_DISMISSABLE", true);
        notification = obj;
        return true;
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) {
        JSONObject current = notification;
        return current != null && current.optBoolean("IS_ENABLED");
    }

    @Override
    public JSONArray getNotification(Long userId) {
        JSONArray arr = new JSONArray();
        if (isNotificationAvailable(userId)) {
            arr.put(notification);
        }
        return arr;
    }

    /** Replaces the notification; one with IS_ENABLED false is no longer shown. */
    @Override
    public Boolean setNotification(JSONObject obj) {
        notification = obj;
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
