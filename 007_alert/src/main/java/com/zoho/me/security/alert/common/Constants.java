package com.zoho.me.security.alert.common;

public class Constants
{
   private static final String TESTURL = "http://192.168.115.156:8083";
    
    private static final String LIVEURL = "https://securitycontact.example" ;
    
    public static final String PRODUCTKEY = "Name" ;
    
    public static final String FILTERBYNAME = "Filter_by_field" ;
    
    public static final String FILTERBYVALUE = "Filter_by_value" ;
    
    /**
     * Reads development.mode on every call. Only "true", in any case, selects the test address.
     * Needs the properties file to have been loaded.
     */
    public static String getAppUrl(){
    	String env = Config.getInstance().getConfig().getProperty("development.mode", "false");
        return env.equalsIgnoreCase("true") ? TESTURL : LIVEURL ;
    }
    
    public enum Notificaitons{
    	Html_notification, Json_notification, All_notifications;
    }
}
