// Stand-in for the maker's persistence layer: persistence for the patch installer.
package com.adventnet.persistence;

import java.nio.file.Paths;
import java.util.Properties;

public class UpdateManagerUtil {

    /** Starts persistence for an install; a "server.home" property names the installation to patch. */
    public static void initializeForInstall(Properties properties) {
        String home = properties.getProperty("server.home");
        PersistenceInitializer.initializeDB(home == null ? null : Paths.get(home, "conf").toString());
    }

    public static void initializeMicKey() {
        PersistenceInitializer.initializeDB(null);
    }
}
