/*
 * Reads a user's personalize settings from the first ADSPersonalizeSettings row with that USER_ID,
 * as a JSONObject keyed by upper-cased column name, falling back to the default admin's row and
 * then to an empty object. Read failures are logged at WARNING and end in a fallback rather than
 * an exception.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Personalize settings, one ADSPersonalizeSettings row per user. The default settings are the
 * default admin's; a user without a row of his own gets them.
 */
public class PersonalizeUtil
{
    private static final Logger LOGGER = Logger.getLogger(PersonalizeUtil.class.getName());
    private static final String TABLE = "ADSPersonalizeSettings";

    private PersonalizeUtil()
    {
    }

    public static JSONObject getPersonalizeSettings(Long userId)
    {
        // getUserSettings answers null both when the user has no row and when the read fails, so
        // either case yields the default settings.
        JSONObject settings = getUserSettings(userId);
        return settings != null ? settings : getDefaultSettings();
    }

    public static JSONObject getDefaultSettings()
    {
        try {
            // Same lookup with the default admin's id; an exception from TechnicianUtil lands in
            // the catch, and no row gives an empty object.
            JSONObject settings = getUserSettings(TechnicianUtil.getDefaultAdminuserId());
            return settings != null ? settings : new JSONObject();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to get the default personalize settings", e);
            return new JSONObject();
        }
    }

    private static JSONObject getUserSettings(Long userId)
    {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "USER_ID"), userId, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow(TABLE);
            JSONObject settings = new JSONObject();
            for (Object column : row.getColumns()) {
                Object value = row.get(column.toString());
                // Null columns are left out, so a caller finds such a key missing rather than
                // holding null.
                if (value != null) {
                    // Keys are upper-cased, so a column named user_id is read back as USER_ID.
                    settings.put(column.toString().toUpperCase(), value);
                }
            }
            return settings;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to get the personalize settings of the user " + userId, e);
            return null;
        }
    }
}
