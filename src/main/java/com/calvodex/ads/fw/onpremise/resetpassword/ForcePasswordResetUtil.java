/*
 * Reads and upserts forced-password-reset parameters in one table, with each row keyed by product
 * ID and parameter name. Reads always use this product's ID, while writes take the product ID as
 * an argument.
 */
package com.calvodex.ads.fw.onpremise.resetpassword;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Parameters of the forced password reset, per product, in ADSForcePasswordResetParams:
 * SCHEDULER_NAME (the reminder schedule), FORCE_LOGIN_CHANGE_PASSWORD, ACCESS_TO_PRODUCT_DISABLED.
 */
public class ForcePasswordResetUtil {

	private static final String TABLE = "ADSForcePasswordResetParams";

	private ForcePasswordResetUtil() {
	}

	/**
	 * This product's value of the parameter, or null when it is not set.
	 */
	public static String getResetPasswordParamValue(String paramName) throws DataAccessException {
		// If several rows match, the first one is used. No matching row gives null.
		DataObject dataObject = DataAccess.get(TABLE, getCriteria(CommonUtil.getProductId().toString(), paramName));
		return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow(TABLE).get("PARAM_VALUE");
	}

	public static void setResetPasswordParamValue(String productId, String paramName, String paramValue) throws DataAccessException {
		DataObject dataObject = DataAccess.get(TABLE, getCriteria(productId, paramName));
		// This is an upsert: a matching row is updated in place, and otherwise a new row is built.
		// Setting the key columns again on an existing row leaves them unchanged.
		Row row = dataObject.isEmpty() ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
		// productId must parse as a long; text such as "abc" throws NumberFormatException before
		// anything is saved.
		row.set("PRODUCT_ID", Long.valueOf(productId));
		row.set("PARAM_NAME", paramName);
		row.set("PARAM_VALUE", paramValue);
		DBUtil.saveRow(dataObject, row);
	}

	private static Criteria getCriteria(String productId, String paramName) {
		// Both conditions must hold, so a parameter name set for another product is never matched.
		return new Criteria(Column.getColumn(TABLE, "PRODUCT_ID"), Long.valueOf(productId), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
	}
}
