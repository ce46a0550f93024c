package com.calvodex.testsupport;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/** The settings of the stand-in product (stubs/conf/productserver.properties), its files found from the tests' working directory. */
public final class StandInSettings {

    private StandInSettings() {
    }

    /** The settings with the given name=value pairs changed. */
    public static Properties load(String... changes) throws Exception {
        Path root = Paths.get(System.getProperty("server.home"), "..", "..");
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(root.resolve("stubs/conf/productserver.properties").toFile())) {
            settings.load(in);
        }
        for (String file : new String[] { "restapi.json", "reports.json" }) {
            settings.setProperty(file, root.resolve(settings.getProperty(file)).toString());
        }
        for (String change : changes) {
            settings.setProperty(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
        }
        return settings;
    }
}
