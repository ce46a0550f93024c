/*
 * Runs the METrack scheduled task once, then reads the form upload it writes to metrack/forms.json
 * under server.home and checks its time, lead product and login details form.
 */
package com.calvodex.log360.server.metrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.testsupport.Tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class METrackSchedulerTest {

    /** The METrack schedule's run uploads the usage forms with this install's details, its lead product among them. */
    @Test
    void scheduledRunUploadsTheUsageForms() throws Exception {
        // Taken before the run, so a time field at or after this value shows that the file was
        // written by this run.
        long asked = System.currentTimeMillis();
        assertTrue(Tasks.runNow("METrack"));

        JSONObject upload = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("server.home"), "metrack/forms.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(upload.getLong("time") >= asked);
        // The first installation entry in the update section names the lead product, and the add
        // section must hold a LoginDetails form.
        assertEquals("CalvoDex Log360", upload.getJSONObject("update").getJSONArray("installation").getJSONObject(0).getString("LEADPRODUCT"));
        assertTrue(upload.getJSONObject("add").has("LoginDetails"), upload.getJSONObject("add").keySet().toString());
    }
}
