/*
 * Collects the server's settings as JSON and writes back changes to the notification settings.
 * getSettings nests the mail, SMS, proxy and notification sections under fixed keys.
 * updateNotificationSettings first reads the current snapshot from getNotificationSettings and
 * writes only the parts whose incoming value differs. Down-time changes go through
 * updateDownTimeAlarm, which saves both the down-time settings and the admin status of the
 * down-time schedule's task. Most methods print exceptions and return whatever was built, so
 * callers can get partial results rather than an error.
 */
package com.calvodex.log360.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerHandler {
	
	private static Logger out = Logger.getLogger(ServerHandler.class.getName());
	public static JSONObject getSMSSettings() {
		return new JSONObject();
		
	}
	
	public static void setSMSSettings(HttpServletRequest request) {
		
	}
	/**
	 * The four section getters run before the try, so anything they throw is not caught here; only
	 * failures while assembling the object are printed, leaving a partly filled result.
	 */
	public static JSONObject getSettings() {
		JSONObject mailSettings  =MailHandler.getMailSettings();
		JSONObject smsSettings   =getSMSSettings();
		JSONObject proxySettings =ProxyHandler.getProxySettings();
		JSONObject notificationSettings  = getNotificationSettings();
		JSONObject	settings =new JSONObject();
		try {
			settings.put("MAIL_SETTINGS", mailSettings);
			settings.put("SMS_SETTINGS", smsSettings);
			settings.put("PROXY_SETTINGS", proxySettings);
			settings.put("NOTIFICATION_SETTINGS", notificationSettings);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return settings;
	}
	
	public static JSONObject getNotificationSettings() {
		JSONObject notificationSettings = new JSONObject();
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSProducts","PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL);
			DataObject dTDO = CommonUtil.getPersistence().get("ADSDownTimeSettings",cri);
			Row dTRow = dTDO.getFirstRow("ADSDownTimeSettings");
			
			// Every column is copied through String.valueOf, so booleans become "true"/"false" and
			// nulls become "null"; updateNotificationSettings relies on this when it casts these
			// values to String.
			List<String> dTColumns = dTRow.getColumns();
			for(String column:dTColumns) {
				notificationSettings.put(column, String.valueOf(dTRow.get(column)));
			}
			
			// A task admin status of exactly 3 reads as "true" and any other value as "false",
			// matching the 3 or 4 that updateNotificationSettings writes back.
			notificationSettings.put("ENABLE_LICENSE_EXPIRY", (SchedulerUtil.getTaskInputAdminStatus("LicenseAlarmSchedule") == 3) ? "true" : "false");			
			notificationSettings.put("ENABLE_INSTA_NOTIFICATION", (SchedulerUtil.getTaskInputAdminStatus("InstaNotification") == 3) ? "true" : "false");
			
			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
			JSONObject notifyStatus = new JSONObject();
			
			JSONArray requiredNotifyTypes = new JSONArray();
			
			for(int i = 0; i<allNotifyTypes.length(); i++) {
				JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
				// Only types with a NOTIFICATION_PARENT_NAME key are kept; their ID to IS_ENABLED
				// map is what updateNotificationSettings compares against.
				if(notifyObj.has("NOTIFICATION_PARENT_NAME")) {
					notifyStatus.put(notifyObj.optString("ID"), notifyObj.getBoolean("IS_ENABLED"));
					requiredNotifyTypes.put(notifyObj);
				}
			}
			
			notificationSettings.put("INSTA_NOTIFICATION_TYPES", requiredNotifyTypes);
			notificationSettings.put("INSTA_NOTIFICATION_TYPES_STATUS", notifyStatus);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return notificationSettings;
	}
	
	/**
	 * An absent incoming flag reads as "" through optString, which never equals the stored "true"
	 * or "false", so it counts as a change to disabled; for example, omitting
	 * ENABLE_LICENSE_EXPIRY while it is "true" sets the task status to 4.
	 */
	public static void updateNotificationSettings(JSONObject settings) {
		try {
			JSONObject existingSettings = getNotificationSettings();
			
			String oldDTAlarm = (String) existingSettings.get("IS_ENABLED");
			if(!oldDTAlarm.equalsIgnoreCase(settings.optString("IS_ENABLED"))) {
				updateDownTimeAlarm(settings);
			}
			
			String oldLEAlarm = (String) existingSettings.get("ENABLE_LICENSE_EXPIRY");
			if(!oldLEAlarm.equalsIgnoreCase(settings.optString("ENABLE_LICENSE_EXPIRY"))) {
				SchedulerUtil.setTaskInputAdminStatus("LicenseAlarmSchedule", (settings.optString("ENABLE_LICENSE_EXPIRY").equalsIgnoreCase("true") ? 3 : 4));
			}
			
			String oldINAlarm = (String) existingSettings.get("ENABLE_INSTA_NOTIFICATION");
			if(!oldINAlarm.equalsIgnoreCase(settings.optString("ENABLE_INSTA_NOTIFICATION"))) {
				SchedulerUtil.setTaskInputAdminStatus("InstaNotification", (settings.optString("ENABLE_INSTA_NOTIFICATION").equalsIgnoreCase("true") ? 3 : 4));
			}
			
			JSONObject oldNotifyValues = existingSettings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
			JSONObject updatedNotifyValues = settings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
			
			// Only the IDs in the stored map are checked; an ID missing from the incoming map
			// makes getBoolean throw and ends the update.
			for(Iterator<String> it = oldNotifyValues.keys(); it.hasNext();) {
				String notifyId = it.next();
				boolean oldNotifyValue = oldNotifyValues.getBoolean(notifyId);
				boolean updatedNotifyValue = updatedNotifyValues.getBoolean(notifyId);
				if(oldNotifyValue !=  updatedNotifyValue) {
					// The whole incoming map is passed on the first difference and the loop stops,
					// so several changed types still cause one call.
					InstaNotificationHandler.updateNotificationTypeDetails(updatedNotifyValues);
					break;
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the product's down-time flag, then sets ADMIN_STATUS on the first Task_Input row of
	 * the AutomaticDownTimeSchedule schedule; if no such row exists, only the settings are saved.
	 */
	public static void updateDownTimeAlarm(JSONObject downTimeAlarmSettings) {
		try {
		// Any value other than a case-insensitive "true", including a missing key, disables the
		// alarm.
		boolean enabledownTimeAlarm = downTimeAlarmSettings.optString("IS_ENABLED").equalsIgnoreCase("true");
		JSONObject settings = new JSONObject().put("PRODUCT_NAME", CommonUtil.getProductName());
		settings.put("IS_ENABLED", enabledownTimeAlarm);
		DownTimeAlarm.updateDownTimeSettings(settings);
		int enable=new Integer(3);
		long scheduleId = PersistenceUtil.getIDByNameForSchedule("AutomaticDownTimeSchedule");
		if(!enabledownTimeAlarm) {
			enable=new Integer(4);
		}
		Criteria c=new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject obj = CommonUtil.getPersistence().get("Task_Input", c);
		if(!obj.isEmpty()) {
			Row r=obj.getFirstRow("Task_Input");
			r.set("ADMIN_STATUS", enable);
			obj.updateRow(r);
			CommonUtil.getPersistence().update(obj);
		}
		}catch(Exception e) {
			e.printStackTrace();
			// The wrapped rethrow reaches direct callers, but updateNotificationSettings catches
			// it and only prints it.
			throw new RuntimeException(e);
		}
	}
	

}
