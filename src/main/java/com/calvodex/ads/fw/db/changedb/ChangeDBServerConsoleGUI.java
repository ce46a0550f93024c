/*
 * Console entry point for the database move. It prints the current database and asks for the host,
 * port, database name, user, password and whether to copy the data. It then calls
 * ChangeDBServer.changeDB and, on success, tells the user to restart. A prompt repeats until it
 * gets a value or can use its default, and the end of input stops the tool with an IOException.
 */
package com.calvodex.ads.fw.db.changedb;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The console of the change-DB tool: asks for the PostgreSQL server to move to and moves the
 * product there.
 */
public class ChangeDBServerConsoleGUI {

    /**
     * Shared by ask and by the password prompt without a console, so input buffered during one
     * prompt is not lost to the next.
     */
    private static final BufferedReader IN = new BufferedReader(new InputStreamReader(System.in));

    public static void main(String[] args) throws Exception {
        System.out.println("Current database: " + ChangeDBServer.getActiveDB() + " at " + ChangeDBServer.getCurrentURL());
        String host = ask("Host", "127.0.0.1");
        String port = ask("Port", "5432");
        String database = ask("Database name", null);
        String userName = ask("User name", null);
        String password = askPassword("Password");
        // Any answer starting with y or Y copies the data; pressing Enter takes the default y.
        boolean migrateData = ask("Copy the existing data to the new database (y/n)", "y").toLowerCase().startsWith("y");
        try {
            // A port that is not a number throws NumberFormatException here, which the catch
            // reports like a failed move.
            ChangeDBServer.changeDB(host, Integer.parseInt(port), database, userName, password, migrateData);
            System.out.println("The product now uses " + database + " on " + host + ":" + port + ". Restart the server.");
        } catch (Exception e) {
            System.out.println("The database was not changed: " + e.getMessage());
            // Rethrown after the message so the tool ends with the error.
            throw e;
        }
    }

    /**
     * Blank input takes the default; with no default, the same prompt repeats.
     */
    private static String ask(String label, String defaultValue) throws IOException {
        while (true) {
            System.out.print(label + (defaultValue != null ? " [" + defaultValue + "]" : "") + ": ");
            System.out.flush();
            String value = IN.readLine();
            if (value == null) {
                throw new IOException("No more input");
            }
            value = value.trim();
            if (!value.isEmpty()) {
                return value;
            }
            if (defaultValue != null) {
                return defaultValue;
            }
        }
    }

    private static String askPassword(String label) throws IOException {
        Console console = System.console();
        // With a console, the password is read without echo; without one, for example when input
        // is piped, it is read as a plain line from IN and not trimmed.
        if (console != null) {
            return new String(console.readPassword(label + ": "));
        }
        System.out.print(label + ": ");
        System.out.flush();
        String value = IN.readLine();
        if (value == null) {
            throw new IOException("No more input");
        }
        return value;
    }
}
