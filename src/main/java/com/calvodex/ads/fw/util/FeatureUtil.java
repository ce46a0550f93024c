/*
 * Reads and writes rows of the ADSFeatures table, each found by a product id and a feature name
 * through one shared criteria builder. Lookups go through CommonUtil's persistence and turn any
 * failure into null or false. The setters load the matching row first, then either update it or
 * add a new one, and write the whole data object back, so one call carries the insert or the
 * update.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Features of the products (ADSFeatures): whether a feature is enabled for a product and which
 * DB sync module carries it.
 */
public class FeatureUtil
{
    private static final Logger LOGGER = Logger.getLogger(FeatureUtil.class.getName());
    private static final String TABLE = "ADSFeatures";

    private FeatureUtil()
    {
    }

    /**
     * The two conditions are joined with AND, so a row matches only when both its product id and
     * its feature name equal the given values; every lookup and write in this class uses it.
     */
    private static Criteria getCriteria(Long productId, String featureName)
    {
        return new Criteria(Column.getColumn(TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL));
    }

    /**
     * The feature's row for this product, or null when it has none.
     */
    public static JSONObject getFeatureDetails(String featureName)
    {
        try {
            // getFirstRow gives null when nothing matched, which is the case checked next.
            Row row = CommonUtil.getPersistence().get(TABLE, getCriteria(CommonUtil.getProductId(), featureName)).getFirstRow(TABLE);
            if (row == null) {
                return null;
            }
            JSONObject details = new JSONObject();
            // Keys are upper-cased, so callers find IS_ENABLED whatever case the column names
            // have; columns holding null are left out, so a missing key means a null value.
            for (Object column : row.getColumns()) {
                Object value = row.get(column.toString());
                if (value != null) {
                    details.put(column.toString().toUpperCase(), value);
                }
            }
            return details;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the feature " + featureName, e);
            return null;
        }
    }

    public static boolean isFeatureEnabled(String featureName)
    {
        // Uses the current product's id.
        return isFeatureEnabled(CommonUtil.getProductId(), featureName);
    }

    public static boolean isFeatureEnabled(Long productId, String featureName)
    {
        try {
            Row row = CommonUtil.getPersistence().get(TABLE, getCriteria(productId, featureName)).getFirstRow(TABLE);
            // A null or non-Boolean IS_ENABLED counts as disabled, as does a missing row.
            return row != null && Boolean.TRUE.equals(row.get("IS_ENABLED"));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the feature " + featureName, e);
            return false;
        }
    }

    /**
     * Adds or updates the product's feature. The change is published to the integrated products
     * unless fromSync[0] says it came from them.
     */
    public static void setFeatureDetails(Long productId, String featureName, boolean isEnabled, String dbSyncModuleName, boolean isDBSyncEnabled, boolean... fromSync)
    {
        try {
            // The data object is loaded first so that the same object carries either the new row
            // or the changed one.
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, getCriteria(productId, featureName));
            Row row = dataObject.getFirstRow(TABLE);
            boolean isNew = row == null;
            if (isNew) {
                // The key columns are set only on a new row; an existing row keeps its own.
                row = new Row(TABLE);
                row.set("PRODUCT_ID", productId);
                row.set("FEATURE_NAME", featureName);
            }
            row.set("IS_ENABLED", isEnabled);
            row.set("DB_SYNC_MODULE_NAME", dbSyncModuleName);
            row.set("IS_DB_SYNC_ENABLED", isDBSyncEnabled);
            // Adding or updating must match whether the row existed, because the data object
            // tracks each row's change.
            if (isNew) {
                dataObject.addRow(row);
            } else {
                dataObject.updateRow(row);
            }
            // The flag is true unless the first fromSync value is true: with no extra argument it
            // is true, and with a trailing true it is false; further values are ignored.
            CommonUtil.getPersistence(fromSync.length == 0 || !fromSync[0]).update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to set the feature " + featureName, e);
            // Failures are rethrown unchecked, so callers need not declare them.
            throw new IllegalStateException("Unable to set the feature " + featureName, e);
        }
    }

    /**
     * Enables or disables one of this product's features; a failure to store it is reported as
     * UNABLE_TO_SAVE_SETTINGS.
     */
    public static void setProductFeatureStatus(String featureName, boolean isEnabled) throws BaseStatusCode
    {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, getCriteria(CommonUtil.getProductId(), featureName));
            Row row = dataObject.getFirstRow(TABLE);
            // When this product has no row for the feature, nothing is written and no error is
            // raised.
            if (row != null) {
                row.set("IS_ENABLED", isEnabled);
                dataObject.updateRow(row);
                // Always passes true, unlike setFeatureDetails, which lets a sync turn it off.
                CommonUtil.getPersistence(true).update(dataObject);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Unable to set the status of the feature " + featureName, e);
            throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNABLE_TO_SAVE_SETTINGS);
        }
    }

    /**
     * Removes the features set for other products, leaving this product's own.
     */
    public static void resetProductFeatures() throws DataAccessException
    {
        // The delete goes by criteria alone, removing in one call every row whose product id
        // differs, whatever its feature.
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TABLE, "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL));
    }
}
