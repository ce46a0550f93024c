/*
 * Refuses startup when a Command Processor Autorun registry value exists, checking only when the
 * built-in database is PostgreSQL. executeProgram calls checkAutorunRegistryExist and ends the JVM
 * when it returns true. The check runs reg query once per root key, machine level first and then
 * user level, and scans each output for the value name. On a match it logs, shows a modal error
 * dialog and returns. Any exception also returns true, so a failed check blocks startup as well.
 */
package com.calvodex.log360.server.process;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.startup.process.InvokeClass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class StartupRestrictionHandler implements InvokeClass {

    private static final Logger LOGGER = Logger.getLogger(StartupRestrictionHandler.class.getName());

    @Override
    public void executeProgram(Properties properties, String[] strings) {
        if(checkAutorunRegistryExist()) {
            // The JVM ends with status 0 even though startup is refused, and only after the modal
            // dialog from the check has been dismissed.
            System.exit(0);
        }
    }

    /**
     * Checks for an Autorun entry under the machine or user level Command Processor registry key
     * @return true if an entry was found or the check failed
     */
    public boolean checkAutorunRegistryExist() {
        Process process = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            // For any other database nothing is queried and the result is false. A null DBName
            // makes equals throw, and the catch turns that into true.
            if(DBUtil.isBuiltInDB() && PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) {
                List<String> rootKeys = new ArrayList<>();
                rootKeys.add("HKEY_LOCAL_MACHINE");
                rootKeys.add("HKEY_CURRENT_USER");

                for(String rootkey : rootKeys) {
                    String registryPath = "\"" + rootkey + "\\SOFTWARE\\Microsoft\\Command Processor\"";
                    String registryKey = "Autorun";

                    List<String> commandList = new ArrayList<>();
                    commandList.add("reg");
                    commandList.add("query");
                    commandList.add(registryPath);
                    commandList.add("/v");
                    commandList.add(registryKey);

                    // Before the second root key is queried, the first query's process is
                    // destroyed and its reader closed, so at most one child process and stream are
                    // open at a time.
                    if (process != null) {
                        process.destroy();
                        reader.close();
                    }
                    process = new ProcessBuilder().command(commandList).start();

                    inputStream = process.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // A line of the process's standard output counts as a found entry if, in
                        // lower case, it contains the value name.
                        if(line.toLowerCase(Locale.ROOT).contains(registryKey.toLowerCase(Locale.ROOT))) {
                            // The surrounding quotes of the path become backslashes, so the
                            // user-level message names
                            // "\HKEY_CURRENT_USER\SOFTWARE\Microsoft\Command Processor\Autorun".
                            String message = "Unable to start the instance. Please contact the support team.\nUnsupported registry entry found in the path : \"" + registryPath.replace("\"", "\\") + registryKey+"\"";
                            LOGGER.log(Level.SEVERE, message);
                            JOptionPane.showMessageDialog(null, message, "Error Information", JOptionPane.ERROR_MESSAGE);
                            return Boolean.TRUE;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a database lookup error or a reg command that cannot
            // start, returns true and so blocks startup.
            LOGGER.log(Level.SEVERE, "Unable to get Command Processor registry details :: " + e);
            return Boolean.TRUE;
        } finally {
            // Runs on every return path, including the early true from inside the loop, releasing
            // the last process and its streams.
            if (process != null) {
                process.destroy();
            }
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
                if(reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Error occurred while closing streams");
            }
        }
        return Boolean.FALSE;
    }
}
