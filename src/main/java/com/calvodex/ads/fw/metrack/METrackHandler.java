package com.calvodex.ads.fw.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Usage statistics of this server for the usage tracker.
 */
public class METrackHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * The proxy settings in the form the usage tracker takes; null when no proxy is configured.
	 */
	public static Properties getProxySettings() {
		return com.calvodex.log360.server.metrack.METrackHandler.getProxySettings();
	}

	/**
	 * LAST_LOGON_TIME, VERSION, BUILD_NO, DB_NAME, JRE_VERSION and HTTPS of this server.
	 */
	public static JSONObject getProductData() {
		JSONObject productData = new JSONObject();
		try {
			productData.put("VERSION", CommonUtil.getProductVerion());
			productData.put("BUILD_NO", String.valueOf(CommonUtil.getBuildNumber()));
			productData.put("JRE_VERSION", System.getProperty("java.version"));
			productData.put("HTTPS", "https".equalsIgnoreCase(CommonUtil.getServerDetails().optString("PROTOCOL")));
			productData.put("DB_NAME", PersistenceInitializer.getConfigurationValue("DBName"));
			productData.put("LAST_LOGON_TIME", getLastLogonTime());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Product data incomplete: " + e.getMessage());
		}
		return productData;
	}

	/**
	 * Opening time of the latest session, or NA when nobody has logged on.
	 */
	private static String getLastLogonTime() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
		query.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
		query.addSortColumn(new SortColumn("AaaAccSession", "OPENTIME", false));
		query.setRange(new Range(0, 1));
		DataObject sessions = DataAccess.get(query);
		if (sessions.isEmpty()) {
			return "NA";
		}
		Long openTime = (Long) sessions.getFirstValue("AaaAccSession", "OPENTIME");
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(openTime));
	}
}
