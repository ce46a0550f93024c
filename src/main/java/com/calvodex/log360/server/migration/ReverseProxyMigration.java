/*
 * Builds the reverse-proxy section of the migration data. When ReverseProxyHandler reports a
 * proxy, it fetches the context-based and port-based configurations and keeps each one only if an
 * entry in its CONFIG has IS_ENABLED set to true. The result is {"DATA": {...}}, holding
 * CONTEXT_BASED and/or PORT_BASED. If an exception is thrown, it is logged and the object built so
 * far is returned.
 */
package com.calvodex.log360.server.migration;

import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseProxyMigration implements Log360MigrationInterface {

    private static Logger LOGGER = Logger.getLogger(ReverseProxyMigration.class.getName());
    @Override
    public boolean isModuleMigrationRequired() {
        // Migration is always requested; getMigrationData decides what goes into it.
        return true;
    }
    @Override
    public JSONObject getMigrationData() {
        JSONObject reverseProxySettings = new JSONObject();
        JSONObject reverseProxySettingsObj = new JSONObject();
        try {
            // With no proxy configured, DATA is still added, as an empty object.
            if(ReverseProxyHandler.isReverseProxyConfigured()) {
                JSONObject contextBasedData = ReverseProxyHandler.getContextBasedConfig(); 
                JSONObject contextBasedConfigData = contextBasedData.optJSONObject("CONFIG");
                // The whole context-based object is stored, not only its CONFIG part.
                if(isReverseProxyConfigured(contextBasedConfigData,true)){
                       reverseProxySettingsObj.put("CONTEXT_BASED", contextBasedData);
                   }
                JSONObject portBasedData = ReverseProxyHandler.getPortBasedConfig();
                JSONArray portBasedDataArray = portBasedData.optJSONArray("CONFIG");
                if(isReverseProxyConfigured(portBasedDataArray,false)){
                    reverseProxySettingsObj.put("PORT_BASED", portBasedData);
                    }
            }
            // If anything above throws, this line is never reached, and the caller gets an empty
            // object with no DATA key.
            reverseProxySettings.put("DATA",reverseProxySettingsObj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in getting migration data of product notifications settings", e);
        }
        return reverseProxySettings;

    }

    // Context based data is a single config object, port based data is an array of configs
    private Boolean isReverseProxyConfigured(Object reverseProxyData,Boolean isContextBased){
        // Both shapes go through one loop. A context-based config is wrapped in a one-element
        // array, and a port-based array is rebuilt from its JSON text. Example:
        // [{"IS_ENABLED":false},{"IS_ENABLED":true}] stops at index 1 and returns true.
        boolean isConfigured = false;
        JSONArray configData = new JSONArray();
        if(isContextBased){
            configData.put(reverseProxyData);
        }else{
            configData = new JSONArray(reverseProxyData.toString());
        }
        for(int i=0;i<configData.length();i++){
            JSONObject configDataObject = configData.optJSONObject(i);
            // A missing or non-boolean IS_ENABLED counts as not enabled.
            if(configDataObject.optBoolean("IS_ENABLED")){
                isConfigured= true;
                break;
            }
        }
        return isConfigured;

    }

}
