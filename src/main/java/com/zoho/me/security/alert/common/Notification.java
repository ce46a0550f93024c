package com.zoho.me.security.alert.common;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches notifications by GET from the address chosen by Constants.getAppUrl.
 */
public class Notification
{
    private static final Logger LOGGER = Logger.getLogger(Notification.class.getName());
    /**
     * Get all active notifications in JSON or Html or All format, pass on the view type
     * @param productName
     * @param notificationType
     * @return notifications returned by the server
     * @throws JSONException
     * @throws IOException
     */
    public JSONObject getAllNotification(String productName,Constants.Notificaitons notificationType) throws JSONException, IOException{
        
        StringBuffer qParams = new StringBuffer();
        qParams.append("Product=").append(URLEncoder.encode(productName, "UTF-8"));
        // A null type asks for all notifications.
        qParams.append("&").append("view=").append(notificationType == null ? Constants.Notificaitons.All_notifications.name() : notificationType.name());
        return new JSONObject(getData(qParams));
    }
    
    /**
     * Get notification based on the FILTERBYNAME and FILTERBYVALUE in JSON or Html or All format, pass on the view type
     * @param productName
     * @param filterByField
     * @param filterByFieldValue
     * @param notificationType
     * @return notifications returned by the server
     * @throws JSONException
     * @throws IOException
     */
    public JSONObject getNotification(String productName,String filterByField,String filterByFieldValue, Constants.Notificaitons notificationType) throws JSONException, IOException{
        
        StringBuffer qParams = new StringBuffer();
        qParams.append("Product=").append(URLEncoder.encode(productName, "UTF-8"));
        // Values are URL-encoded as UTF-8; a null argument makes URLEncoder throw
        // NullPointerException.
        qParams.append("&").append(Constants.FILTERBYNAME).append("=").append(URLEncoder.encode(filterByField, "UTF-8")) ;
        qParams.append("&").append(Constants.FILTERBYVALUE).append("=").append(URLEncoder.encode(filterByFieldValue, "UTF-8"));
        qParams.append("&").append("view=").append(notificationType == null ? Constants.Notificaitons.All_notifications.name() : notificationType.name());
        // The reply must be a JSON object, or a JSONException is thrown.
        return new JSONObject(getData(qParams));
    }
    
    private String getData(StringBuffer queryParams) throws IOException{
        String url =       Constants.getAppUrl() +    "/notification?" + queryParams.toString();
        // Rate limiting in Connector can hold this call for a minute before it returns.
        return new Connector().secureConnect(url,null ,  "GET"  , null).toString();
    }
    
}
