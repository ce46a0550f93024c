package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPDistributorImpl;
import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPSubscriberImpl;
import com.calvodex.ads.fw.security.FrameworkImplConfig;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves DB sync events between products. Events of this server's log are delivered (API
 * DB_SYNC_RECEIVE_EVENTS, the receiveEvents action of DBSync) to each product of
 * ADSDBSyncDistribution, after the distributor has filtered them for it; received events are
 * stored by the subscriber and applied by the executor. A product may also fetch events (API
 * DB_SYNC_GET_EVENTS, the getEvents action). The subscriber, distributor and executor are named
 * under dbsync.subscriber, dbsync.distributor and dbsync.executor in framework_impl.properties.
 */
public class DBSynchronizer {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	static final int BATCH_SIZE = 100;
	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "DBSyncDistributor");
		thread.setDaemon(true);
		return thread;
	});
	private static final Object EXECUTION_LOCK = new Object();
	private static volatile DBSynchronizer instance;

	public static DBSynchronizer getInstance() {
		if (instance == null) {
			synchronized (DBSynchronizer.class) {
				if (instance == null) {
					instance = new DBSynchronizer();
				}
			}
		}
		return instance;
	}

	static MSSPSubscriberImpl getSubscriber() {
		return FrameworkImplConfig.newInstance("dbsync.subscriber", MSSPSubscriberImpl.class);
	}

	static MSSPDistributorImpl getDistributor() {
		return FrameworkImplConfig.newInstance("dbsync.distributor", MSSPDistributorImpl.class);
	}

	static ExecutorImpl getExecutor() {
		return FrameworkImplConfig.newInstance("dbsync.executor", ExecutorImpl.class);
	}

	/**
	 * With force, the existing data is published again first; then received events still stored
	 * are applied and the log is delivered.
	 */
	public JSONArray synchronize(boolean[] force) {
		if (force.length > 0 && force[0]) {
			DBSyncModulesContainer.publishExistingData();
		}
		executeStoredEvents();
		return syncWithSubscribers();
	}

	public static JSONArray syncWithSubscribers() {
		return syncWithSubscribers(new JSONObject());
	}

	/**
	 * Delivers the pending events to each product this server distributes to, or to PRODUCT_ID
	 * only when given. One entry a product: {PRODUCT_ID, DELIVERED_EVENT_ID}, or EXCEPTION.
	 */
	public static synchronized JSONArray syncWithSubscribers(JSONObject params) {
		JSONArray result = new JSONArray();
		List<Long> products;
		try {
			products = DBSyncModulesContainer.getProducts(DBSyncModulesContainer.DISTRIBUTION);
		} catch (Exception e) {
			out.log(Level.SEVERE, "Unable to read the DB sync distribution", e);
			result.put(new JSONObject().put("EXCEPTION", String.valueOf(e.getMessage())));
			return result;
		}
		for (Long productId : products) {
			if (params.has("PRODUCT_ID") && params.getLong("PRODUCT_ID") != productId) {
				continue;
			}
			JSONObject status = new JSONObject().put("PRODUCT_ID", productId);
			try {
				status.put("DELIVERED_EVENT_ID", deliver(productId));
			} catch (Exception e) {
				out.log(Level.WARNING, "Unable to deliver DB sync events to product " + productId, e);
				status.put("EXCEPTION", String.valueOf(e.getMessage()));
			}
			result.put(status);
		}
		return result;
	}

	/**
	 * The last event received from the product, or null when this server is not subscribed to it.
	 */
	protected static Long getLastReceivedEventId(Long productId) throws Exception {
		return DBSyncModulesContainer.getLastEventId(DBSyncModulesContainer.SUBSCRIPTION, productId);
	}

	static void syncInBackground() {
		BACKGROUND.submit(() -> syncWithSubscribers());
	}

	/**
	 * Sends the product its events after the last one it received, a batch at a time.
	 */
	private static long deliver(Long productId) throws Exception {
		Long delivered = DBSyncModulesContainer.getLastEventId(DBSyncModulesContainer.DISTRIBUTION, productId);
		long last = delivered == null ? 0 : delivered;
		MSSPDistributorImpl distributor = getDistributor();
		while (true) {
			JSONArray events = DBSyncLogHandler.getEvents(last, BATCH_SIZE);
			if (events.isEmpty()) {
				return last;
			}
			JSONArray toSend = filterEvents(distributor, productId, events);
			if (!toSend.isEmpty()) {
				Properties params = new Properties();
				params.put("EVENTS", toSend.toString());
				RestAPI restAPI = new RestAPI();
				restAPI.execute(productId, "DB_SYNC_RECEIVE_EVENTS", params);
				JSONObject response = restAPI.getResponseJSON();
				if (response == null || !"SUCCESS".equals(response.optString("STATUS"))) {
					throw new Exception("Product " + productId + " did not take the events: " + restAPI.getResponseText());
				}
			}
			last = events.getJSONObject(events.length() - 1).getLong("EVENT_ID");
			DBSyncModulesContainer.setLastEventId(DBSyncModulesContainer.DISTRIBUTION, productId, last);
		}
	}

	/**
	 * The events as the distributor lets them go to the product; an event meant for another
	 * product only does not go.
	 */
	static JSONArray filterEvents(MSSPDistributorImpl distributor, Long productId, JSONArray events) {
		JSONArray filtered = new JSONArray();
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = new JSONObject(events.getJSONObject(i).toString());
			if (event.has("TARGET_PRODUCT_ID") && event.getLong("TARGET_PRODUCT_ID") != productId) {
				continue;
			}
			JSONObject distributable = distributor.checkAndDistribute(productId, event);
			if (distributable != null) {
				filtered.put(distributable);
			}
		}
		return filtered;
	}

	/**
	 * Stores the events received from the product, applies them and records the last one.
	 * {STATUS, LAST_EVENT_ID, EXECUTED_ROWS, FAILED_ROWS}.
	 */
	protected static JSONObject receive(Long productId, JSONArray events) throws Exception {
		long last = 0;
		for (int i = 0; i < events.length(); i++) {
			last = Math.max(last, events.getJSONObject(i).getLong("EVENT_ID"));
		}
		JSONObject result;
		synchronized (EXECUTION_LOCK) {
			getSubscriber().storeBatchEvents(events);
			result = executeStoredEvents();
		}
		if (productId != null && last > 0) {
			DBSyncModulesContainer.setLastEventId(DBSyncModulesContainer.SUBSCRIPTION, productId, last);
		}
		result.put("STATUS", "SUCCESS");
		result.put("LAST_EVENT_ID", last);
		return result;
	}

	/**
	 * Applies the stored events in event order, a batch at a time, then removes them. Rows that
	 * fail are logged and counted.
	 */
	protected static JSONObject executeStoredEvents() {
		synchronized (EXECUTION_LOCK) {
			return executeStoredEvents(getSubscriber());
		}
	}

	private static JSONObject executeStoredEvents(MSSPSubscriberImpl subscriber) {
		ExecutorImpl executor = getExecutor();
		int executed = 0;
		int failed = 0;
		try {
			int offset = 0;
			JSONArray batch;
			while (!(batch = subscriber.getBatchEventsToExecute(offset, BATCH_SIZE)).isEmpty()) {
				for (int i = 0; i < batch.length(); i++) {
					JSONArray rows = batch.getJSONObject(i).getJSONArray("ROWS");
					for (int j = 0; j < rows.length(); j++) {
						Publisher.setOrigin(rows.getJSONObject(j).optString("PUBLISHER_PRODUCT_TAG_NAME", null));
						String status;
						try {
							status = executor.execute(rows.getJSONObject(j));
						} catch (Exception e) {
							status = e.toString();
						} finally {
							Publisher.setOrigin(null);
						}
						if ("success".equals(status)) {
							executed++;
						} else {
							failed++;
							out.log(Level.INFO, "DB sync row not applied ({0}): {1}", new Object[] { status, rows.getJSONObject(j) });
						}
					}
				}
				offset += batch.length();
			}
		} finally {
			subscriber.deleteBatchEvents();
		}
		return new JSONObject().put("EXECUTED_ROWS", executed).put("FAILED_ROWS", failed);
	}

	/**
	 * Web action: takes the events another product delivers (EVENTS, sent with its PRODUCT_NAME).
	 */
	public String receiveEvents(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result;
		try {
			Long productId = CommonUtil.getProductId(request.getParameter("PRODUCT_NAME"));
			result = receive(productId, new JSONArray(request.getParameter("EVENTS")));
		} catch (Exception e) {
			out.log(Level.WARNING, "Unable to take DB sync events", e);
			result = new JSONObject().put("STATUS", "FAILURE").put("MESSAGE", String.valueOf(e.getMessage()));
		}
		CommonUtil.setResponseJSON(response, result);
		return null;
	}

	/**
	 * Web action: the events after LAST_EVENT_ID that the asking product (PRODUCT_NAME) is to get,
	 * at most a batch: {EVENTS, LAST_EVENT_ID of the last event looked at}.
	 */
	public String getEvents(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			Long productId = CommonUtil.getProductId(request.getParameter("PRODUCT_NAME"));
			long after = Long.parseLong(request.getParameter("LAST_EVENT_ID"));
			JSONArray events = DBSyncLogHandler.getEvents(after, BATCH_SIZE);
			result.put("EVENTS", filterEvents(getDistributor(), productId, events));
			result.put("LAST_EVENT_ID", events.isEmpty() ? after : events.getJSONObject(events.length() - 1).getLong("EVENT_ID"));
			result.put("STATUS", "SUCCESS");
		} catch (Exception e) {
			out.log(Level.WARNING, "Unable to give DB sync events", e);
			result.put("STATUS", "FAILURE").put("MESSAGE", String.valueOf(e.getMessage()));
		}
		CommonUtil.setResponseJSON(response, result);
		return null;
	}
}
