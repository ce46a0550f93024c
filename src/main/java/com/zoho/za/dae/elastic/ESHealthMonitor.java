/*
 * Checks that every configured Elasticsearch data path can still be written to and synced, timing
 * each write. At class load it reads the data paths from elasticsearch.yml in the config directory
 * and deletes any error file left from before. Each run writes a fixed random payload to a temp
 * file in each path, fsyncs it and deletes it, warning when this takes over two seconds. On an I/O
 * failure it records the error code and the failing path in err.txt and calls
 * ESWrapperManager.shutdown. ESWrapperManager schedules the runs once a minute.
 */
package com.zoho.za.dae.elastic;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.UUIDs;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.env.Environment;
import org.joda.time.DateTime;

public class ESHealthMonitor implements Runnable {

    public static final Logger LOGGER = Loggers.getLogger(ESHealthMonitor.class);

    /**
     * Resolved relative to the working directory, e.g. a user.dir of /opt/es/bin gives
     * /opt/es/bin/../config.
     */
    public static final Path ES_CONFIG = Paths.get(System.getProperty("user.dir") + File.separator + ".."
            + File.separator + "config");;

    /**
     * A relative path, so the error file lands in the process's working directory.
     */
    public static final Path ERR_FILE = Paths.get("err.txt");

    /**
     * Generated once per class load, so every check writes the same bytes.
     */
    private static final byte[] RANDOM_DATA = UUIDs.randomBase64UUID().getBytes(StandardCharsets.UTF_8);

    private static final String TEMP_FILE = "es.temp";

    /**
     * Filled only by the static block; if reading the config throws an IOException the list stays
     * empty and run checks no paths.
     */
    private static final List<Path> DATA_PATHS = new ArrayList<>();


    private static final TimeValue SLOW_DISK_THRESHOLD = new TimeValue(2, TimeUnit.SECONDS);

    static {
        try {
            Files.deleteIfExists(ERR_FILE);
            final Settings settings = Settings.builder().loadFromPath(ES_CONFIG.resolve("elasticsearch.yml")).build();
            for (String path : Environment.PATH_DATA_SETTING.get(settings)) {
                LOGGER.info("adding path [{}] to data path list", path);
                DATA_PATHS.add(Paths.get(path));
            };

        } catch (IOException e) {
            LOGGER.error("init failed [{}]", e.getMessage(),e);
        }
    }

    @Override
    public void run() {
        fsHealthCheck();
    }




    // Writes and fsyncs a temp file in each data path; a failure shuts ES down, a slow write is logged.
    private void fsHealthCheck() {
        for (Path path : DATA_PATHS) {
            try {
                final Path tempPath = path.resolve(TEMP_FILE);
                // Removes a temp file left behind by an earlier check that failed before its own
                // delete.
                Files.deleteIfExists(tempPath);
                long writeStartTime = System.currentTimeMillis();
                try (OutputStream os = Files.newOutputStream(tempPath)) {
                    os.write(RANDOM_DATA);
                    // Forces the bytes to the device so the timing reflects the disk rather than
                    // the OS cache; false marks the path as a file, not a directory.
                    IOUtils.fsync(tempPath, false);
                }
                // The time covers open, write, fsync and close; e.g. 2500 ms exceeds the 2000 ms
                // threshold and logs a warning, but the path still counts as healthy.
                long totalTime = System.currentTimeMillis() - writeStartTime;
                if (totalTime > SLOW_DISK_THRESHOLD.millis()) {
                    LOGGER.warn("FS data path [{}] is not healthy, disk is responding in [{}ms], threshold [{}ms]", path, totalTime, SLOW_DISK_THRESHOLD.millis());
                }
                // Throws if the file is already gone, which is then handled as an inaccessible
                // path.
                Files.delete(tempPath);
            } catch (IOException e) {
                LOGGER.error("[{}] is not accessible, shutting down...", path, e);
                final Properties error = new Properties();
                error.setProperty("code", ESErrorCodes.getErrorMessage(ESErrorCodes.ErrorCode.DATA_PATH_NON_ACCESSIBLE));
                error.setProperty("comment", path.toString());
                // exitWithError ends in a JVM halt, so the paths after a failing one are not
                // checked.
                exitWithError(error);
            }
        }
    }


    /**
     * Writes the properties to ERR_FILE with the current time as the header comment, then shuts
     * down with status 0. If the file cannot be written, an ElasticsearchException is thrown and
     * shutdown is not reached; since this runs inside a scheduled task, that exception also stops
     * the task's later runs.
     */
    private void exitWithError(Properties prop){
        try {
            try (OutputStream fileOutputStream = Files.newOutputStream(ERR_FILE)) {
                prop.store(fileOutputStream, (DateTime.now().toString()));
            }
        } catch (IOException e1) {
            throw new ElasticsearchException(e1);
        }
        ESWrapperManager.shutdown(0);
    }

}
