/*
 * Sends SNMP traps through a native library. Class initialization loads two libraries, then
 * initializes the native side with a data directory and a debug flag, but only if loading
 * succeeded. isLibLoaded records that outcome and gates sendTrap, which checks three string
 * entries of the input map before handing them and the credentials to the native sender.
 */
package com.calvodex.adk.fw.onpremise.jni.modules.libsnmputil;

import com.calvodex.adk.fw.onpremise.jni.JNIUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SNMPTrapJNIHandler {

    private static final Logger LOGGER = Logger.getLogger(SNMPTrapJNIHandler.class.getName());
    /**
     * Set to true only after both libraries load; it stays false if either load throws, and
     * sendTrap then returns false without touching native code.
     */
    private static boolean isLibLoaded = false;
    
    private static void loadLibrary() {
        // loadLibraries works through this array in order, so if the first library fails the
        // second is never attempted.
        String[] LibraryNames = new String[] { "SNMPTrapSender", "SNMPTrapSenderJNI" };
        try {
            LOGGER.log(Level.INFO, "SNMPTrapJNIHandler loadLibrary : SNMPTrapSenderJNI");
            JNIUtil.loadLibraries(LibraryNames);
            isLibLoaded = true;
            LOGGER.log(Level.INFO, "Calling Initialize classIDs from java in Static Block..");
        } catch (Exception | UnsatisfiedLinkError ex) {
            LOGGER.severe("Unable to load SNMPTrapSender library");
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private native static void InitSnmp(String dataPath, boolean isDebugMode);

    private native static void CleanupSnmp();

    private native static boolean SendSnmpTrap(String destinationDevice, String oidStr, String message, Properties credentials);

    static {
        loadLibrary();
        // native methods are only available once the libraries are loaded
        if (isLibLoaded) {
            try {
                // The directory is "data" under the server.home system property, canonicalized and
                // given a trailing separator; for example, /opt/srv becomes "/opt/srv/data/".
                InitSnmp(new File(System.getProperty("server.home") + File.separator + "data").getCanonicalPath() + File.separator, JNIUtil.getNativeLoggerLevel(LOGGER));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to Initialize Snmp JNI Wrapper library", e);
                // Throwing from the static initializer makes class initialization fail with
                // ExceptionInInitializerError, so the class cannot be used.
                throw new RuntimeException(e);
            }
        }
    }

    public static boolean sendTrap(HashMap input, Properties credentials) {
        boolean isSuccess = false;
        if (isLibLoaded) {
            // The map is raw, so each value is cast to String and a value of another type raises
            // ClassCastException.
            String destinationDevice = (String) input.get("destinationDevice");
            String oidStr = (String) input.get("oidStr");
            String message = (String) input.get("message");
            // All three values must be non-empty; if any is missing, false is returned without
            // calling the native method.
            if (StringUtil.isNullOrEmpty(oidStr) || StringUtil.isNullOrEmpty(message) || StringUtil.isNullOrEmpty(destinationDevice)) {
                LOGGER.log(Level.INFO, "Unable to send SNMP notification alert, parameters are empty");
                return isSuccess;
            }
            isSuccess = SendSnmpTrap(destinationDevice, oidStr, message, credentials);
        } else {
            LOGGER.log(Level.INFO, "Unable to send SNMP notification alert, Snmp library files not loaded");
        }
        return isSuccess;
    }
}
