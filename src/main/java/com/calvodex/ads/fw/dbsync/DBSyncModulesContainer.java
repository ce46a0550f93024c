package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.security.FrameworkImplConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DB sync modules and the sync relations with other products.
 *
 * A module publishes the rows of one table (server.home/conf/dbsync_modules.json: MODULE_NAME,
 * TABLE_NAME, COLUMNS [{COLUMN_NAME, NAME (the name in events), UNIQUE, VALUE_TYPE}]). Unique
 * columns find a row on the receiving side; VALUE_TYPE PRODUCT_NAME sends a product id as its
 * product name. ADSDBSyncSubscription (PRODUCT_ID, LAST_EVENT_ID) holds the last event received
 * from each product, ADSDBSyncDistribution (PRODUCT_ID, LAST_EVENT_ID) the last event of this
 * server delivered to each product. ADSDBSyncParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) holds
 * sync parameters.
 */
public class DBSyncModulesContainer {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	static final String SUBSCRIPTION = "ADSDBSyncSubscription";
	static final String DISTRIBUTION = "ADSDBSyncDistribution";

	private static Map<String, JSONObject> modules;
	private static Map<String, String> tableModuleMap;

	private DBSyncModulesContainer() {
	}

	private static synchronized Map<String, JSONObject> getModules() {
		if (modules == null) {
			Map<String, JSONObject> loaded = new LinkedHashMap<>();
			Map<String, String> tables = new HashMap<>();
			File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "dbsync_modules.json");
			try {
				JSONArray list = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("MODULES");
				for (int i = 0; i < list.length(); i++) {
					JSONObject module = list.getJSONObject(i);
					loaded.put(module.getString("MODULE_NAME"), module);
					tables.put(module.getString("TABLE_NAME"), module.getString("MODULE_NAME"));
				}
			} catch (Exception e) {
				out.log(Level.WARNING, "Unable to read the DB sync modules of " + file, e);
			}
			modules = loaded;
			tableModuleMap = Collections.unmodifiableMap(tables);
		}
		return modules;
	}

	static JSONObject getModule(String moduleName) {
		return moduleName == null ? null : getModules().get(moduleName);
	}

	/**
	 * Table name to module name, for the tables of the modules.
	 */
	public static Map<String, String> getTableModuleMap() {
		getModules();
		return tableModuleMap;
	}

	/**
	 * Module name to table name.
	 */
	static Map<String, String> getModuleTableMap() {
		Map<String, String> map = new HashMap<>();
		for (JSONObject module : getModules().values()) {
			map.put(module.getString("MODULE_NAME"), module.getString("TABLE_NAME"));
		}
		return map;
	}

	private static String findModule(String tableName) {
		for (Map.Entry<String, String> entry : getTableModuleMap().entrySet()) {
			if (entry.getKey().equalsIgnoreCase(tableName)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * The sync details {COLUMN_NAME, NAME, UNIQUE, VALUE_TYPE} of a table column, or null when the
	 * column is not synced.
	 */
	public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
		JSONObject module = getModule(findModule(tableName));
		if (module == null) {
			return null;
		}
		JSONArray columns = module.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			if (columns.getJSONObject(i).getString("COLUMN_NAME").equalsIgnoreCase(columnName)) {
				return columns.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The sync details of a column by its name in events.
	 */
	static JSONObject getColumnByName(String moduleName, String name) {
		JSONObject module = getModule(moduleName);
		if (module == null) {
			return null;
		}
		JSONArray columns = module.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			if (columns.getJSONObject(i).getString("NAME").equalsIgnoreCase(name)) {
				return columns.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The table columns that identify a row of the module.
	 */
	public static List<String> getUniqueTableColumnsForModule(String moduleName) {
		return getUniqueColumns(moduleName, "COLUMN_NAME");
	}

	/**
	 * The event names of the columns that identify a row of the module.
	 */
	public static List<String> getUniqueModuleColumnsForModule(String moduleName) {
		return getUniqueColumns(moduleName, "NAME");
	}

	private static List<String> getUniqueColumns(String moduleName, String key) {
		List<String> unique = new ArrayList<>();
		JSONObject module = getModule(moduleName);
		if (module != null) {
			JSONArray columns = module.getJSONArray("COLUMNS");
			for (int i = 0; i < columns.length(); i++) {
				if (columns.getJSONObject(i).optBoolean("UNIQUE")) {
					unique.add(columns.getJSONObject(i).getString(key));
				}
			}
		}
		return unique;
	}

	/**
	 * A new publisher of the kind named under dbsync.publisher in framework_impl.properties.
	 */
	public static Publisher getPublisher() {
		return FrameworkImplConfig.newInstance("dbsync.publisher", Publisher.class);
	}

	public static String getADSDBSyncParamValue(Long productId, String paramName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncParams", "PRODUCT_ID"), productId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSDBSyncParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get("ADSDBSyncParams", criteria);
			return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow("ADSDBSyncParams").get("PARAM_VALUE");
		} catch (DataAccessException e) {
			out.log(Level.WARNING, "Unable to read DB sync param " + paramName, e);
			return null;
		}
	}

	/**
	 * Events of the product are received from lastEventId on.
	 */
	public static void storeSubscriptionDetails(String productId, String lastEventId) throws DataAccessException {
		setLastEventId(SUBSCRIPTION, Long.valueOf(productId), Long.valueOf(lastEventId));
	}

	/**
	 * The last event id of the relation with the product, or null when there is none.
	 */
	static Long getLastEventId(String table, Long productId) throws DataAccessException {
		DataObject dataObject = DataAccess.get(table, new Criteria(Column.getColumn(table, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : ((Number) dataObject.getFirstRow(table).get("LAST_EVENT_ID")).longValue();
	}

	static void setLastEventId(String table, Long productId, Long lastEventId) throws DataAccessException {
		DataObject dataObject = DataAccess.get(table, new Criteria(Column.getColumn(table, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		Row row = dataObject.isEmpty() ? new Row(table) : dataObject.getFirstRow(table);
		row.set("PRODUCT_ID", productId);
		row.set("LAST_EVENT_ID", lastEventId);
		DBUtil.saveRow(dataObject, row);
	}

	/**
	 * The products of a relation table.
	 */
	static List<Long> getProducts(String table) throws DataAccessException {
		List<Long> products = new ArrayList<>();
		Iterator<Row> rows = DataAccess.get(table, (Criteria) null).getRows(table);
		while (rows.hasNext()) {
			products.add((Long) rows.next().get("PRODUCT_ID"));
		}
		return products;
	}

	public static void resetSubscription(ArrayList<Long> productIds) throws DataAccessException {
		if (!productIds.isEmpty()) {
			DataAccess.delete(new Criteria(Column.getColumn(SUBSCRIPTION, "PRODUCT_ID"), productIds.toArray(), QueryConstants.IN));
		}
	}

	public static void resetDistribution(ArrayList<Long> productIds) throws DataAccessException {
		if (!productIds.isEmpty()) {
			DataAccess.delete(new Criteria(Column.getColumn(DISTRIBUTION, "PRODUCT_ID"), productIds.toArray(), QueryConstants.IN));
		}
	}

	/**
	 * Publishes every row of every module as one event for all the products this server
	 * distributes to, as on a cold start. Failures are logged.
	 */
	public static void publishExistingData() {
		try {
			publishExistingData(null);
		} catch (Exception e) {
			out.log(Level.WARNING, "Unable to publish the existing data", e);
		}
	}

	/**
	 * Publishes every row of every module as one event meant for the product only, and
	 * distributes to it from there on: a full sync of a newly integrated product. With the service
	 * property ads.dbsync.skip_bulk_data_sync, only the changes from there on.
	 */
	public static void publishExistingData(Long productId) throws Exception {
		if (productId != null && Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.dbsync.skip_bulk_data_sync", "false"))) {
			// Bulk sync is off: the product gets the changes from now on only.
			setLastEventId(DISTRIBUTION, productId, DBSyncLogHandler.getLatestEventId());
			return;
		}
		Publisher publisher = getPublisher();
		for (JSONObject module : getModules().values()) {
			String table = module.getString("TABLE_NAME");
			Iterator<Row> rows = DataAccess.get(table, (Criteria) null).getRows(table);
			while (rows.hasNext()) {
				publisher.publishRow(rows.next(), 1);
			}
		}
		JSONObject event = publisher.getEventToPublish();
		if (productId != null) {
			setLastEventId(DISTRIBUTION, productId, DBSyncLogHandler.getLatestEventId());
			event.put("TARGET_PRODUCT_ID", productId);
		}
		if (event.getJSONArray("ROWS").length() > 0) {
			DBSyncLogHandler.addEvent(event);
		}
		out.log(Level.INFO, "Existing data published in {0} rows for {1}", new Object[] { event.getJSONArray("ROWS").length(), productId == null ? "all products" : productId });
	}

	/**
	 * Delivers the pending events to the products now.
	 */
	public static void synchronizeNow() {
		DBSynchronizer.syncWithSubscribers();
	}
}
