/*
 * Checks that disk-threshold notices are mailed only once mail settings exist. A local SMTP server
 * on a free port stores each received mail as a file in a temporary folder. With no
 * ADSMailSettings row, a direct notice must leave the folder empty. The test then inserts a
 * settings row pointing at that server and raises the flood-stage setting far above any disk. It
 * runs the monitor's private static updateNodeStatus by reflection and expects exactly one mail
 * with the expected subject, recipient and body. The finally block restores the saved flood-stage
 * value, removes the settings row and stops the server.
 */
package com.zoho.za.dae.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.standin.smtp.MailServer;
import com.calvodex.testsupport.TestDb;
import com.calvodex.testsupport.TestServer;
import com.zoho.za.dae.elastic.ESDiskWatermarkMonitor;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;

class ElasticUtilsMailTest {

    private static final String FLOOD_STAGE = "cluster.routing.allocation.disk.watermark.floodstage";

    /** The disk watermark monitor's notice of a node under the flood stage goes to the admin through the configured mail server; without mail settings nothing is sent. */
    @Test
    void diskThresholdNoticeIsMailedOnlyWhenMailIsConfigured() throws Exception {
        TestServer.baseUrl();
        // The current value is saved so the finally block can put it back after it is raised
        // below.
        String floodStage = ESClusterUtil.getSettingValue(FLOOD_STAGE);
        Path folder = Files.createTempDirectory("q7-mails");
        // Port 0 lets the server take any free port; getPortAllocated later writes that port into
        // the mail settings.
        SMTPServer server = MailServer.start(0, folder);
        try {
            ElasticUtils.sendESDiskThresholdNotification("es.disk_threshold_limit_crossed.subject", "es.disk_threshold_limit_crossed.body", "[q7-node]");
            // No file in the folder means no mail reached the server while no mail settings
            // existed.
            assertEquals(0, folder.toFile().list().length);

            // The fixed UNIQUE_ID 9711 is the key the finally block deletes by.
            TestDb.sql("INSERT INTO ADSMailSettings (UNIQUE_ID, SERVER_NAME, PORT, FROM_ADDRESS, TO_ADDRESS) VALUES (9711, '127.0.0.1', ?, 'log360@q7.test', 'admin@q7.test')",
                    server.getPortAllocated());
            // The monitor's first check with the node under the flood stage mails at once, however long the machine is up.
            ESClusterUtil.updateSettingInDB(FLOOD_STAGE, "1000000gb");
            // updateNodeStatus is not public, so it is looked up and opened by reflection.
            // invoke(null) works because it is static.
            Method scheduledCheck = ESDiskWatermarkMonitor.class.getDeclaredMethod("updateNodeStatus");
            scheduledCheck.setAccessible(true);
            scheduledCheck.invoke(null);

            File[] mails = folder.toFile().listFiles();
            // Exactly one file means the single check produced a single mail.
            assertEquals(1, mails.length);
            String mail = Files.readString(mails[0].toPath(), StandardCharsets.UTF_8);
            assertTrue(mail.contains("Subject: Search engine disk almost full") && mail.contains("To: admin@q7.test"), mail);
            assertTrue(mail.contains("The disks of the search engine nodes [") && mail.contains("] have crossed the disk usage limit."), mail);
        } finally {
            // This runs even when an assertion fails, so the raised flood stage and the extra
            // settings row never outlast the test.
            ESClusterUtil.updateSettingInDB(FLOOD_STAGE, floodStage);
            TestDb.sql("DELETE FROM ADSMailSettings WHERE UNIQUE_ID = 9711");
            server.stop();
        }
    }
}
