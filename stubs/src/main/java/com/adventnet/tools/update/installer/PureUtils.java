// Stand-in for the maker's update manager: file helpers of the installer.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PureUtils {

    private static final Logger LOGGER = Logger.getLogger(PureUtils.class.getName());

    /** Moves the file or folder, replacing what is there; the new path, or null when it failed. */
    public static String moveFile(String source, String destination) {
        File target = new File(destination);
        try {
            if (target.getParentFile() != null) {
                Files.createDirectories(target.getParentFile().toPath());
            }
            Files.move(new File(source).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.getPath();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to move " + source + " to " + destination, e);
            return null;
        }
    }
}
