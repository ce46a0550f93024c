package com.calvodex.ads.fw.mail;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The mail server settings, kept in ADSMailSettings: SERVER_NAME and PORT of the SMTP server,
 * FROM_ADDRESS, and TO_ADDRESS, where the product's notifications go.
 */
public class MailHandler {

    private static final Logger LOGGER = Logger.getLogger(MailHandler.class.getName());

    /**
     * The columns of the settings row, or an empty object when there is none or it cannot be read.
     */
    public static JSONObject getMailSettings() {
        JSONObject settings = new JSONObject();
        try {
            DataObject mailSettings = DataAccess.get("ADSMailSettings", (Criteria) null);
            if (!mailSettings.isEmpty()) {
                Row row = mailSettings.getFirstRow("ADSMailSettings");
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    settings.put(column, row.get(column));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the mail settings", e);
        }
        return settings;
    }

    /**
     * Mail can go out once an SMTP server and a recipient are set.
     */
    public static boolean isMailConfigured() {
        JSONObject settings = getMailSettings();
        return !settings.optString("SERVER_NAME").trim().isEmpty() && !settings.optString("TO_ADDRESS").trim().isEmpty();
    }
}
