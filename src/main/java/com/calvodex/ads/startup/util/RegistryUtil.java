package com.calvodex.ads.startup.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads values of the Windows registry with "reg query". Where the command or the value is
 * missing, the answer is null.
 */
public class RegistryUtil {

    private static final Logger LOGGER = Logger.getLogger("StartLog");
    private static final String[] PRODUCT_ROOTS = { "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\", "HKEY_LOCAL_MACHINE\\SOFTWARE\\" };

    /** The value under the product's own key (by display name) and the given sub key. */
    public static String getValue(String productKey, String subKey, String valueName) {
        String[] locations = new String[PRODUCT_ROOTS.length];
        for (int i = 0; i < PRODUCT_ROOTS.length; i++) {
            locations[i] = PRODUCT_ROOTS[i] + productKey + "\\" + subKey;
        }
        return getValue(locations, valueName);
    }

    /** The value from the first of the keys that holds it. */
    public static String getValue(String[] keys, String valueName) {
        for (String key : keys) {
            try {
                Process process = new ProcessBuilder("reg", "query", key, "/v", valueName).redirectErrorStream(true).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A value line reads: <name>    REG_SZ    <data>
                        String[] parts = line.trim().split("\\s{2,}|\\t", 3);
                        if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_")) {
                            return parts[2];
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Unable to query the registry key {0}: {1}", new Object[] { key, e.getMessage() });
            }
        }
        return null;
    }
}
