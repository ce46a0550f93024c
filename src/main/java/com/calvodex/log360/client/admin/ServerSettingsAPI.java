package com.calvodex.log360.client.admin;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.admin.ServerHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Actions of the server settings page (mail, proxy and notification settings); each writes
 * ServerHandler's JSON. An update writes the notification settings as they are afterwards.
 */
public class ServerSettingsAPI {

	//singleton hack
	private static volatile ServerSettingsAPI instance = null;
	private ServerSettingsAPI() {}
	public static ServerSettingsAPI getInstance()
	{
		if (instance == null)
		{
			synchronized (ServerSettingsAPI.class){
				if (instance == null) {
					instance = new ServerSettingsAPI();
				}
			}
		}
		return instance;
	}
	//singleton hack

	public String getSettings(HttpServletRequest request, HttpServletResponse response)
	{
		CommonUtil.setResponseText(response, ServerHandler.getSettings().toString());
		return null;
	}

	/**
	 * notificationSettings: the NOTIFICATION_SETTINGS of getSettings, changed.
	 */
	public String updateNotificationSettings(HttpServletRequest request, HttpServletResponse response)
	{
		ServerHandler.updateNotificationSettings(new JSONObject(request.getParameter("notificationSettings")));
		CommonUtil.setResponseText(response, ServerHandler.getNotificationSettings().toString());
		return null;
	}

	/**
	 * downTimeAlarmSettings: {"IS_ENABLED": "true" or "false"}.
	 */
	public String updateDownTimeAlarm(HttpServletRequest request, HttpServletResponse response)
	{
		ServerHandler.updateDownTimeAlarm(new JSONObject(request.getParameter("downTimeAlarmSettings")));
		CommonUtil.setResponseText(response, ServerHandler.getNotificationSettings().toString());
		return null;
	}
}
