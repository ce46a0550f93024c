/*
 * Always requires migration and exports the proxy settings from ProxyHandler under DATA_KEY. If
 * reading them throws, the error is logged and an empty object is returned.
 */
package com.calvodex.log360.server.migration;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProxyServerMigration implements Log360MigrationInterface {
    
    private static final Logger LOGGER = Logger.getLogger(ProxyServerMigration.class.getName());

    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject proxySettings = new JSONObject();
        try{
            proxySettings.put(MigrationConstants.DATA_KEY, ProxyHandler.getProxySettings());
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while getting the ADSDBSyncData Configuration Data", e);
        }
        return proxySettings;
    }
}
