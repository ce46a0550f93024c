/*
 * Loads a properties file into a new Properties, giving an empty one when the path is not a
 * regular file or reading fails, and writes a Properties to a path, replacing the file.
 */
package com.calvodex.ads.fw.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes properties files.
 */
public class PropertiesFileUtil
{
    private static final Logger LOGGER = Logger.getLogger(PropertiesFileUtil.class.getName());

    private PropertiesFileUtil()
    {
    }

    /**
     * The properties of the file; empty when the file is missing or unreadable.
     */
    public static Properties getPropertiesFromFile(String fileName)
    {
        Properties properties = new Properties();
        File file = new File(fileName);
        // isFile is false for a missing path and for a directory, so both skip loading and give
        // empty properties.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to read " + fileName, e);
            }
        }
        return properties;
    }

    public static void updatePropertiesFile(Properties properties, String fileName) throws IOException
    {
        try (OutputStream out = new FileOutputStream(fileName)) {
            // store still writes its timestamp comment line; an IOException reaches the caller
            // once the stream is closed.
            properties.store(out, null);
        }
    }
}
