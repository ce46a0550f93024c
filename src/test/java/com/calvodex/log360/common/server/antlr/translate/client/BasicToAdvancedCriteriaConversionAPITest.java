/*
 * Feeds basic query strings to the converter and reads the entries of the first criteria group
 * nested in the result's "crit" array. It checks each entry's key, value and numeric condition and
 * logic codes, compared as plain numbers exactly as the converter writes them.
 */
package com.calvodex.log360.common.server.antlr.translate.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BasicToAdvancedCriteriaConversionAPITest {

    @Test
    void criteriaBecomeAdvancedCriteriaEntries() throws Exception {
        // Only the first two entries are read; the trailing OR term that repeats the host
        // condition is not checked.
        JSONArray crit = BasicToAdvancedCriteriaConversionAPI.convert("host = web01 AND severity > 3 OR host = web01")
                .getJSONArray("crit").getJSONObject(0).getJSONArray("crit");
        JSONObject host = crit.getJSONObject(0);
        JSONObject severity = crit.getJSONObject(1);
        assertEquals("host", host.getString("key"));
        assertEquals("web01", host.getString("value"));
        assertEquals(1, host.getInt("condi"));
        // The first entry carries no logic code, while the second one, for severity, carries 111.
        assertFalse(host.has("logic"));
        assertEquals("severity", severity.getString("key"));
        assertEquals(12, severity.getInt("condi"));
        assertEquals(111, severity.getInt("logic"));
    }

    @Test
    void bareWordSearchesTheMessage() throws Exception {
        JSONObject message = BasicToAdvancedCriteriaConversionAPI.convert("failed")
                .getJSONArray("crit").getJSONObject(0).getJSONArray("crit").getJSONObject(0);
        // A word with no field name becomes a criterion on the MESSAGE key.
        assertEquals("MESSAGE", message.getString("key"));
        assertEquals(4, message.getInt("condi"));
    }
}
