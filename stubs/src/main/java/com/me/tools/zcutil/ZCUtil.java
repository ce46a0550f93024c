// Stand-in for the maker's usage-statistics library: the settings of this install,
// <server.home>/conf/metrack.properties: data_handler (the ZCDataHandler class), creator_id (the
// install's id, made on first use) and enabled.
package com.me.tools.zcutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.UUID;

public class ZCUtil {

    static volatile File confDir = new File(System.getProperty("server.home", ".."), "conf");

    /** The id this install's records are sent under. */
    public String getCreatorId() {
        synchronized (ZCUtil.class) {
            Properties settings = load();
            String id = settings.getProperty("creator_id");
            if (id == null) {
                id = UUID.randomUUID().toString();
                settings.setProperty("creator_id", id);
                store(settings);
            }
            return id;
        }
    }

    static synchronized Properties load() {
        Properties settings = new Properties();
        File file = new File(confDir, "metrack.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return settings;
    }

    static synchronized void store(Properties settings) {
        try (OutputStream out = new FileOutputStream(new File(confDir, "metrack.properties"))) {
            settings.store(out, "Usage statistics settings");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
