/*
 * Runs the change-DB handler in a separate JVM whose server.home is a temporary copy of conf, and
 * feeds it console answers. The answers are host, port, database, user, password and a final y.
 * After each run the test reads the rewritten database_params.conf to check the new URL and the
 * encrypted password. It then opens the new database to compare row counts, moves the data a
 * second time, and finally tries the same target again.
 */
package com.calvodex.log360.server.db.changedb;

import static com.calvodex.testsupport.TestDb.sql;
import static com.calvodex.testsupport.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The change-DB tool as its command runs it, answering its questions on the console. */
class Log360ChangeDBHandlerTest {

    /**
     * JUnit gives each run a fresh directory, so the tool rewrites the copy of conf and not the
     * real one.
     */
    @TempDir
    Path home;

    @Test
    void movesTheDataAndKeepsThePasswordEncrypted() throws Exception {
        // The result is discarded. The call comes before conf is copied so that the key the
        // encrypted settings rely on is already in place when the copy is made.
        new Log360ChangeDBPasswordProvider().getEncryptedPassword("makes the key that the copied settings share");
        FileUtils.copyDirectory(Paths.get(System.getProperty("server.home"), "conf").toFile(), home.resolve("conf").toFile());
        // bin is created because run() starts the tool with it as the working directory.
        Files.createDirectories(home.resolve("bin"));
        Properties current = params();
        // The two targets take the current database's name plus _moved and _moved2.
        String database = value("SELECT current_database()") + "_moved";
        for (String name : new String[] {database, database + "2"}) {
            // WITH (FORCE) ends any connection left from an earlier run so the drop can go
            // through.
            sql("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
            sql("CREATE DATABASE " + name);
        }
        try {
            // These are the username and password answers, then y to confirm the move.
            String login = current.getProperty("username") + "\n" + current.getProperty("password") + "\ny\n";
            assertTrue(run("127.0.0.1\n5432\n" + database + "\n" + login).contains("The product now uses " + database));

            Properties moved = params();
            // The regex swaps only the last path segment, e.g. .../5432/x becomes
            // .../5432/x_moved, and everything else in the URL must stay the same.
            assertEquals(current.getProperty("url").replaceAll("/[^/]*$", "/" + database), moved.getProperty("url"));
            assertNotEquals(current.getProperty("password"), moved.getProperty("password"));
            // The stored password differs from the clear one but must decrypt back to it.
            assertEquals(current.getProperty("password"), new Log360ChangeDBPasswordProvider().getDecryptedPassword(moved.getProperty("password")));
            // This count is taken from the current database through TestDb. The new one must hold
            // the same number of ADSProducts rows and exactly one ADSChangeDBAudit row, e.g. "12
            // 1".
            String count = value("SELECT COUNT(*) FROM ADSProducts");
            try (java.sql.Connection target = java.sql.DriverManager.getConnection(moved.getProperty("url"), current.getProperty("username"), current.getProperty("password"));
                    java.sql.ResultSet rows = target.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM ADSProducts), (SELECT COUNT(*) FROM ADSChangeDBAudit)")) {
                rows.next();
                assertEquals(count + " 1", rows.getString(1) + " " + rows.getString(2));
            }
            // the moved database is read through the encrypted settings when it is moved on
            assertTrue(run("127.0.0.1\n5432\n" + database + "2\n" + login).contains("The product now uses " + database + "2"));
            // a database that already holds tables is refused
            assertTrue(run("127.0.0.1\n5432\n" + database + "2\n" + login).contains("The database was not changed: The database " + database + "2 already holds tables"));
        } finally {
            sql("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            sql("DROP DATABASE IF EXISTS " + database + "2 WITH (FORCE)");
        }
    }

    private Properties params() throws Exception {
        Properties params = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("conf/database_params.conf"))) {
            params.load(in);
        }
        return params;
    }

    /**
     * run writes every answer and then closes stdin, so the tool sees end of input after the last
     * one. Output is read to the end before the two-minute wait, and the test fails if the process
     * has not exited by then.
     */
    private String run(String answers) throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + home, Log360ChangeDBHandler.class.getName()).directory(home.resolve("bin").toFile()).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(answers.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        return out;
    }
}
