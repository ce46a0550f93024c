package com.calvodex.ads.fw.roboupdate.process;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * The backup step of an update: before a service pack is applied, the folders it changes (conf,
 * bin, lib, webapps) are copied to <server.home>/Backup/Patch_<build>_<time>.
 */
public class BackupProcessor {

    private static final Logger LOGGER = Logger.getLogger(BackupProcessor.class.getName());
    private static final String[] FOLDERS = {"conf", "bin", "lib", "webapps"};

    /**
     * Returns STATUS (SUCCESS or FAILED), BACKUP_LOCATION, and ERROR_MESSAGE on a failure.
     */
    public Properties preInstall(String version, String buildNo, String ppmLocation) {
        Properties result = new Properties();
        File home = new File(System.getProperty("server.home", ".."));
        File backup = new File(new File(home, "Backup"), "Patch_" + buildNo + "_" + System.currentTimeMillis());
        result.setProperty("BACKUP_LOCATION", backup.getAbsolutePath());
        LOGGER.log(Level.INFO, "Backing up before applying {0} (version {1}, build {2}) to {3}",
                new Object[]{ppmLocation, version, buildNo, backup});
        try {
            for (String folder : FOLDERS) {
                File source = new File(home, folder);
                if (source.isDirectory()) {
                    FileUtils.copyDirectory(source, new File(backup, folder));
                }
            }
            result.setProperty("STATUS", "SUCCESS");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Backup before the update failed", e);
            result.setProperty("STATUS", "FAILED");
            result.setProperty("ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        return result;
    }
}
