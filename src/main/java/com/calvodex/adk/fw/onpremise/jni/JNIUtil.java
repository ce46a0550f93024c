package com.calvodex.adk.fw.onpremise.jni;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public class JNIUtil {

    /**
     * This method can be used to check level of logger to set native logger level accordingly.
     *
     * @param inLogger logger whose level is checked
     * @return true if the logger has a level other than OFF or INFO
     */
    public static boolean getNativeLoggerLevel(Logger inLogger) {
        // getLevel returns only a level set directly on this logger, not one inherited from a
        // parent; null means none was set and gives false.
        Level inLevel = inLogger.getLevel();
        if(inLevel == null) {
            return false;
        }
        // Only OFF and INFO give false; FINE, WARNING, SEVERE, ALL and the rest give true.
        return !(inLevel.equals(Level.OFF) || inLevel.equals(Level.INFO));
    }

    /**
     * This method is to load a native library on windows only
     * @param libName
     * @throws Exception
     */
    public static void loadWindowsLibrary(String libName) throws Exception {
        // On other platforms this does nothing and throws nothing, so callers cannot tell a skip
        // from a load.
        if (SystemUtils.IS_OS_WINDOWS) {
            loadLibrary(libName);
        }
    }

    /**
     * This method is to load multiple native libraries with a name prefix on windows only
     * @param basePath
     * @param libNames
     * @throws Exception
     */
    public static void loadWindowsLibraries(String basePath, String[] libNames) throws Exception {
        if (SystemUtils.IS_OS_WINDOWS) {
            loadLibraries(basePath, libNames);
        }
    }

    /**
     * This method is to load multiple native libraries on windows only
     * @param libNames
     * @throws Exception
     */
    public static void loadWindowsLibraries(String[] libNames) throws Exception {
        // An empty prefix loads each name exactly as given.
        loadWindowsLibraries("", libNames);
    }

    /**
     * This method is to load a native library on linux only
     * @param libName
     * @throws Exception
     */
    public static void loadLinuxLibrary(String libName) throws Exception {
        if (SystemUtils.IS_OS_LINUX) {
            loadLibrary(libName);
        }
    }

    /**
     * This method is to load multiple native libraries with a name prefix on linux only
     * @param basePath
     * @param libNames
     * @throws Exception
     */
    public static void loadLinuxLibraries(String basePath, String[] libNames) throws Exception {
        if (SystemUtils.IS_OS_LINUX) {
            loadLibraries(basePath, libNames);
        }
    }

    /**
     * This method is to load multiple native libraries on linux only
     * @param libNames
     * @throws Exception
     */
    public static void loadLinuxLibraries(String[] libNames) throws Exception {
        loadLinuxLibraries("", libNames);
    }

    /**
     * This method is to load a native library
     *
     * @param libName
     */
    public static void loadLibrary(String libName) throws Exception {
        // The name is mapped to the platform file name and searched on java.library.path. A
        // failure raises UnsatisfiedLinkError, which is an Error, not an Exception.
        System.loadLibrary(libName);
    }

    /**
     * This method is to load multiple native libraries, each name prefixed with basePath
     * @param basePath
     * @param libNames
     */
    public static void loadLibraries(String basePath, String[] libNames) throws Exception {
        // Libraries load in array order and loading stops at the first failure, leaving earlier
        // ones loaded. The prefix is joined with no separator, e.g. "x" + "Lib" gives "xLib".
        for (String libName : libNames) {
            System.loadLibrary(basePath + libName);
        }
    }

    /**
     * This method is to load multiple native libraries
     * @param libNames
     * @throws Exception
     */
    public static void loadLibraries(String[] libNames) throws Exception {
        loadLibraries("", libNames);
    }
}
