package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Warns while the disk of the server home has less free space than the threshold, in MB, kept
 * in the DISK_SPACE_ALERT product param (1024 when unset).
 */
public class FreeSpaceNotifier implements NotificationInterface, NotificationConstants {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String PARAM_NAME = "DISK_SPACE_ALERT";
	private static final long DEFAULT_THRESHOLD_MB = 1024;
	private static final String NOTIFICATION_NAME = "FREE_SPACE_NOTIFIER";

	/** The threshold in MB. */
	public static long getTreshold() {
		String value = CommonUtil.getProductParamValue(PARAM_NAME);
		try {
			return value != null ? Long.parseLong(value.trim()) : DEFAULT_THRESHOLD_MB;
		} catch (NumberFormatException e) {
			LOGGER.log(Level.INFO, "Invalid " + PARAM_NAME + " " + value);
			return DEFAULT_THRESHOLD_MB;
		}
	}

	public static void updateDiskSpaceConfiguration(long thresholdMB) {
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), PARAM_NAME, String.valueOf(thresholdMB));
	}

	private static long getFreeSpaceMB() {
		return new File(System.getProperty("server.home")).getAbsoluteFile().getUsableSpace() / (1024 * 1024);
	}

	@Override
	public Boolean isNotificationAvailable(Long userId) {
		return getFreeSpaceMB() < getTreshold();
	}

	@Override
	public JSONArray getNotification(Long userId) {
		JSONArray notifications = new JSONArray();
		long freeSpace = getFreeSpaceMB();
		if (freeSpace < getTreshold()) {
			JSONObject notification = new JSONObject();
			notification.put("ICON", Icon.WARNING);
			notification.put("MESSAGE", "ads.notification_center.low_disk_space");
			notification.put("FREE_SPACE_MB", freeSpace);
			notification.put("NOTIFICATION_NAME", NOTIFICATION_NAME);
			notification.put("NOTIFICATION_ID", 0);
			notification.put("IS_ENABLED", true);
			notification.put("IS_DISMISSABLE", false);
			notifications.put(notification);
		}
		return notifications;
	}

	/** The free space is measured each time, so a notification cannot be set from outside. */
	@Override
	public Boolean setNotification(JSONObject notification) {
		return false;
	}

	/** The notification has no action. */
	@Override
	public JSONObject notificationAction(JSONObject params) {
		return new JSONObject();
	}
}
