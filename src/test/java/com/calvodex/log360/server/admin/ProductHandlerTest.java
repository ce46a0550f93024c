package com.calvodex.log360.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.testsupport.Tasks;
import com.calvodex.testsupport.TestServer;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductHandlerTest {

    @Test
    void meTrackSwitchHoldsAndResumesTheUsageSchedule() throws Exception {
        try {
            ProductHandler.updateMeTrack(setting("false"));
            assertFalse(Tasks.runNow("METrack"), "switched off: the scheduler passes the run over");
        } finally {
            ProductHandler.updateMeTrack(setting("true"));
        }
        assertTrue(Tasks.runNow("METrack"));
    }

    /** A debug log level and a new disk-space threshold are applied and stored; the settings read them back. */
    @Test
    void productSettingsAreStoredAndApplied() throws Exception {
        TestServer.baseUrl();
        JSONObject stored = ProductHandler.getSettings(null);
        try {
            JSONObject result = ProductHandler.updateSettings(settings(stored, "DEBUG", "7"));

            assertEquals("ads.admin.product_settings.successful_updated", result.getString("STATUS"));
            JSONObject read = ProductHandler.getSettings(null);
            assertEquals("DEBUG", read.getString("LOG_LEVEL"));
            assertEquals("7", String.valueOf(read.get("DISK_SPACE_ALERT")));
            assertEquals(Level.ALL, Logger.getLogger("ADSLogger").getLevel());
        } finally {
            ProductHandler.updateSettings(settings(stored, stored.getString("LOG_LEVEL"), String.valueOf(stored.get("DISK_SPACE_ALERT"))));
        }
    }

    private static HttpServletRequest settings(JSONObject stored, String logLevel, String diskSpaceAlert) {
        Map<String, String> parameters = Map.of("LOG_LEVEL", logLevel, "DISK_SPACE_ALERT", diskSpaceAlert, "SESSION_EXPIRY_TIME", stored.getString("SESSION_EXPIRY_TIME"),
                "ENABLE_METRACK", stored.getString("ENABLE_METRACK"), "ENABLE_SINGLE_SHUTDOWN", stored.optString("ENABLE_SINGLE_SHUTDOWN", "false"),
                "ENABLE_SINGLE_SIGNOUT", String.valueOf(SSOutHandler.isSSOutEnabled()), "ENABLE_SINGLE_CONSOLE", String.valueOf("true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE"))));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
    }

    private static HttpServletRequest setting(String enableMeTrack) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") && "ENABLE_METRACK".equals(args[0]) ? enableMeTrack : null);
    }
}
