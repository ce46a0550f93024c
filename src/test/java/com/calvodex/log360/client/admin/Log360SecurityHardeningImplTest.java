package com.calvodex.log360.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningImpl;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.me.security.alert.common.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Log360SecurityHardeningImplTest {

    private static final File SECALT = new File("../conf/secalt.properties");

    private static void reloadConfig() throws Exception {
        Field config = Config.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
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
        String contact = new JSONObject().put("Primary_contact_email", "security@example.org").put("Secondary_contact_emails", "first@example.org,second@example.org")
                .put("Telephone_number", "0123456789").toString();
        Files.writeString(SECALT.toPath(), "update_required=false\ncontact_info=" + CryptoUtil.encrypt(contact, 2) + "\n");
        reloadConfig();
        try {
            JSONObject advisory = settings("SECURITY_ADVISORY_SUBSCRIPTION");
            assertEquals(true, advisory.getBoolean("IS_SUBSCRIBED"));
            assertEquals("security@example.org", advisory.getJSONObject("POPUP_PARAMS").getString("PRIMARY_MAIL"));
            Files.writeString(demo.toPath(), "demo.isDemo=true\n");
            JSONObject masked = settings("SECURITY_ADVISORY_SUBSCRIPTION").getJSONObject("POPUP_PARAMS");
            assertEquals("sec*****", masked.getString("PRIMARY_MAIL"));
            assertEquals("fir*****,sec*****", masked.getString("SECONDARY_MAILS"));
            assertEquals("012*****", masked.getString("TELEPHONE"));
            assertEquals("ads.admin.security_hardening.unknown_setting", settings("PASSWORD_POLICY").getString("eSTATUS"));
        } finally {
            Files.deleteIfExists(demo.toPath());
            Files.deleteIfExists(SECALT.toPath());
            reloadConfig();
        }
    }
}
