/*
 * Checks that the patch installer task does not download a patch offered for the running build. It
 * appends a patch.source entry to conf/deltaagent.properties that points at a temporary
 * patches.txt, runs the task once, and restores the saved bytes in a finally block. It then
 * asserts that the agent zip never reached the Patch/agent directory under server.home.
 */
package com.calvodex.log360.server.deltaagent;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ads.fw.util.CommonUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Log360PatchInstallerTaskTest {

    @TempDir
    Path dir;

    /** The product's plug-ins give no consent, so a patch for this very build is not even fetched. */
    @Test
    void offeredPatchIsDeclined() throws Exception {
        Path conf = Paths.get(System.getProperty("server.home"), "conf", "deltaagent.properties");
        byte[] settings = Files.readAllBytes(conf);
        Files.write(dir.resolve("q7agent.zip"), new byte[] {1});
        // A single line gives the patch name, the current build number from CommonUtil and the
        // file to fetch, so the offer matches this very build.
        Files.write(dir.resolve("patches.txt"), ("q7agent," + CommonUtil.getBuildNumber() + ",q7agent.zip\n").getBytes(StandardCharsets.UTF_8));
        Files.write(conf, (new String(settings, StandardCharsets.UTF_8) + "\npatch.source=" + dir.resolve("patches.txt").toUri() + "\n").getBytes(StandardCharsets.UTF_8));
        try {
            new Log360PatchInstallerTask().executeTask(null);
        } finally {
            // Restored before the assertion runs, so a failed check cannot leave the test's patch
            // source in the server configuration.
            Files.write(conf, settings);
        }
        assertFalse(Files.exists(Paths.get(System.getProperty("server.home"), "Patch", "agent", "q7agent.zip")));
    }
}
