package com.calvodex.ads.startup.util;

import com.zoho.za.dae.elastic.MemoryConfig.MemoryHandler;

import java.io.File;

/**
 * File checks and copies for startup and node configuration. The work is MemoryHandler's, which
 * holds the same checks.
 */
public class FileUtil {

    /** Whether the file or directory exists and can be read and written. */
    public static boolean isEveryThingOk(File file) {
        return MemoryHandler.isEveryThingOk(file);
    }

    /** Copies a text file; a directory target receives a file of the same name. */
    public static boolean copy(String fromFileName, String toFileName) {
        return MemoryHandler.copy(fromFileName, toFileName);
    }
}
