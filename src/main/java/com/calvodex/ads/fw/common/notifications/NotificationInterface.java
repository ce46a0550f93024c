package com.calvodex.ads.fw.common.notifications;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A source of notifications for the notification centre. Each notification is a JSON object
 * with ICON, MESSAGE, NOTIFICATION_NAME, NOTIFICATION_ID, IS_ENABLED and IS_DISMISSABLE.
 */
public interface NotificationInterface {

	/** Checks for notifications for the user; getNotification then returns them. */
	Boolean isNotificationAvailable(Long userId) throws Exception;

	JSONArray getNotification(Long userId) throws Exception;

	Boolean setNotification(JSONObject notification) throws Exception;

	JSONObject notificationAction(JSONObject params) throws Exception;
}
