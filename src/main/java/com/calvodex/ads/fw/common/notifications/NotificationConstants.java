package com.calvodex.ads.fw.common.notifications;

/**
 * Values shared by the notifiers of the notification centre.
 */
public interface NotificationConstants {

	/** The icon a notification is shown with, by severity. */
	enum Icon {
		NORMAL, WARNING, CRITICAL
	}
}
