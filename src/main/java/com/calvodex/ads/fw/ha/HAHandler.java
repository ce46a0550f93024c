package com.calvodex.ads.fw.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * High-availability settings of this product and of the integrated products, one ADSHASettings
 * row per product name: IS_HA_ENABLED, VIRTUAL_HOST_NAME, SERVER_ROLE (MASTER or SLAVE) and
 * MASTER_SERVER_URL.
 */
public class HAHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	static final String TABLE = "ADSHASettings";

	static Row getSettingsRow(String productName) throws Exception {
		DataObject dobj = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "PRODUCT_NAME"), productName, QueryConstants.EQUAL));
		return dobj.isEmpty() ? null : dobj.getFirstRow(TABLE);
	}

	public static boolean isHAEnabled(String productName) {
		try {
			Row row = getSettingsRow(productName);
			return row != null && Boolean.TRUE.equals(row.get("IS_HA_ENABLED"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "HA settings of " + productName + " not read", e);
			return false;
		}
	}

	/**
	 * The virtual host name the HA pair of the product answers on, or null without HA.
	 */
	public static String getVirtualHostName(String productName) {
		try {
			Row row = getSettingsRow(productName);
			return row != null ? (String) row.get("VIRTUAL_HOST_NAME") : null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "HA settings of " + productName + " not read", e);
			return null;
		}
	}

	/**
	 * True when HA is on for this product and this server is the master.
	 */
	public static boolean isMasterServer() {
		try {
			Row row = getSettingsRow(CommonUtil.getProductName());
			return row != null && Boolean.TRUE.equals(row.get("IS_HA_ENABLED")) && "MASTER".equalsIgnoreCase((String) row.get("SERVER_ROLE"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "HA settings not read", e);
			return false;
		}
	}

	public static void removeHASettings(String productName) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn(TABLE, "PRODUCT_NAME"), productName, QueryConstants.EQUAL));
	}

	/**
	 * Asks the integrated product for its HA settings (GET_HA_SETTINGS) and stores them.
	 */
	public static JSONObject getIntegratedProductSettings(String productName) throws Exception {
		RestAPI api = new RestAPI();
		api.execute(CommonUtil.getProductId(productName), "GET_HA_SETTINGS", new Properties());
		JSONObject settings = api.getResponseJSON();
		DataObject dobj = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "PRODUCT_NAME"), productName, QueryConstants.EQUAL));
		Row row = dobj.isEmpty() ? new Row(TABLE) : dobj.getFirstRow(TABLE);
		row.set("PRODUCT_NAME", productName);
		row.set("IS_HA_ENABLED", settings.optBoolean("IS_HA_ENABLED"));
		row.set("VIRTUAL_HOST_NAME", settings.optString("VIRTUAL_HOST_NAME", null));
		row.set("SERVER_ROLE", settings.optString("SERVER_ROLE", null));
		row.set("MASTER_SERVER_URL", settings.optString("MASTER_SERVER_URL", null));
		DBUtil.saveRow(dobj, row);
		return settings;
	}
}
