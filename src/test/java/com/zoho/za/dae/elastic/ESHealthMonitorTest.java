/*
 * Runs one round of the node's data-path check in a separate JVM whose working directory is the
 * bin folder of a fake node home, then reads the files it left. The config lists one existing data
 * path and one that does not exist. A child process is used so the check reaches config through
 * its own working directory, and so its effect on the running process stays out of the test JVM.
 */
package com.zoho.za.dae.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ESHealthMonitorTest {

    /** One round of the node's data-path check, as ESWrapperManager schedules it every minute. */
    public static class OneCheck {
        public static void main(String[] args) {
            // The child JVM's entry point: one run() call is one round of the check.
            new ESHealthMonitor().run();
        }
    }

    /** A data path that is gone stops the node and leaves err.txt naming it; a healthy one is left clean. */
    @Test
    void aDataPathThatIsGoneStopsTheNodeWithItsErrorCode(@TempDir Path es) throws Exception {
        Path bin = Files.createDirectories(es.resolve("bin"));
        Path healthy = Files.createDirectories(es.resolve("data1"));
        Path gone = es.resolve("gone");
        Files.createDirectories(es.resolve("config"));
        // A YAML list with one existing directory and one that is never created.
        Files.writeString(es.resolve("config/elasticsearch.yml"), "path.data:\n  - " + healthy + "\n  - " + gone + "\n");

        // The child reuses the test's class path. stderr is merged into stdout so all output can
        // serve as the failure message.
        Process node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                OneCheck.class.getName()).directory(bin.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot stall the child.
        String output = new String(node.getInputStream().readAllBytes());

        assertEquals(0, node.waitFor(), output);
        Properties error = new Properties();
        try (InputStream in = Files.newInputStream(bin.resolve("err.txt"))) {
            error.load(in);
        }
        // err.txt in bin is a properties file with the error code and the missing path as its
        // comment. No es.temp may remain in the healthy path.
        assertEquals("ads.notification_center.elasticsearch_data_path_not_accessible", error.getProperty("code"));
        assertEquals(gone.toString(), error.getProperty("comment"));
        assertFalse(Files.exists(healthy.resolve("es.temp")));
    }
}
