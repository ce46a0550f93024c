package com.calvodex.ads.fw.notificationsettings;

import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.notifications.impl.FreeSpaceNotifier;

import org.json.JSONObject;

/**
 * The product's notification settings taken together.
 */
public class NotificationSettingsHandler {

	/** {INSTA_NOTIFICATION_TYPES: the types with their state, DISK_SPACE_ALERT: the threshold in MB}. */
	public static JSONObject getNotificationSettings() throws Exception {
		JSONObject settings = new JSONObject();
		settings.put("INSTA_NOTIFICATION_TYPES", InstaNotificationHandler.getAllNotificationTypes());
		settings.put("DISK_SPACE_ALERT", FreeSpaceNotifier.getTreshold());
		return settings;
	}
}
