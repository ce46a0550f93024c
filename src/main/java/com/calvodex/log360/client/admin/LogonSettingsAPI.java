/*
 * Serves logon settings to a client as JSON and applies updates to them, combining captcha,
 * user-blocking and personal settings held by separate handlers. Both methods write their answer
 * straight into the servlet response and return null. Both turn any exception into an eSTATUS
 * message key instead of throwing. A single instance is created lazily through getInstance.
 */
package com.calvodex.log360.client.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LogonSettingsAPI {

	//singleton hack
	private static volatile LogonSettingsAPI instance = null; 
	private LogonSettingsAPI() {}
	/**
	 * Double-checked locking; the volatile field makes a fully built instance visible to other
	 * threads.
	 */
	public static LogonSettingsAPI getInstance() 
	{ 
		if (instance == null) 
		{ 
			synchronized (LogonSettingsAPI.class){
				if (instance == null) { 
					instance = new LogonSettingsAPI(); 
				}		 
			}	
		} 
		return instance; 
	}
	//singleton hack
	
	public static Logger logger=Logger.getLogger("ADSLogger");

	public String getLogonSettings(HttpServletRequest request,HttpServletResponse response) 
	{
		try
		{
			JSONObject otherSettings = new JSONObject();

			/*
			 * The forgot password setting is read only when the current user is authenticated.
			 */

			Credential credential = AuthUtil.getUserCredential();
			String col = "ENABLE_FORGOT_PWD";
			Long userId = null;
			// Without a logged-in credential OTHER_SETTINGS stays empty and no user's personal
			// settings are read.
			if(credential != null) {
				userId = credential.getUserId();
				otherSettings.put(col, PersonalizeUtil.getPersonalizeSettings(userId).get(col));
			}

			JSONObject logonSettings = new JSONObject();
			logonSettings.put("CAPTCHA_SETTINGS", CaptchaHandler.getLogonCaptchaSettings());
			logonSettings.put("BLOCKUSER_SETTINGS", AuthConfigHandler.getBlockUserSettings());
			logonSettings.put("OTHER_SETTINGS", otherSettings);
			CommonUtil.setResponseText(response, logonSettings.toString());
		}
		catch(Exception e)
		{
			CommonUtil.setResponseText(response, "{\"eSTATUS\":\"ads.admin.logonsettings.get.error\"}");
			logger.log(Level.INFO,"Exception while getting logon settings",e);
		}
		return null;
	}

	public String updateLogonSettings(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			// A missing logonDetails parameter becomes an empty object, which skips every update
			// and answers with an empty JSON object.
			String logonDetails = request.getParameter("logonDetails") != null ? request.getParameter("logonDetails") : new JSONObject().toString();
			JSONObject logonSettings = new JSONObject(logonDetails);
			JSONObject status = new JSONObject();

			if(logonSettings.length()!= 0)
			{
				// All three sections are required, since getJSONObject throws when one is absent.
				// If a later update throws, earlier ones stay applied and the catch writes an
				// error status.
				JSONObject captchaResponse=CaptchaHandler.updateLogonCaptchaSettings(logonSettings.getJSONObject("CAPTCHA_SETTINGS"));
				JSONObject blockUserResponse = AuthConfigHandler.updateBlockUserSettings(logonSettings.getJSONObject("BLOCKUSER_SETTINGS"));
				JSONObject logonSettingResponse = PersonalizeHandler.updateLogonSettings(request,logonSettings.getJSONObject("OTHER_SETTINGS"));
				// The three answers are combined by their sSTATUS keys: all three present means
				// success and none means error. Any mix, such as captcha and block-user succeeding
				// while the personal settings fail, gives a warning.
				if(captchaResponse.has("sSTATUS") && blockUserResponse.has("sSTATUS") && logonSettingResponse.has("sSTATUS"))
				{
					status.put("sSTATUS", "ads.admin.logonsettings.success");
				}
				else if(!captchaResponse.has("sSTATUS") && !blockUserResponse.has("sSTATUS") && !logonSettingResponse.has("sSTATUS"))
				{
					status.put("eSTATUS", "ads.admin.logonsettings.error");
				}
				else
				{
					status.put("wSTATUS", "ads.admin.logonsettings.warning");					
				}
			}
			CommonUtil.setResponseText(response, status.toString());
		}
		catch(Exception e)
		{
			CommonUtil.setResponseText(response, "{\"eSTATUS\":\"ads.admin.logonsettings.error\"}");
			logger.log(Level.INFO,"Exception while updating logon deatils",e);
		}
		return null;
	}

}
