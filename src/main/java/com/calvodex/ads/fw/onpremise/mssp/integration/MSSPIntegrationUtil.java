/*
 * Helpers for MSSP clients kept as ADSProducts rows. They check whether a product has the
 * MSSP_SUPPORT feature enabled, refuse a SEQUENCE_ID already held by another product, and rename
 * or remove a client's product row. They also choose the message key for a saved settings change.
 * Each method that changes ADSProducts then calls CommonUtil.storeProductDetails so the stored
 * product details follow the change.
 */
package com.calvodex.ads.fw.onpremise.mssp.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The ADSProducts rows of MSSP clients, and which products are MSSPs.
 */
public class MSSPIntegrationUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private MSSPIntegrationUtil() {
	}

	/**
	 * The product is an MSSP: its MSSP_SUPPORT feature is enabled (ADSFeatures).
	 */
	public static boolean isMSSP(Long productId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSFeatures", "PRODUCT_ID"), productId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "MSSP_SUPPORT", QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("ADSFeatures", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			return !DataAccess.get("ADSFeatures", criteria).isEmpty();
		} catch (DataAccessException e) {
			// A database error is reported as not being an MSSP.
			logger.log(Level.WARNING, "Unable to read the features of product " + productId, e);
			return false;
		}
	}

	/**
	 * A client installation is integrated once: no other product may carry its SEQUENCE_ID.
	 */
	public static boolean hasValidSequenceNo(JSONObject settings) throws DataAccessException {
		String sequenceId = settings.optString("SEQUENCE_ID", "");
		// Without a SEQUENCE_ID there is nothing to compare, so the settings pass.
		if (sequenceId.isEmpty()) {
			return true;
		}
		Iterator<Row> rows = DataAccess.get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), sequenceId, QueryConstants.EQUAL)).getRows("ADSProductDetails");
		while (rows.hasNext()) {
			// A row carrying the settings' own PRODUCT_ID is accepted, so re-saving an existing
			// client passes. Without a PRODUCT_ID in the settings, each row is compared against 0.
			if (!rows.next().get("PRODUCT_ID").equals(settings.optLong("PRODUCT_ID"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Names the client's ADSProducts row after NAME.
	 */
	public static void updateADSProduct(JSONObject settings) throws DataAccessException {
		DataObject product = DataAccess.get("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), settings.getLong("PRODUCT_ID"), QueryConstants.EQUAL));
		// A missing product row is left alone, and the product details are not stored again.
		if (product.isEmpty()) {
			return;
		}
		Row row = product.getFirstRow("ADSProducts");
		row.set("PRODUCT_NAME", settings.getString("NAME"));
		row.set("DISPLAY_NAME", settings.getString("NAME"));
		product.updateRow(row);
		DataAccess.update(product);
		CommonUtil.storeProductDetails(new Boolean[0]);
	}

	public static String getSuccessStatus(String updateType) {
		// Any update type other than save, null included, gets the update message key.
		return "save".equalsIgnoreCase(updateType) ? "ads.admin.integration_settings.message.save_success" : "ads.admin.integration_settings.message.update_success";
	}

	/**
	 * Removes the client's ADSProducts row.
	 */
	public static void removeADSProduct(long productId) throws DataAccessException {
		// Deletes the ADSProducts row with that id, then stores the product details again so they
		// no longer include it.
		DataAccess.delete(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		CommonUtil.storeProductDetails(new Boolean[0]);
	}
}
