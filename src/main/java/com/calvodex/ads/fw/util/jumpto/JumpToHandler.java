package com.calvodex.ads.fw.util.jumpto;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Connection settings of the other products (ADSProducts with their ADSProductDetails row) and
 * whether each integrated product answers. A background listener retests them every two minutes.
 */
public class JumpToHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String PRODUCTS_TABLE = "ADSProducts";
	private static final String DETAILS_TABLE = "ADSProductDetails";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final long STATUS_INTERVAL_SECONDS = 120;

	/** Product id to whether it answered at its last test. */
	private static final Map<Long, Boolean> PRODUCT_STATUS = new ConcurrentHashMap<>();
	private static ScheduledExecutorService statusListener;

	/**
	 * Settings of every product but this one, keyed by PRODUCT_NAME: PRODUCT_ID, PRODUCT_NAME,
	 * DISPLAY_NAME, TAG_NAME and, for integrated products, the ADSProductDetails columns with
	 * IS_INTEGRATED true. Credentials are not part of them.
	 */
	public static JSONObject getProductSettingsWOPC() {
		JSONObject allSettings = new JSONObject();
		try {
			Long ownProductId = CommonUtil.getProductId();
			DataObject products = DataAccess.get(PRODUCTS_TABLE, (Criteria) null);
			DataObject details = DataAccess.get(DETAILS_TABLE, (Criteria) null);
			Iterator<?> rows = products.getRows(PRODUCTS_TABLE);
			while (rows.hasNext()) {
				Row product = (Row) rows.next();
				Long productId = (Long) product.get("PRODUCT_ID");
				if (productId.equals(ownProductId)) {
					continue;
				}
				JSONObject settings = new JSONObject();
				settings.put("PRODUCT_ID", productId);
				settings.put("PRODUCT_NAME", product.get("PRODUCT_NAME"));
				settings.put("DISPLAY_NAME", product.get("DISPLAY_NAME"));
				settings.put("TAG_NAME", product.get("TAG_NAME"));
				Row detail = details.getRow(DETAILS_TABLE, new Criteria(Column.getColumn(DETAILS_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
				if (detail != null && Boolean.TRUE.equals(detail.get("IS_INTEGRATED"))) {
					for (Object column : detail.getColumns()) {
						settings.put((String) column, detail.get((String) column));
					}
				}
				allSettings.put((String) product.get("PRODUCT_NAME"), settings);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while reading product settings", e);
		}
		return allSettings;
	}

	/**
	 * Deletes the product's connection settings and forgets its state.
	 */
	public static void removeSettings(Long productId) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn(DETAILS_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		PRODUCT_STATUS.remove(productId);
	}

	/**
	 * True when the product at the settings' PROTOCOL, HOST, PORT and CONTEXT answers, false when
	 * it answers with an error status. A product that cannot be reached throws, with
	 * STATUS_MESSAGE product_not_reachable. With recordStatus the result is kept as the
	 * product's state.
	 */
	public static boolean testConnection(JSONObject settings, boolean recordStatus) throws Exception {
		String url = CommonUtil.constructURL(settings).toString();
		Long productId = settings.has("PRODUCT_ID") ? settings.getLong("PRODUCT_ID") : null;
		boolean isRunning;
		try {
			isRunning = answers(url);
		} catch (IOException e) {
			if (recordStatus && productId != null) {
				PRODUCT_STATUS.put(productId, false);
			}
			LOGGER.log(Level.INFO, "Product at " + url + " not reachable: " + e.getMessage());
			throw new Exception(new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.product_not_reachable").toString());
		}
		if (recordStatus && productId != null) {
			PRODUCT_STATUS.put(productId, isRunning);
		}
		return isRunning;
	}

	/**
	 * True when the URL answers without an error status.
	 */
	public static boolean testConnection(String url) {
		try {
			return answers(url);
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "No answer from " + url + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Whether the integrated product answered at its last test; tested now when it has none.
	 */
	public static boolean isProductRunning(Long productId) {
		Boolean isRunning = PRODUCT_STATUS.get(productId);
		if (isRunning == null) {
			updateProductStatus(productId, true);
			isRunning = PRODUCT_STATUS.get(productId);
		}
		return Boolean.TRUE.equals(isRunning);
	}

	/**
	 * Tests the integrated product now and records the result when testNow is set; otherwise
	 * forgets its state.
	 */
	public static void updateProductStatus(Long productId, boolean testNow) {
		PRODUCT_STATUS.remove(productId);
		if (!testNow) {
			return;
		}
		try {
			DataObject details = DataAccess.get(DETAILS_TABLE, new Criteria(Column.getColumn(DETAILS_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			if (!details.isEmpty()) {
				Row row = details.getFirstRow(DETAILS_TABLE);
				JSONObject settings = new JSONObject();
				for (Object column : row.getColumns()) {
					settings.put((String) column, row.get((String) column));
				}
				testConnection(settings, true);
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Product " + productId + " is down: " + e.getMessage());
		}
	}

	/**
	 * A copy of the recorded states: product id to whether it answered.
	 */
	public static JSONObject getTestConnectionData() {
		JSONObject statusData = new JSONObject();
		for (Map.Entry<Long, Boolean> entry : PRODUCT_STATUS.entrySet()) {
			statusData.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		return statusData;
	}

	/**
	 * True when the recorded states differ from the given copy.
	 */
	public static boolean hasStatusChanged(JSONObject oldStatusData) {
		return !getTestConnectionData().similar(oldStatusData);
	}

	/**
	 * Starts retesting every integrated product in the background. Later calls do nothing.
	 */
	public static synchronized void initProductStatusListener() {
		if (statusListener != null) {
			return;
		}
		statusListener = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "ProductStatusListener");
			thread.setDaemon(true);
			return thread;
		});
		statusListener.scheduleWithFixedDelay(JumpToHandler::updateAllProductStatus, 0, STATUS_INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	private static void updateAllProductStatus() {
		JSONObject allSettings = getProductSettingsWOPC();
		for (String productName : allSettings.keySet()) {
			JSONObject settings = allSettings.getJSONObject(productName);
			if (settings.optBoolean("IS_INTEGRATED")) {
				try {
					testConnection(settings, true);
				} catch (Exception e) {
					LOGGER.log(Level.FINE, productName + " is down");
				}
			}
		}
	}

	private static boolean answers(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			return connection.getResponseCode() < 400;
		} finally {
			connection.disconnect();
		}
	}
}
