/*
 * Keeps one process-wide notification record in a static JSON map keyed by the string "0" and
 * serves it to the notification framework. The static setNotification builds and enables the
 * record, and removeNotification drops the key. isNotificationAvailable and getNotification read
 * the record's IS_ENABLED flag. Each new instance resets the "0" entry to an empty object, which
 * turns the notification off until setNotification runs again, so the order of construction and
 * enabling matters. Because the map is static, every instance and caller shares it.
 */
package com.calvodex.log360.client.admin.notification.impl;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagedElARemovedNotifier implements NotificationInterface, NotificationConstants {

    /**
     * Key of the entry that the static methods write. It is also parsed to the integer 0 for
     * NOTIFICATION_ID.
     */
    private final static String NOT_CONFIGURED = "0";
    private final static String LOW_SPACE_ALERT = "1";
    /**
     * Shared by all instances. Keys are notification ids as strings and values are the
     * notification JSON objects.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");
    private static String notificationName = "MANAGED_ELA_REMOVED";

    public ManagedElARemovedNotifier() {
        try {
            // Replaces any existing "0" entry with an empty object, so an enabled notification
            // becomes disabled whenever an instance is created.
            notifications.put(NOT_CONFIGURED, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: ManagedElARemovedNotifier " + e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        I18N.getInstance().getBundle();
        Boolean isNotificationAvailable = false;

        try {
            // getJSONObject throws when key "0" is absent, for example after removeNotification;
            // the catch below then leaves the result false.
            JSONObject individualNotification = notifications.getJSONObject(NOT_CONFIGURED);

            // optBoolean gives false when IS_ENABLED is missing, as in the empty object placed by
            // the constructor.
            isNotificationAvailable = individualNotification.optBoolean("IS_ENABLED");
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();

        // Walks every key and keeps only enabled entries. With "0" holding the object from
        // setNotification() the array has one element; after the constructor reset it is empty.
        Iterator iterator = notifications.keys();
        while (iterator.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) iterator.next());
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }

        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject jsonObject) throws Exception {
        // optString turns a numeric id into text, so an id of 0 lands on the same "0" key that the
        // static methods use.
        notifications.put(jsonObject.optString("NOTIFICATION_ID", null), jsonObject);
        return true;
    }

    public static Boolean setNotification() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("ICON", Icon.NORMAL);
            obj.put("MESSAGE", "ads.notification_center.managed_ELA_removed");
            obj.put("ACTION_TEXT", "ads.common.text.click");
            obj.put("ACTION", "redirectIntegration");
            obj.put("NOTIFICATION_NAME", notificationName);
            // Stored as the integer 0 while the map key is the string "0"; callers of
            // getNotification see the integer.
            obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);

            // Overwrites any previous entry, so repeated calls still leave a single record.
            notifications.put(NOT_CONFIGURED, obj);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        return true;
    }

    public static Boolean removeNotification() {
        try {
            // After removal, isNotificationAvailable returns false and getNotification returns an
            // empty array until the entry is put back.
            notifications.remove(NOT_CONFIGURED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
