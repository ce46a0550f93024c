/*
 * Exports the web server connection settings read from server.xml under DATA_KEY. When SSL is off,
 * it also adds an HTTPS port derived from the HTTP port.
 */
package com.calvodex.log360.server.migration;

import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PortMigrationHandler implements Log360MigrationInterface {

    private static final Logger LOGGER = Logger.getLogger(PortMigrationHandler.class.getName());

    @Override
    public boolean isModuleMigrationRequired() {
        return true;
    }

    @Override
    public JSONObject getMigrationData() {
        JSONObject portDetails = new JSONObject();
        try {
            JSONObject portDetailsObj = new JSONObject();
            portDetailsObj = new XMLHandler("server.xml").getConnectionSettings();

            // getBoolean and getString throw if SSL or HTTP is missing or of the wrong type, and
            // parseInt throws on non-numeric text. Any of these leaves the returned object empty.
            boolean ssl = portDetailsObj.getBoolean("SSL");

            // When SSL is already on, the settings are exported as read, with no derived HTTPS
            // value put.
            if (!ssl) {
                int http = Integer.parseInt(portDetailsObj.getString("HTTP"));
                String https = String.valueOf(getSSLPortForWebServerPort(http));

                portDetailsObj.put("HTTPS", https);
            }

            portDetails.put(MigrationConstants.DATA_KEY, portDetailsObj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting the Port Configuration Data", e);
        }
        return portDetails;
    }

    /**
     * Adds a fixed offset of 363; for example, HTTP port 8080 gives 8443, which is stored as the
     * text "8443".
     */
    private int getSSLPortForWebServerPort(int port) {
        int diffVal = 363;
        return port + diffVal;
    }
}
