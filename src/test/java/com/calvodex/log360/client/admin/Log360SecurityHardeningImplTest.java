/*
 * Tests the security-advisory setting of the security-hardening implementation. Contacts are
 * injected into the alert Config singleton by reflection, and demo-server masking is switched on
 * by writing conf/demo.conf under server.home. The finally block deletes that file and resets
 * Config, so later code loads it afresh.
 */
package com.calvodex.log360.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningImpl;
import com.zoho.me.security.alert.common.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Log360SecurityHardeningImplTest {

    /** The contact the contact form stored (a fresh Config with it loaded, or none for null). */
    private static void setStoredContact(JSONObject contact) throws Exception {
        // Clearing the static config field makes getInstance build a new Config, and the contact
        // field is then written into that instance.
        Field config = Config.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        Field loaded = Config.class.getDeclaredField("contact");
        loaded.setAccessible(true);
        loaded.set(Config.getInstance(), contact);
        // For null, the newly built instance is dropped as well, so the next getInstance starts
        // from a Config that loads itself.
        if (contact == null) {
            config.set(null, null);
        }
    }

    private static JSONObject settings(String name) {
        return SecurityHardeningImpl.getInstance().getSettings(new JSONObject().put("SETTING_NAME", name));
    }

    /**
     * The security-advisory setting shows the stored contacts; the demo server masks them, each
     * address of a list on its own. Other settings are the framework's.
     */
    @Test
    void advisoryContactsAreShownAndMaskedOnTheDemoServer() throws Exception {
        File demo = new File(System.getProperty("server.home"), "conf/demo.conf");
        setStoredContact(new JSONObject().put("Primary_contact_email", "security@example.org").put("Secondary_contact_emails", "first@example.org,second@example.org")
                .put("Telephone_number", "0123456789"));
        try {
            JSONObject advisory = settings("SECURITY_ADVISORY_SUBSCRIPTION");
            assertEquals(true, advisory.getBoolean("IS_SUBSCRIBED"));
            assertEquals("security@example.org", advisory.getJSONObject("POPUP_PARAMS").getString("PRIMARY_MAIL"));
            // Writing demo.isDemo=true turns on masking for the next read of the setting.
            Files.writeString(demo.toPath(), "demo.isDemo=true\n");
            JSONObject masked = settings("SECURITY_ADVISORY_SUBSCRIPTION").getJSONObject("POPUP_PARAMS");
            assertEquals("sec*****", masked.getString("PRIMARY_MAIL"));
            assertEquals("fir*****,sec*****", masked.getString("SECONDARY_MAILS"));
            assertEquals("012*****", masked.getString("TELEPHONE"));
            // A setting this implementation does not handle answers with the unknown-setting
            // status.
            assertEquals("ads.admin.security_hardening.unknown_setting", settings("PASSWORD_POLICY").getString("eSTATUS"));
        } finally {
            Files.deleteIfExists(demo.toPath());
            setStoredContact(null);
        }
    }
}
