/*
 * Tests the product-settings handler in two ways. updateMeTrack is called directly with a proxied
 * request to switch the usage-tracking schedule off and on again. The settings REST endpoint is
 * driven through an admin web session to change the log level and the disk-space alert. The
 * settings helper builds a form body that keeps every other field at its stored value, so each
 * update changes only the two fields under test. Each finally block puts back what was there
 * before.
 */
package com.calvodex.log360.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.testsupport.Tasks;
import com.calvodex.testsupport.WebLogin;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductHandlerTest {

    /**
     * Common prefix of every settings call; the operation name is appended as the mTCall value.
     */
    private static final String API = "/RestAPI/WC/ProductSettingsAPI?mTCall=";

    @Test
    void meTrackSwitchHoldsAndResumesTheUsageSchedule() throws Exception {
        try {
            ProductHandler.updateMeTrack(setting("false"));
            // Tasks.runNow reports whether the scheduler actually ran the task, so false here
            // shows that switching off held the schedule.
            assertFalse(Tasks.runNow("METrack"), "switched off: the scheduler passes the run over");
        } finally {
            ProductHandler.updateMeTrack(setting("true"));
        }
        // Checked after the finally block, so the schedule is switched back on even when the first
        // assertion fails.
        assertTrue(Tasks.runNow("METrack"));
    }

    /** Through the settings page's action, a debug log level and a new disk-space threshold are applied and stored; the settings read them back. */
    @Test
    void productSettingsAreStoredAndApplied() throws Exception {
        WebLogin admin = WebLogin.admin();
        // The settings read before any change supply the untouched fields of every update and the
        // values restored in the finally block.
        JSONObject stored = new JSONObject(admin.get(API + "getSettings").body());
        try {
            JSONObject result = new JSONObject(admin.post(API + "updateSettings", settings(stored, "DEBUG", "7")).body());

            assertEquals("ads.admin.product_settings.successful_updated", result.getString("STATUS"));
            JSONObject read = new JSONObject(admin.get(API + "getSettings").body());
            assertEquals("DEBUG", read.getString("LOG_LEVEL"));
            assertEquals("7", String.valueOf(read.get("DISK_SPACE_ALERT")));
            // Setting DEBUG must also raise ADSLogger to Level.ALL, which shows the level was
            // applied to the running logger and not only stored.
            assertEquals(Level.ALL, Logger.getLogger("ADSLogger").getLevel());

            // A non-numeric disk-space value such as "x" must be refused with the not_updated
            // status.
            JSONObject refused = new JSONObject(admin.post(API + "updateSettings", settings(stored, "DEBUG", "x")).body());
            assertEquals("ads.admin.product_settings.not_updated", refused.getString("STATUS"));
        } finally {
            // Writes back the log level and disk-space value read at the start; the other fields
            // come from stored, as in every update.
            admin.post(API + "updateSettings", settings(stored, stored.getString("LOG_LEVEL"), String.valueOf(stored.get("DISK_SPACE_ALERT"))));
        }
    }

    private static String settings(JSONObject stored, String logLevel, String diskSpaceAlert) {
        // ENABLE_SINGLE_SHUTDOWN falls back to "false" when the stored settings lack it. The
        // single sign-out and single-console flags are read from their own handlers rather than
        // from stored.
        Map<String, String> parameters = Map.of("LOG_LEVEL", logLevel, "DISK_SPACE_ALERT", diskSpaceAlert, "SESSION_EXPIRY_TIME", stored.getString("SESSION_EXPIRY_TIME"),
                "ENABLE_METRACK", stored.getString("ENABLE_METRACK"), "ENABLE_SINGLE_SHUTDOWN", stored.optString("ENABLE_SINGLE_SHUTDOWN", "false"),
                "ENABLE_SINGLE_SIGNOUT", String.valueOf(SSOutHandler.isSSOutEnabled()), "ENABLE_SINGLE_CONSOLE", String.valueOf("true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE"))));
        // Joins the pairs as key=value with &, in Map.of's unspecified order and without
        // URL-encoding, for example LOG_LEVEL=DEBUG&DISK_SPACE_ALERT=7&... .
        return parameters.entrySet().stream().map(parameter -> parameter.getKey() + "=" + parameter.getValue()).collect(Collectors.joining("&"));
    }

    private static HttpServletRequest setting(String enableMeTrack) {
        // A JDK dynamic proxy stands in for the request. getParameter("ENABLE_METRACK") returns
        // the given value, and every other call, including any other parameter, returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") && "ENABLE_METRACK".equals(args[0]) ? enableMeTrack : null);
    }
}
