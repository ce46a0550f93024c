package com.calvodex.ads.fw.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.reports.ReportsAPI;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves, updates and removes the connection settings of integrated products (one ADSProductDetails
 * row each) and tells the product named by the change listener product param about each change.
 */
public class IntegrationHandler implements IntegrationConstants {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * Saves or updates (UPDATE_TYPE) the settings of an integrated product: PRODUCT_ID, PROTOCOL,
	 * HOST, PORT, CONTEXT and optional USERNAME, PASSWORD, SEQUENCE_ID. The product must answer
	 * first; a listener veto restores the previous settings. Failures throw with a JSON message
	 * holding STATUS_MESSAGE.
	 */
	public static void save(JSONObject settings) throws Exception {
		IntegrationSettingsChangeListener listener = getChangeListener();
		Long productId = settings.getLong("PRODUCT_ID");
		settings.put("PRODUCT_ID", productId);
		if (!JumpToHandler.testConnection(settings, false)) {
			throw new Exception(new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.product_not_reachable").toString());
		}
		JSONObject previous = getStoredSettings(productId);
		storeSettings(settings);
		try {
			settings.put("VERSION_DETAILS", VersionManager.getProductVersion(productId));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Version details of product {0} not read: {1}", new Object[] { productId, e.getMessage() });
		}
		try {
			listener.preUpdate(settings);
		} catch (Exception e) {
			restoreSettings(productId, previous);
			throw e;
		}
		try {
			syncProductSettings(getIntegrationParams(settings.optString("UPDATE_TYPE", "save"), settings), settings);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Details of this server not sent to product " + productId + ": " + e.getMessage());
		}
		updateProductStatus(productId, true);
		listener.postUpdate(settings);
		ReportsAPI.updateProductReports(productId, settings.optJSONObject("VERSION_DETAILS"));
	}

	/**
	 * Removes an integrated product after the listener's preRemove agrees. The product is told
	 * when it can be reached; its settings are deleted either way.
	 */
	public static JSONObject remove(JSONObject settings) throws Exception {
		IntegrationSettingsChangeListener listener = getChangeListener();
		Long productId = settings.getLong("PRODUCT_ID");
		JSONObject status = new JSONObject().put("PRODUCT_ID", productId);
		if (!listener.preRemove(settings)) {
			return status.put("integrationStatus", "failure");
		}
		try {
			syncProductSettings(getIntegrationParams("remove", settings), settings);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Product " + productId + " is down, it is removed here only: " + e.getMessage());
		}
		JumpToHandler.removeSettings(productId);
		listener.postRemove(settings);
		return status.put("integrationStatus", "success");
	}

	/**
	 * Syncs the data of this server with every subscribed product.
	 */
	public static JSONArray synchronizeNow(JSONObject syncParams) throws Exception {
		return DBSynchronizer.syncWithSubscribers(syncParams != null ? syncParams : new JSONObject());
	}

	/**
	 * Tests the product now and records whether it runs when testNow is set; otherwise forgets
	 * its recorded state.
	 */
	public static void updateProductStatus(Long productId, boolean testNow) {
		JumpToHandler.updateProductStatus(productId, testNow);
	}

	/**
	 * Settings of the integrated products hosted on this machine, this product left out.
	 */
	public static JSONArray getLocallyHostedOtherProducts() {
		JSONArray products = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn(PRODUCT_DETAILS_TABLE, "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL);
			DataObject dobj = DataAccess.get(PRODUCT_DETAILS_TABLE, criteria);
			Iterator<?> rows = dobj.getRows(PRODUCT_DETAILS_TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (!Boolean.TRUE.equals(row.get("IS_REMOTELY_HOSTED"))) {
					products.put(toSettings(row));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while reading locally hosted products", e);
		}
		return products;
	}

	/**
	 * Stored settings of the products integrated with this one.
	 */
	public static JSONArray getIntegratedProducts() throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(PRODUCT_DETAILS_TABLE, "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL)
				.and(new Criteria(Column.getColumn(PRODUCT_DETAILS_TABLE, "IS_INTEGRATED"), Boolean.TRUE, QueryConstants.EQUAL));
		JSONArray products = new JSONArray();
		Iterator<?> rows = DataAccess.get(PRODUCT_DETAILS_TABLE, criteria).getRows(PRODUCT_DETAILS_TABLE);
		while (rows.hasNext()) {
			products.put(toSettings((Row) rows.next()));
		}
		return products;
	}

	/**
	 * Sends the given details of this server to the product's UpdateProductDetails servlet. The
	 * product answers "success"; anything else throws.
	 */
	public static void syncProductSettings(Properties params, JSONObject productSettings) throws Exception {
		Long productId = productSettings.getLong("PRODUCT_ID");
		StringBuilder url = CommonUtil.constructURL(productSettings.optString("PROTOCOL"), productSettings.optString("HOST"),
				productSettings.getInt("PORT"), productSettings.optString("CONTEXT"), "/servlet/UpdateProductDetails");
		RestAPI api = new RestAPI();
		api.execute(RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS"), url, params);
		String responseText = api.getResponseText();
		if (!"success".equalsIgnoreCase(responseText)) {
			if ("failed".equalsIgnoreCase(responseText)) {
				throw new Exception(new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString());
			}
			throw new Exception(ADSErrorHandler.getErrorObject(responseText).toString());
		}
	}

	/**
	 * Records the host name of this server in its own product details row.
	 */
	public static void updateProductHost(String hostName) {
		try {
			Long productId = CommonUtil.getProductId();
			if (getStoredSettings(productId) != null) {
				writeSettings(productId, new JSONObject().put("HOST", hostName));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating the product host", e);
		}
	}

	/**
	 * Name, display name, download link and integration state of a product, for the pages that
	 * offer products not integrated yet.
	 */
	public static JSONObject getProductsPromotionalDetails(ADSResourceBundle rb, long pid) {
		JSONObject details = new JSONObject();
		Long productId = pid;
		try {
			details.put("PRODUCT_ID", productId);
			details.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
			details.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(productId));
			details.put("IS_INTEGRATED", CommonUtil.isProductIntegrated(productId));
			details.put("DOWNLOAD_URL", rb.getString(CommonUtil.getDownloadUrl(CommonUtil.getProductTagName(productId))));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Promotional details of product " + productId + " incomplete: " + e.getMessage());
		}
		return details;
	}

	private static IntegrationSettingsChangeListener getChangeListener() throws Exception {
		String className = CommonUtil.getProductParamValue(CHANGE_LISTENER_PARAM);
		return (IntegrationSettingsChangeListener) Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * The details of this server sent to an integrated product, with the product's own
	 * credentials for the handshake.
	 */
	private static Properties getIntegrationParams(String updateType, JSONObject productSettings) throws Exception {
		JSONObject server = CommonUtil.getServerDetails();
		Properties params = new Properties();
		params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
		params.put("UPDATE_TYPE", updateType);
		params.put("PROTOCOL", server.optString("PROTOCOL"));
		params.put("HOST", server.optString("HOST_NAME"));
		params.put("SERVER_NAME", server.optString("HOST_NAME"));
		params.put("PORT", server.optInt("PORT"));
		params.put("CONTEXT", StartupUtil.getProductDetails("CONTEXT"));
		params.put("PARENT_APP", CommonUtil.getProductName());
		params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
		params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
		params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
		if (productSettings.has("USERNAME")) {
			params.put("USERNAME", productSettings.optString("USERNAME"));
			params.put("PASSWORD", productSettings.optString("PASSWORD"));
		}
		String jumpToUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
		if (jumpToUrl != null) {
			params.put("PARENT_JUMPTO_URL", jumpToUrl);
		}
		return params;
	}

	private static DataObject getDetails(Long productId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(PRODUCT_DETAILS_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		return DataAccess.get(PRODUCT_DETAILS_TABLE, criteria);
	}

	private static JSONObject getStoredSettings(Long productId) throws Exception {
		DataObject dobj = getDetails(productId);
		return dobj.isEmpty() ? null : toSettings(dobj.getFirstRow(PRODUCT_DETAILS_TABLE));
	}

	private static void storeSettings(JSONObject settings) throws Exception {
		String host = settings.optString("HOST");
		JSONObject values = new JSONObject();
		values.put("PROTOCOL", settings.optString("PROTOCOL"));
		values.put("HOST", host);
		values.put("PORT", settings.getInt("PORT"));
		values.put("CONTEXT", settings.optString("CONTEXT"));
		values.put("IS_INTEGRATED", true);
		values.put("IS_REMOTELY_HOSTED", !CommonUtil.isSameHost(host));
		values.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
		if (settings.has("SEQUENCE_ID")) {
			values.put("SEQUENCE_ID", settings.getLong("SEQUENCE_ID"));
		}
		writeSettings(settings.getLong("PRODUCT_ID"), values);
	}

	/**
	 * Writes the given columns into the product's row, adding the row when there is none.
	 */
	private static void writeSettings(Long productId, JSONObject values) throws Exception {
		DataObject dobj = getDetails(productId);
		Row row = dobj.isEmpty() ? new Row(PRODUCT_DETAILS_TABLE) : dobj.getFirstRow(PRODUCT_DETAILS_TABLE);
		row.set("PRODUCT_ID", productId);
		for (String column : values.keySet()) {
			row.set(column, values.get(column));
		}
		DBUtil.saveRow(dobj, row);
	}

	private static void restoreSettings(Long productId, JSONObject previous) throws Exception {
		if (previous == null) {
			JumpToHandler.removeSettings(productId);
		} else {
			writeSettings(productId, previous);
		}
	}

	private static JSONObject toSettings(Row row) {
		JSONObject settings = new JSONObject();
		for (Object column : row.getColumns()) {
			settings.put((String) column, row.get((String) column));
		}
		return settings;
	}
}
