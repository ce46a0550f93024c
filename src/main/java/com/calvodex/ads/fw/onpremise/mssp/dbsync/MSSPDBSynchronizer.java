package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Synchronizes the MSSP with one client: fetches the client's events after the last one received
 * (API DB_SYNC_GET_EVENTS) and applies them, then delivers this server's pending events to it.
 */
public class MSSPDBSynchronizer extends DBSynchronizer {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * [{PRODUCT_ID, FETCH_STATUS, EXEC_STATUS, DELIVERY}]. A client not subscribed to yet is
	 * fetched from its first event only with force.
	 */
	public JSONArray synchronize(Long clientId, boolean[] force) {
		JSONObject status = new JSONObject().put("PRODUCT_ID", clientId);
		String fetchStatus = "success";
		String execStatus = "success";
		try {
			Long last = getLastReceivedEventId(clientId);
			if (last == null && !(force.length > 0 && force[0])) {
				throw new Exception("Not subscribed to the events of client " + clientId);
			}
			long after = last == null ? 0 : last;
			while (true) {
				Properties params = new Properties();
				params.put("LAST_EVENT_ID", String.valueOf(after));
				RestAPI restAPI = new RestAPI();
				restAPI.execute(clientId, "DB_SYNC_GET_EVENTS", params);
				JSONObject response = restAPI.getResponseJSON();
				if (response == null || !"SUCCESS".equals(response.optString("STATUS"))) {
					throw new Exception("Client " + clientId + " gave no events: " + restAPI.getResponseText());
				}
				long next = response.getLong("LAST_EVENT_ID");
				JSONArray events = response.getJSONArray("EVENTS");
				if (!events.isEmpty()) {
					JSONObject result = receive(clientId, events);
					if (result.getInt("FAILED_ROWS") > 0) {
						execStatus = "failure";
					}
				}
				DBSyncModulesContainer.storeSubscriptionDetails(clientId.toString(), String.valueOf(next));
				if (next <= after) {
					break;
				}
				after = next;
			}
		} catch (Exception e) {
			out.log(Level.WARNING, "Unable to fetch the DB sync events of client " + clientId, e);
			fetchStatus = "failure";
			status.put("FETCH_ERROR", String.valueOf(e.getMessage()));
		}
		status.put("FETCH_STATUS", fetchStatus);
		status.put("EXEC_STATUS", execStatus);
		status.put("DELIVERY", syncWithSubscribers(new JSONObject().put("PRODUCT_ID", clientId)));
		return new JSONArray().put(status);
	}
}
