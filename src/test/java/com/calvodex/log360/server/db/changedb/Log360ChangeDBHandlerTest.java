package com.calvodex.log360.server.db.changedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.log360.server.admin.ChangePasswordHandler;
import com.calvodex.testsupport.Programs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Log360ChangeDBHandlerTest {

    @TempDir
    Path home;

    /** The tool moves the data to another database; the next start connects with the password it stored encrypted. */
    @Test
    void movesToAnotherDatabaseWhoseEncryptedPasswordTheNextStartReads() throws Exception {
        FileUtils.copyDirectory(new File(System.getProperty("server.home"), "conf"), home.resolve("conf").toFile());
        Properties current = load(home.resolve("conf/database_params.conf"));
        String target = current.getProperty("url").replaceAll(".*/", "") + "_moved";
        try (Connection connection = PersistenceInitializer.openConnection(); Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + target);
            statement.execute("CREATE DATABASE " + target);
            try {
                String answers = String.join("\n", "127.0.0.1", "5432", target, current.getProperty("username"), current.getProperty("password"), "y", "");
                Programs.Result moved = Programs.run(home.toFile(), answers, Log360ChangeDBHandler.class.getName());
                assertEquals(0, moved.exitCode(), moved.output());

                Properties params = load(home.resolve("conf/database_params.conf"));
                assertEquals("jdbc:postgresql://127.0.0.1:5432/" + target, params.getProperty("url"));
                assertNotEquals(current.getProperty("password"), params.getProperty("password"));
                Programs.Result restarted = Programs.run(home.toFile(), "", ChangePasswordHandler.class.getName(), "restorePassword");
                assertEquals(0, restarted.exitCode(), restarted.output());
            } finally {
                statement.execute("DROP DATABASE IF EXISTS " + target + " WITH (FORCE)");
            }
        }
    }

    private static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
