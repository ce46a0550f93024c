package com.zoho.me.security.alert.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Constants
{
   private static final String TESTURL = "http://192.168.115.156:8083";
    
    private static final String LIVEURL = "https://securitycontact.example" ;
    
    public static final String PRODUCTKEY = "Name" ;
    
    public static final String FILTERBYNAME = "Filter_by_field" ;
    
    public static final String FILTERBYVALUE = "Filter_by_value" ;
    
    /**
     * The url of ../conf/securitycontact.properties where it is set. Otherwise reads
     * development.mode on every call: only "true", in any case, selects the test address. Needs the
     * properties file to have been loaded.
     */
    public static String getAppUrl(){
        Properties site = new Properties();
        try (InputStream in = new FileInputStream("../conf/securitycontact.properties")) {
            site.load(in);
        } catch (IOException e) {
            // No such setting: the addresses below.
        }
        if (site.getProperty("url") != null) {
            return site.getProperty("url").trim();
        }
    	String env = Config.getInstance().getConfig().getProperty("development.mode", "false");
        return env.equalsIgnoreCase("true") ? TESTURL : LIVEURL ;
    }
    
    public enum Notificaitons{
    	Html_notification, Json_notification, All_notifications;
    }
}
