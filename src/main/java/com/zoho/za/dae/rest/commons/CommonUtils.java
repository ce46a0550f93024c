/*
 * Rebuilds the in-memory search REST API settings from the node's dae.properties, keeping only the
 * "rest." keys with that prefix stripped: "rest.timeout" is stored as "timeout".
 */
package com.zoho.za.dae.rest.commons;

import com.zoho.za.dae.elastic.Node;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the store's search REST API: the dae.properties keys that start with "rest.".
 */
public class CommonUtils {

    private static final Logger LOGGER = Logger.getLogger(CommonUtils.class.getName());
    private static final Properties REST_API_CONFIGURATIONS = new Properties();

    public static synchronized void fetchRestAPIConfigurations() {
        // Clearing first means a key removed from the properties also disappears on reload.
        REST_API_CONFIGURATIONS.clear();
        Properties dae = Node.getDaeProperties();
        for (String key : dae.stringPropertyNames()) {
            if (key.startsWith("rest.")) {
                REST_API_CONFIGURATIONS.setProperty(key.substring("rest.".length()), dae.getProperty(key));
            }
        }
        LOGGER.log(Level.INFO, "Search REST API settings: {0}", REST_API_CONFIGURATIONS);
    }
}
