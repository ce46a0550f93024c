/*
 * Tests that writing demo.isDemo=true to conf/demo.conf makes /Login.do serve the demo login page.
 * After the file is deleted in finally, the page no longer contains "demo".
 */
package com.calvodex.log360.client.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.testsupport.WebLogin;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LoginActionAPITest {

    /** In demo mode the login page is the demo login. */
    @Test
    void demoModeGivesTheDemoLogin() throws Exception {
        File demo = new File(System.getProperty("server.home"), "conf/demo.conf");
        // Overwrites any existing demo.conf; finally deletes the file rather than restoring
        // earlier contents.
        Files.writeString(demo.toPath(), "demo.isDemo=true\n");
        try {
            String page = new WebLogin().get("/Login.do").body();
            assertTrue(page.contains("Log in to the demo"), page);
        } finally {
            Files.deleteIfExists(demo.toPath());
        }
        // Checked after cleanup, so it confirms the server goes back to the normal login once the
        // file is gone.
        assertTrue(!new WebLogin().get("/Login.do").body().contains("demo"));
    }
}
