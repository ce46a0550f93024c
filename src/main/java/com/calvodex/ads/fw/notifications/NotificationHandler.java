/*
 * Collects a user's notifications from notifier plugins built by reflection from the NOTIFIERS
 * product param. The list is built on first use and then shared by every caller. A class that
 * fails to load or construct is logged and left out. A notifier that throws while being asked is
 * skipped, so the others still answer.
 */
package com.calvodex.ads.fw.notifications;

import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The notification centre. Its notifiers are the classes the NOTIFIERS product param lists
 * (comma separated); each is created once.
 */
public class NotificationHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	/**
	 * Null until the first getNotifiers call and never rebuilt afterwards, so a later change to
	 * NOTIFIERS is not picked up here.
	 */
	private static List<NotificationInterface> notifiers;

	/**
	 * Synchronized so that concurrent first calls build the list only once.
	 */
	private static synchronized List<NotificationInterface> getNotifiers() {
		if (notifiers == null) {
			notifiers = new ArrayList<>();
			String classNames = CommonUtil.getProductParamValue("NOTIFIERS");
			// A null param yields no notifiers. Each comma-separated entry is trimmed before
			// loading.
			for (String className : classNames != null ? classNames.split(",") : new String[0]) {
				try {
					// Each class needs an accessible no-argument constructor. A class that is not
					// a NotificationInterface fails the cast and is logged like any other failure.
					notifiers.add((NotificationInterface) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Notifier " + className + " not created", e);
				}
			}
		}
		return notifiers;
	}

	/**
	 * The notifications every notifier has for the user now.
	 */
	public static JSONArray getAllNotifications(Long userId) {
		JSONArray notifications = new JSONArray();
		for (NotificationInterface notifier : getNotifiers()) {
			try {
				// Boolean.TRUE.equals treats a null answer as "no notifications".
				if (Boolean.TRUE.equals(notifier.isNotificationAvailable(userId))) {
					notifications.putAll(notifier.getNotification(userId));
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Notifications of " + notifier.getClass().getName() + " not read", e);
			}
		}
		return notifications;
	}
}
