/*
 * Tests the logon settings API through the admin's web session. Updates post logonDetails as
 * URL-encoded JSON with unquoted keys, and reads return JSON in which the captcha values are
 * nested as JSON text. One test saves captcha, blocking and forgot-password settings, reads them
 * back and proves blocking from a fresh session. The other sends invalid values, and its read-back
 * expects what the first test's finally block restores: captcha off, bad-login count 5 and lockout
 * duration 30.
 */
package com.calvodex.log360.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.testsupport.WebLogin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LogonSettingsAPITest {

    private static final String API = "/RestAPI/WC/LogonSettingsAPI?mTCall=";

    private static JSONObject update(WebLogin admin, String logonDetails) throws Exception {
        return new JSONObject(admin.post(API + "updateLogonSettings", "logonDetails=" + URLEncoder.encode(logonDetails, StandardCharsets.UTF_8)).body());
    }

    /**
     * The admin turns on captcha, user blocking and forgot-password and reads them back; blocking
     * then refuses even the right password after the bad logins, until it is turned off again.
     */
    @Test
    void settingsAreSavedReadBackAndBlockingTakesEffect() throws Exception {
        WebLogin admin = WebLogin.admin();
        try {
            JSONObject saved = update(admin, "{CAPTCHA_SETTINGS:{SHOW_LOGIN_CAPTCHA:true,FAILED_LOGIN_ATTEMPTS:2},"
                    + "BLOCKUSER_SETTINGS:{IS_ENABLED:true,BAD_LOGIN_COUNT:2,LOCKOUT_DURATION:5},OTHER_SETTINGS:{ENABLE_FORGOT_PWD:true}}");
            assertEquals("ads.admin.logonsettings.success", saved.getString("sSTATUS"));
            JSONObject settings = new JSONObject(admin.get(API + "getLogonSettings").body());
            // Each captcha value arrives as JSON text holding PARAM_VALUE, so it is parsed a
            // second time.
            assertEquals("true", new JSONObject(settings.getJSONObject("CAPTCHA_SETTINGS").getString("SHOW_LOGIN_CAPTCHA")).getString("PARAM_VALUE"));
            assertEquals("2", new JSONObject(settings.getJSONObject("CAPTCHA_SETTINGS").getString("FAILED_LOGIN_ATTEMPTS")).getString("PARAM_VALUE"));
            // similar compares the blocking settings by content, whatever the key order.
            assertTrue(new JSONObject("{IS_ENABLED:true,BAD_LOGIN_COUNT:2,LOCKOUT_DURATION:5}").similar(settings.getJSONObject("BLOCKUSER_SETTINGS")));
            assertEquals(true, settings.getJSONObject("OTHER_SETTINGS").getBoolean("ENABLE_FORGOT_PWD"));

            // A new WebLogin without the admin's session plays a browser that logs in from
            // scratch.
            WebLogin browser = new WebLogin();
            // Two wrong passwords reach the BAD_LOGIN_COUNT of 2.
            browser.post("/j_security_check", "j_username=admin&j_password=wrong");
            browser.post("/j_security_check", "j_username=admin&j_password=wrong");
            // The third attempt, with the right password, is refused as blocked.
            JSONObject blocked = new JSONObject(browser.post("/j_security_check", "j_username=admin&j_password=admin").body());
            assertEquals("ads.login.common.error.user_blocked", blocked.getString("eSTATUS"));
        } finally {
            // These values switch blocking off again and are what the invalid-values test expects
            // to read back.
            update(admin, "{CAPTCHA_SETTINGS:{SHOW_LOGIN_CAPTCHA:false,FAILED_LOGIN_ATTEMPTS:3},"
                    + "BLOCKUSER_SETTINGS:{IS_ENABLED:false,BAD_LOGIN_COUNT:5,LOCKOUT_DURATION:30},OTHER_SETTINGS:{ENABLE_FORGOT_PWD:false}}");
            // Clears admin's failed logins in ADS Authentication, so the lockout does not reach
            // later logins.
            ADSAuthenticatorUtil.clearFailedLogins("admin", "ADS Authentication");
        }
    }

    /** Invalid values in every part give an error, in some parts a warning; nothing is changed by them. */
    @Test
    void invalidValuesGiveAnErrorOrAWarning() throws Exception {
        WebLogin admin = WebLogin.admin();
        // FAILED_LOGIN_ATTEMPTS 0, a negative BAD_LOGIN_COUNT and an unknown key together give the
        // error status in eSTATUS.
        assertEquals("ads.admin.logonsettings.error", update(admin, "{CAPTCHA_SETTINGS:{SHOW_LOGIN_CAPTCHA:true,FAILED_LOGIN_ATTEMPTS:0},"
                + "BLOCKUSER_SETTINGS:{BAD_LOGIN_COUNT:-1},OTHER_SETTINGS:{NO_SUCH_SETTING:1}}").getString("eSTATUS"));
        // Empty parts and a non-numeric LOCKOUT_DURATION give a warning in wSTATUS instead of an
        // error.
        assertEquals("ads.admin.logonsettings.warning", update(admin, "{CAPTCHA_SETTINGS:{},"
                + "BLOCKUSER_SETTINGS:{LOCKOUT_DURATION:\"x\"},OTHER_SETTINGS:{}}").getString("wSTATUS"));
        // The read-back shows the earlier stored values, so neither invalid update changed
        // anything.
        JSONObject settings = new JSONObject(admin.get(API + "getLogonSettings").body());
        assertEquals("false", new JSONObject(settings.getJSONObject("CAPTCHA_SETTINGS").getString("SHOW_LOGIN_CAPTCHA")).getString("PARAM_VALUE"));
        assertEquals(5, settings.getJSONObject("BLOCKUSER_SETTINGS").getInt("BAD_LOGIN_COUNT"));
        assertEquals(30, settings.getJSONObject("BLOCKUSER_SETTINGS").getInt("LOCKOUT_DURATION"));
    }
}
