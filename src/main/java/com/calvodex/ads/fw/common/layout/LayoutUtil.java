/*
 * Loads every dashboard product once, in the class's static initializer, into a shared map keyed
 * by PRODUCT_ID. Product columns are copied first and the dashboard params are merged on top. The
 * two reads must keep this order.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Products as the dashboard knows them, loaded when the class is first used.
 */
public class LayoutUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * PRODUCT_ID to the product's ADSProducts columns plus its ADSProductDashboardParams as
	 * PARAM_NAME: PARAM_VALUE (PRODUCT_TYPE among them).
	 */
	public static Map<Long, JSONObject> productsMap = new ConcurrentHashMap<>();

	static {
		try {
			DataObject products = DataAccess.get("ADSProducts", (Criteria) null);
			Iterator<?> rows = products.getRows("ADSProducts");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject product = new JSONObject();
				for (Object column : row.getColumns()) {
					product.put((String) column, row.get((String) column));
				}
				productsMap.put((Long) row.get("PRODUCT_ID"), product);
			}
			DataObject params = DataAccess.get("ADSProductDashboardParams", (Criteria) null);
			rows = params.getRows("ADSProductDashboardParams");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// Params whose PRODUCT_ID has no ADSProducts row are dropped. A param named like a
				// column overwrites that column's value.
				JSONObject product = productsMap.get((Long) row.get("PRODUCT_ID"));
				if (product != null) {
					product.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
				}
			}
		} catch (Exception e) {
			// A failure is only logged, leaving the map partly filled or empty; the initializer
			// does not run again.
			LOGGER.log(Level.INFO, "Exception while loading the dashboard products", e);
		}
	}
}
