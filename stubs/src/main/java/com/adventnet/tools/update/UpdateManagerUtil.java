// Stand-in for the maker's update manager: the install the update manager works on, and the record
// of its last patch (<home>/Patch/patch_history.properties: last.patch, last.state INSTALLED or
// FAILED; a patch the validator refuses is not recorded).
package com.adventnet.tools.update;

import java.io.File;

public class UpdateManagerUtil {

    private static String homeDirectory = System.getProperty("server.home", "..");

    public static String getHomeDirectory() {
        return homeDirectory;
    }

    public static void setHomeDirectory(String home) {
        homeDirectory = home;
    }

    public static File getHistoryFile() {
        return new File(homeDirectory, "Patch" + File.separator + "patch_history.properties");
    }
}
