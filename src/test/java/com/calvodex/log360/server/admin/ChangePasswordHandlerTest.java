/*
 * Drives the password-reset tool end to end. The first test puts the default admin (technician id
 * 1) into a state where it cannot log in: the password is changed, the account disabled, and one
 * failed login recorded under a blocking threshold of 1. It then runs the tool and logs in with
 * admin/admin over the web. runResetTool is shared with ChangePasswordHandlerForcedResetTest and
 * starts the tool as a separate JVM with the test's classpath and server.home.
 */
package com.calvodex.log360.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.testsupport.WebLogin;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChangePasswordHandlerTest {

    /**
     * The admin's password was changed, the account disabled and blocked: the reset tool (run as
     * the README's command) gives it back the password "admin", with which it logs in.
     */
    @Test
    void resetToolLetsTheAdminLogInWithAdminAgain() throws Exception {
        AuthUtil.changePasswordForUser("admin", "System", null, "Forgotten1!", "ADS Authentication");
        TechnicianHandler.updateTechnicianStatus("DISABLED", new Long[] {1L});
        // A BAD_LOGIN_COUNT of 1 means the single failed login recorded next is enough to reach
        // the blocking threshold, so the tool must also undo the block for the login below to
        // succeed.
        AuthConfigHandler.updateBlockUserSettings(new JSONObject().put("IS_ENABLED", true).put("BAD_LOGIN_COUNT", 1));
        ADSAuthenticatorUtil.recordFailedLogin("admin", "ADS Authentication");
        try {
            String output = runResetTool();
            // Passing output as the message prints the tool's whole console output when the
            // expected line is missing.
            assertTrue(output.contains("Password Changed to 'admin'."), output);
            WebLogin.as("admin", "admin");
        } finally {
            // Restores every changed setting whatever the tool did: blocking off with a count of
            // 5, password admin, status ACTIVE and no failed logins.
            AuthConfigHandler.updateBlockUserSettings(new JSONObject().put("IS_ENABLED", false).put("BAD_LOGIN_COUNT", 5));
            AuthUtil.changePasswordForUser("admin", "System", null, "admin", "ADS Authentication");
            TechnicianHandler.updateTechnicianStatus("ACTIVE", new Long[] {1L});
            ADSAuthenticatorUtil.clearFailedLogins("admin", "ADS Authentication");
        }
    }

    /** Runs the reset tool as the README's command does (from bin); it must end with 0. Its output. */
    static String runResetTool() throws Exception {
        File bin = new File(System.getProperty("server.home"), "bin");
        // ProcessBuilder.start throws an IOException when the working directory does not exist, so
        // bin is created first.
        bin.mkdirs();
        // The child runs ChangePasswordHandler's main with the argument restorePassword, using the
        // same Java runtime and classpath as the test. server.home is passed on as a -D option
        // because a new JVM does not inherit the parent's system properties.
        Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + System.getProperty("server.home"),
                "-cp", System.getProperty("java.class.path"), ChangePasswordHandler.class.getName(), "restorePassword")
                .directory(bin).redirectErrorStream(true).start();
        // redirectErrorStream(true) merges stderr into this stream. Reading it to the end before
        // waitFor keeps the child from stalling on a full pipe buffer.
        String output = new String(tool.getInputStream().readAllBytes());
        // A non-zero exit code fails the test and shows the captured output as the message.
        assertEquals(0, tool.waitFor(), output);
        return output;
    }
}
