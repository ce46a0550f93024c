/*
 * Picks the login view name: demoLogin when CommonUtil reports demo mode, otherwise loginPage.
 */
package com.calvodex.log360.client.common;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginActionAPI {
	
	private Logger logger = Logger.getLogger("ADSLogger"); /* NO I18N */ 
		
	/**
	 * Volatile with the double-checked lock in getInstance, so racing threads still end up with
	 * one shared instance.
	 */
	private static volatile LoginActionAPI instance = null;
	
	private LoginActionAPI() {
		
	}
	
	public static LoginActionAPI getInstance() {
		  if (instance == null) {
			  synchronized (LoginActionAPI.class) {
				  if (instance == null) {
					  instance = new LoginActionAPI();
				  }
			  }
		  }
		  return instance;
	}
	
	public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String strOutput = "loginPage";
		if(CommonUtil.isDemo()) {
			strOutput = "demoLogin";
		}
		return strOutput;
	}
}
