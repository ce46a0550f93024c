/*
 * Notification-center provider that warns about unallocated devices, one entry per product whose
 * UD_COUNT is above zero. isNotificationAvailable builds the entries from AutoAllocationUtil, each
 * dismissable with an allocate action and the PRODUCT_ID, and swaps them into a static map under
 * the class lock. getNotification returns the current entries, and setNotification stores one by
 * its NOTIFICATION_ID. Keys follow the product's index in the source array, so they can skip
 * numbers: products at index 0 and 2 give keys "0" and "2" and names ending in _0 and _2.
 */
package com.calvodex.log360.server.notifications;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.log360.server.devicemanagement.autoallocation.AutoAllocationUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnallocatedDevicesNotifier implements NotificationInterface, NotificationConstants {

    private static final String UNALLOCATED_DEVICE_NOTIFIER = "UNALLOCATED_DEVICE_NOTIFIER";
    /**
     * Shared by all users and instances, and replaced wholesale on each availability check.
     */
    private static JSONObject notifications = new JSONObject();
    private static final Logger LOGGER = Logger.getLogger(UnallocatedDevicesNotifier.class.getName());

    public Boolean isNotificationAvailable(Long userId) {
        boolean isNotificationAvailable = false;
        JSONObject current = new JSONObject();
        try {
            JSONArray productDetails = AutoAllocationUtil.getAllUnallocatedDeviceCount();
            for (int i = 0; i < productDetails.length(); i++) {
                // getLong throws when UD_COUNT is missing. That ends the loop, but entries built
                // before it are kept and still swapped in below.
                Long numberOfUnallocatedDevice = productDetails.getJSONObject(i).getLong("UD_COUNT");
                if (numberOfUnallocatedDevice > 0) {
                    isNotificationAvailable = true;
                    JSONObject notificationDetails = new JSONObject();
                    notificationDetails.put("ICON", Icon.WARNING);
                    // Placeholder {0} is the device count and {1} the product name, which is null
                    // when PRODUCT_NAME is absent.
                    String notificationMsg = MessageFormat.format(I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId))).getString("log360.notification_center.unallocated_devices"), numberOfUnallocatedDevice, productDetails.getJSONObject(i).optString("PRODUCT_NAME", null));
                    notificationDetails.put("MESSAGE", notificationMsg);
                    notificationDetails.put("NOTIFICATION_NAME", UNALLOCATED_DEVICE_NOTIFIER + "_" + i);
                    notificationDetails.put("IS_ENABLED", true);
                    notificationDetails.put("IS_DISMISSABLE", true);
                    // ACTION_TEXT holds a resource key, not translated text; ACTION names the
                    // handler to run.
                    notificationDetails.put("ACTION_TEXT", "log360.notification_center.allocate_now");
                    notificationDetails.put("ACTION", "redirectToDeviceManagement");
                    notificationDetails.put("PRODUCT_ID", productDetails.getJSONObject(i).getLong("PRODUCT_ID"));
                    current.put(String.valueOf(i), notificationDetails);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while setting Unallocated Devices Notification", e);
        }
        // Swapping in the locally built map keeps readers from seeing a partly filled one.
        synchronized (UnallocatedDevicesNotifier.class) {
            notifications = current;
        }
        return isNotificationAvailable;
    }

    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        synchronized (UnallocatedDevicesNotifier.class) {
            // All stored entries are returned to every caller, whatever the userId.
            Iterator<String> it = notifications.keys();
            while (it.hasNext()) {
                JSONObject obj = notifications.getJSONObject(it.next());
                arr.put(obj);
            }
        }
        return arr;
    }

    public Boolean setNotification(JSONObject obj) throws Exception {
        synchronized (UnallocatedDevicesNotifier.class) {
            // Entries stored here last only until the next isNotificationAvailable call replaces
            // the map.
            notifications.put(obj.optString("NOTIFICATION_ID", null), obj);
        }
        return true;
    }

    public JSONObject notificationAction(JSONObject params) throws Exception {
        // Always throws; this notifier handles no actions.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
