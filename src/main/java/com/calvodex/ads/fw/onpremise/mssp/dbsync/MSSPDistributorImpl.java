package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides which rows of an event go to a product: never a row back to the product that published
 * it, and to an MSSP client only the rows that concern it (rows with a CLIENT_ID column name
 * the client).
 */
public class MSSPDistributorImpl {

	protected static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * The event with the rows the product is to get, or null when none is left.
	 */
	public JSONObject checkAndDistribute(Long productId, JSONObject event) {
		try {
			String productTag = CommonUtil.getProductTagName(productId);
			boolean isClient = !DataAccess.get("FwMSSPClients", new Criteria(Column.getColumn("FwMSSPClients", "CLIENT_ID"), productId, QueryConstants.EQUAL)).isEmpty();
			JSONArray rows = event.optJSONArray("ROWS");
			if (rows == null) {
				return null;
			}
			for (int i = rows.length() - 1; i >= 0; i--) {
				JSONObject row = rows.getJSONObject(i);
				String publisher = row.optString("PUBLISHER_PRODUCT_TAG_NAME", event.optString("PUBLISHER_PRODUCT_TAG_NAME"));
				if (publisher.equalsIgnoreCase(productTag) || (isClient && !concernsClient(row, productId))) {
					rows.remove(i);
				}
			}
			return rows.isEmpty() ? null : event;
		} catch (Exception e) {
			out.log(Level.SEVERE, "Unable to filter a DB sync event for product " + productId, e);
			return null;
		}
	}

	private static boolean concernsClient(JSONObject row, Long clientId) {
		JSONArray columns = row.optJSONArray("COLUMNS");
		for (int i = 0; columns != null && i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			if ("CLIENT_ID".equalsIgnoreCase(column.optString("NAME")) && !column.isNull("VALUE") && !column.optString("VALUE").isEmpty()) {
				return column.optString("VALUE").equals(clientId.toString());
			}
		}
		return true;
	}
}
