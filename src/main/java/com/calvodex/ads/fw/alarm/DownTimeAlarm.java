/*
 * Stores whether a product's down-time alarm is on. The product named in the settings is turned
 * into its id, and that product's settings row is read. A new row is then added, or the existing
 * row's IS_ENABLED is changed.
 */
package com.calvodex.ads.fw.alarm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * The product down-time alarm settings (ADSDownTimeSettings, one row per product).
 */
public class DownTimeAlarm {

	private static final String TABLE = "ADSDownTimeSettings";

	/**
	 * Switches the alarm of the product named PRODUCT_NAME on or off (IS_ENABLED).
	 */
	public static void updateDownTimeSettings(JSONObject settings) throws Exception {
		// A missing PRODUCT_NAME or IS_ENABLED key makes getString or getBoolean throw before
		// anything is written.
		Long productId = CommonUtil.getProductId(settings.getString("PRODUCT_NAME"));
		DataObject dobj = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		// With no row for the product yet, a row is built and added through a fresh writable data
		// object, because the fetched one holds nothing to update.
		if (dobj.isEmpty()) {
			Row row = new Row(TABLE);
			row.set("PRODUCT_ID", productId);
			row.set("IS_ENABLED", settings.getBoolean("IS_ENABLED"));
			DataObject newSettings = new WritableDataObject();
			newSettings.addRow(row);
			DataAccess.add(newSettings);
		} else {
			// Only the first row is changed, and it is handed back to the fetched data object
			// before that object is written.
			Row row = dobj.getFirstRow(TABLE);
			row.set("IS_ENABLED", settings.getBoolean("IS_ENABLED"));
			dobj.updateRow(row);
			DataAccess.update(dobj);
		}
	}
}
