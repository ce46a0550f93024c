/*
 * Notification-center provider for Elasticsearch nodes that ESDiskWatermarkMonitor reports as
 * flooded. isNotificationAvailable rebuilds a static map on each call, holding either one
 * critical, non-dismissable entry under key "0" that lists the nodes, or nothing, and swaps it in
 * under the class lock. getNotification returns the current entries, and setNotification adds or
 * replaces one by its NOTIFICATION_ID. The map is static, so all users see the last computed
 * entry, localized for whichever user triggered the check.
 */
package com.calvodex.log360.server.notifications;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.zoho.za.dae.elastic.ESDiskWatermarkMonitor;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeDiskStatusNotifier implements NotificationInterface, NotificationConstants {

    private static final String NOTIFIER_NAME = "ES_NODE_DISK_STATUS_NOTIFIER";
    /**
     * Shared by all instances and users. It is read and replaced only under the class lock.
     */
    private static JSONObject notifications = new JSONObject();
    private static final Logger LOGGER = Logger.getLogger(ESNodeDiskStatusNotifier.class.getName());

    @Override
    public Boolean isNotificationAvailable(Long userId) {
        boolean isNotificationAvailable = false;
        JSONObject current = new JSONObject();
        try {
            List<String> floodedNodes = ESDiskWatermarkMonitor.getProductFloodedNodes();
            // Any non-empty list raises the notification; for example, one flooded node gives
            // true.
            isNotificationAvailable = floodedNodes.size() > 0;
            ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
            if (isNotificationAvailable) {
                JSONObject obj = new JSONObject();
                obj.put("ICON", Icon.CRITICAL);
                // The whole list is passed as one argument, so its toString text fills placeholder
                // {0}.
                obj.put("MESSAGE", MessageFormat.format(rb.getString("ads.notification_center.nodediskstatus"), floodedNodes));
                obj.put("NOTIFICATION_NAME", NOTIFIER_NAME);
                obj.put("NOTIFICATION_ID", 0);
                obj.put("IS_ENABLED", true);
                obj.put("IS_DISMISSABLE", false);
                current.put("0", obj);
            }
        } catch(Exception e){
            // If the bundle lookup fails after the flag was set, true is returned while the stored
            // map stays empty.
            LOGGER.log(Level.INFO, "Exception while setting ES Node Disk Status Notification", e);
        }
        // The map is built locally and then swapped in, so readers never see it half-filled.
        synchronized (ESNodeDiskStatusNotifier.class) {
            notifications = current;
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        synchronized (ESNodeDiskStatusNotifier.class) {
            // Every caller gets the same entries; userId does not filter them.
            Iterator<String> it = notifications.keys();
            while(it.hasNext()){
                JSONObject obj = notifications.getJSONObject(it.next());
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        synchronized (ESNodeDiskStatusNotifier.class) {
            // The entry is keyed by NOTIFICATION_ID. The next isNotificationAvailable call
            // replaces the whole map, which drops entries added here.
            notifications.put(obj.optString("NOTIFICATION_ID", null), obj);
        }
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
