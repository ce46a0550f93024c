package com.calvodex.ads.fw.sms;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The SMS gateway settings, kept in ADSSMSSettings: SELECTED_PROVIDER and the settings of that
 * provider.
 */
public class SMSHandler {

    private static final Logger LOGGER = Logger.getLogger(SMSHandler.class.getName());

    /**
     * The columns of the settings row, or an empty object when there is none or it cannot be read.
     */
    public static JSONObject getSMSSettings() {
        JSONObject settings = new JSONObject();
        try {
            DataObject smsSettings = DataAccess.get("ADSSMSSettings", (Criteria) null);
            if (!smsSettings.isEmpty()) {
                Row row = smsSettings.getFirstRow("ADSSMSSettings");
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    settings.put(column, row.get(column));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the SMS settings", e);
        }
        return settings;
    }

    public static boolean isSMSConfigured() {
        return !getSMSSettings().optString("SELECTED_PROVIDER").trim().isEmpty();
    }
}
