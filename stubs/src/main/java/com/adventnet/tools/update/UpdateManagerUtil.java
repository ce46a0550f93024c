// Stand-in for the maker's update manager: the install the update manager works on.
package com.adventnet.tools.update;

public class UpdateManagerUtil {

    private static String homeDirectory = System.getProperty("server.home", "..");

    public static String getHomeDirectory() {
        return homeDirectory;
    }

    public static void setHomeDirectory(String home) {
        homeDirectory = home;
    }
}
