/*
 * Reports whether a product's latest audited update failed and, if it did, that update's details.
 * Both public methods call getLastUpdate, which looks the product up by name in ADSProducts, reads
 * all its ADSRUMAudit rows and keeps the one with the highest UPDATED_TIME; each call queries the
 * database anew. A missing product, no audit rows or a read error all come back as null, so the
 * answer is false or an empty object.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The outcome of the product's updates, as audited in ADSRUMAudit (PRODUCT_ID, VERSION, BUILD_NO,
 * UPDATED_TIME, STATUS, STATUS_MESSAGE).
 */
public class RoboUpdateUtil {

    private static final Logger LOGGER = Logger.getLogger(RoboUpdateUtil.class.getName());

    /**
     * Whether the product's last audited update has the status FAILED.
     */
    public static boolean isPreviousUpgradeFailed(String productName) {
        Row lastUpdate = getLastUpdate(productName);
        // STATUS is compared as text ignoring case, so failed or Failed count too; a null STATUS
        // becomes the string null and never matches.
        return lastUpdate != null && "FAILED".equalsIgnoreCase(String.valueOf(lastUpdate.get("STATUS")));
    }

    /**
     * {VERSION, BUILD_NO, UPDATED_TIME, STATUS_MESSAGE} of the failed last update, or an empty
     * object when the last update did not fail.
     */
    public static JSONObject getFailedUpdateDetails(String productName) {
        JSONObject details = new JSONObject();
        Row lastUpdate = getLastUpdate(productName);
        if (lastUpdate != null && "FAILED".equalsIgnoreCase(String.valueOf(lastUpdate.get("STATUS")))) {
            details.put("VERSION", lastUpdate.get("VERSION"));
            details.put("BUILD_NO", lastUpdate.get("BUILD_NO"));
            details.put("UPDATED_TIME", lastUpdate.get("UPDATED_TIME"));
            details.put("STATUS_MESSAGE", lastUpdate.get("STATUS_MESSAGE"));
        }
        return details;
    }

    private static Row getLastUpdate(String productName) {
        try {
            DataObject product = DataAccess.get("ADSProducts", new Criteria(
                    Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL));
            if (product.isEmpty()) {
                return null;
            }
            Iterator<Row> updates = DataAccess.get("ADSRUMAudit", new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"),
                    product.getFirstRow("ADSProducts").get("PRODUCT_ID"), QueryConstants.EQUAL)).getRows("ADSRUMAudit");
            Row lastUpdate = null;
            while (updates.hasNext()) {
                Row update = updates.next();
                // Strict greater-than keeps the first row read among equal times: with times 5, 9,
                // 9, the first 9 wins.
                if (lastUpdate == null || (Long) update.get("UPDATED_TIME") > (Long) lastUpdate.get("UPDATED_TIME")) {
                    lastUpdate = update;
                }
            }
            return lastUpdate;
        } catch (Exception e) {
            // Errors are logged and turned into null, so callers never see the exception.
            LOGGER.log(Level.SEVERE, "Unable to read the update audit of " + productName, e);
            return null;
        }
    }
}
