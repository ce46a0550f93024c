package com.calvodex.ads.fw.common.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks on uploaded file names.
 */
public class FileUtil
{
    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

    private FileUtil()
    {
    }

    /**
     * True when the name of the file uploaded as paramName ends in the expected extension, that
     * extension is allowed and not blocked, the name is at most maxLength characters and matches
     * namePattern.
     */
    public static boolean validateFileExtension(String fileName, String paramName, String extension, long maxLength, String[] allowedExtensions, String[] blockedExtensions, String namePattern)
    {
        if (fileName == null || fileName.length() > maxLength || !fileName.matches(namePattern)) {
            LOGGER.log(Level.INFO, "The name of the file {0} is not valid", paramName);
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        String fileExtension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
        boolean valid = fileExtension.equalsIgnoreCase(extension)
                && (allowedExtensions == null || Arrays.asList(allowedExtensions).contains(fileExtension))
                && (blockedExtensions == null || !Arrays.asList(blockedExtensions).contains(fileExtension));
        if (!valid) {
            LOGGER.log(Level.INFO, "The extension of the file {0} is not allowed", paramName);
        }
        return valid;
    }
}
