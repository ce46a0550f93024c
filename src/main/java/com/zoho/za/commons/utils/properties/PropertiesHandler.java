package com.zoho.za.commons.utils.properties;

import com.zoho.za.commons.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and updates the properties files of the data engine (dae.properties and the like).
 */
public class PropertiesHandler {

    private static final Logger LOGGER = Logger.getLogger(PropertiesHandler.class.getName());

    /** The properties of the file; empty when it cannot be read. */
    public static Properties getProperties(String filePath) {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
            properties.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to read " + filePath, e);
        }
        return properties;
    }

    /** Sets one property in the file, under the file's lock, as FileUtils updates it. */
    public static void updateProperties(Path filePath, String key, String value) throws IOException {
        try {
            FileUtils.updatePropFile(filePath, Collections.singletonMap(key, value), null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to update " + filePath, e);
        }
    }
}
