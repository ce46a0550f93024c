package com.calvodex.ads.fw.reports.favourites;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

/**
 * The reports users marked as favourites (ADSMyFavReports: USER_ID, REPORT_ID, PRODUCT_ID).
 */
public class MyFavRepHandler {

	private static final String TABLE = "ADSMyFavReports";

	/** Removes every favourite report of the product. */
	public static void deleteMyFavReports(Long productId) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn(TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
	}
}
