package com.calvodex.adk.fw.adapter;

import com.calvodex.adk.fw.onpremise.jni.modules.libsnmputil.SNMPTrapJNIHandler;

import java.util.HashMap;
import java.util.Properties;

/**
 * Native action that sends an SNMP trap. The params are the map SNMPTrapJNIHandler.sendTrap takes
 * (destinationDevice, oidStr, message); an optional "credentials" entry holds the Properties
 * (community) handed to the native side.
 */
public class SNMPTrapActionAdapter implements NativeActionAdapter {

    @Override
    public Object execute(Object params) throws Exception {
        HashMap input = (HashMap) params;
        Properties credentials = (Properties) input.get("credentials");
        return SNMPTrapJNIHandler.sendTrap(input, credentials != null ? credentials : new Properties());
    }
}
