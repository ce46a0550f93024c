package com.calvodex.ads.fw.onpremise.mssp.manageclients.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.mssp.constants.MSSPClientStatus;
import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.adapter.OnPremMSSPClientAdapter;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.adapter.OnPremMSSPClientAdapterImpl;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MSSP's clients: FwMSSPClients (CLIENT_ID, the client's product id; NAME, EMAIL, STATUS),
 * FwMSSPClientsVsADSProducts (MSSP_PRODUCT_ID, the client; ADS_PRODUCT_ID, the product it is a
 * client of), and the client rows of the MSSP tables. The client id list is kept in the cache
 * under MSSP_CLIENTS.
 */
public class OnPremMSSPClientUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static final String CLIENTS = "FwMSSPClients";
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	/** The client rows to remove with a client, by the column that names it. */
	private static final String[][] CLIENT_TABLES = { { "FwMSSPClientComponentTechnicianDetails", null }, { "FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID" },
			{ "FwMSSPClientTechnicianMapping", "CLIENT_ID" }, { "FwMSSPClientLicenseSummary", "CLIENT_ID" }, { "FwMSSPClientLicenseDetails", "CLIENT_ID" },
			{ "FwMSSPClientsVsADSProducts", "MSSP_PRODUCT_ID" }, { CLIENTS, "CLIENT_ID" } };

	private OnPremMSSPClientUtil() {
	}

	public static OnPremMSSPClientAdapter getOnPremClientAdapter() {
		return new OnPremMSSPClientAdapterImpl();
	}

	/**
	 * NAME is needed and unique among the clients; EMAIL, when given, must be a mail address.
	 * Refusals throw with the JSON {STATUS_MESSAGE}.
	 */
	public static void validate(JSONObject settings) throws Exception {
		String name = settings.optString("NAME", "").trim();
		if (name.isEmpty()) {
			throw refusal("ads.mssp.integration.manageclients.invalid_name");
		}
		String email = settings.optString("EMAIL", "");
		if (!email.isEmpty() && !EMAIL.matcher(email).matches()) {
			throw refusal("ads.mssp.integration.manageclients.invalid_email");
		}
		Iterator<Row> rows = DataAccess.get(CLIENTS, new Criteria(Column.getColumn(CLIENTS, "NAME"), name, QueryConstants.EQUAL, false)).getRows(CLIENTS);
		while (rows.hasNext()) {
			if (!rows.next().get("CLIENT_ID").equals(settings.optLong("PRODUCT_ID"))) {
				throw refusal("ads.mssp.integration.manageclients.name_exists");
			}
		}
	}

	private static Exception refusal(String messageKey) {
		return new Exception(new JSONObject().put("STATUS_MESSAGE", messageKey).toString());
	}

	/**
	 * Records the new client as in progress until its integration succeeds.
	 */
	public static void addClient(JSONObject settings) throws DataAccessException {
		DataObject dataObject = new WritableDataObject();
		Row client = new Row(CLIENTS);
		client.set("CLIENT_ID", settings.getLong("PRODUCT_ID"));
		client.set("NAME", settings.getString("NAME").trim());
		client.set("EMAIL", settings.optString("EMAIL", ""));
		client.set("STATUS", "IN_PROGRESS");
		dataObject.addRow(client);
		Row mapping = new Row("FwMSSPClientsVsADSProducts");
		mapping.set("MSSP_PRODUCT_ID", settings.getLong("PRODUCT_ID"));
		mapping.set("ADS_PRODUCT_ID", settings.optLong("ADS_PRODUCT_ID", CommonUtil.getProductId()));
		dataObject.addRow(mapping);
		DataAccess.add(dataObject);
		refreshClientsCache();
	}

	public static void editClient(JSONObject settings) throws DataAccessException {
		DataObject client = DataAccess.get(CLIENTS, new Criteria(Column.getColumn(CLIENTS, "CLIENT_ID"), settings.getLong("PRODUCT_ID"), QueryConstants.EQUAL));
		if (client.isEmpty()) {
			throw new IllegalArgumentException("No MSSP client " + settings.getLong("PRODUCT_ID"));
		}
		Row row = client.getFirstRow(CLIENTS);
		row.set("NAME", settings.getString("NAME").trim());
		row.set("EMAIL", settings.optString("EMAIL", ""));
		client.updateRow(row);
		DataAccess.update(client);
	}

	public static void updateClientStatus(long clientId, String status) throws DataAccessException {
		DataObject client = DataAccess.get(CLIENTS, new Criteria(Column.getColumn(CLIENTS, "CLIENT_ID"), clientId, QueryConstants.EQUAL));
		if (!client.isEmpty()) {
			Row row = client.getFirstRow(CLIENTS);
			row.set("STATUS", status);
			// STATUS_ID numbers the states of MSSPClientStatus; other states (IN_PROGRESS) have none.
			row.set("STATUS_ID", Arrays.stream(MSSPClientStatus.values()).filter(state -> state.name().equals(status)).findFirst().map(MSSPClientStatus::getStatusId).orElse(null));
			client.updateRow(row);
			DataAccess.update(client);
		}
	}

	/**
	 * Reloads the client id list kept in the cache.
	 */
	public static void refreshClientsCache() throws DataAccessException {
		List<Long> clientIds = new ArrayList<>();
		DataAccess.get(CLIENTS, (Criteria) null).getRows(CLIENTS).forEachRemaining(row -> clientIds.add((Long) row.get("CLIENT_ID")));
		CacheHandler.put("MSSP_CLIENTS", clientIds);
	}

	/**
	 * Removes the client and its rows of the MSSP tables.
	 */
	public static void removeClient(long clientId) throws DataAccessException {
		List<Object> componentIds = new ArrayList<>();
		DataAccess.get("FwMSSPCLIENTCOMPONENTDETAILS", new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientId, QueryConstants.EQUAL))
				.getRows("FwMSSPCLIENTCOMPONENTDETAILS").forEachRemaining(row -> componentIds.add(row.get("COMPONENT_ID")));
		for (String[] table : CLIENT_TABLES) {
			if (table[1] == null) {
				if (!componentIds.isEmpty()) {
					DataAccess.delete(new Criteria(Column.getColumn(table[0], "COMPONENT_ID"), componentIds.toArray(), QueryConstants.IN));
				}
			} else {
				DataAccess.delete(new Criteria(Column.getColumn(table[0], table[1]), clientId, QueryConstants.EQUAL));
			}
		}
		refreshClientsCache();
	}

	/**
	 * The client's state from its last health check.
	 */
	public static String getClientStatus(Long clientId) {
		JSONArray healthData = HealthDataStore.getInstance().getProductHealthData(clientId).getJSONObject(0).optJSONArray(clientId.toString());
		return getClientStatus(clientId, healthData);
	}

	/**
	 * From the health entries (the client's server first, then its components): UNREACHABLE when
	 * the server does not answer, INCOMPATIBLE when it runs another build than this server,
	 * PARTIALLY_REACHABLE when a component does not answer, else SUCCESS.
	 */
	public static String getClientStatus(Long clientId, JSONArray healthData) {
		if (healthData == null || healthData.isEmpty() || !healthData.getJSONObject(0).optBoolean("IS_REACHABLE")) {
			return "UNREACHABLE";
		}
		String buildNumber = healthData.getJSONObject(0).optString("BUILD_NUMBER");
		if (!buildNumber.isEmpty() && !buildNumber.equals(CommonUtil.getBuildNumber())) {
			logger.log(Level.INFO, "Client {0} runs build {1}", new Object[] { clientId, buildNumber });
			return "INCOMPATIBLE";
		}
		return getUnreachableComponentsCount(healthData) > 0 ? "PARTIALLY_REACHABLE" : "SUCCESS";
	}

	/**
	 * The components (entries after the first) that do not answer.
	 */
	public static int getUnreachableComponentsCount(JSONArray healthData) {
		int count = 0;
		for (int i = 1; i < healthData.length(); i++) {
			if (!healthData.getJSONObject(i).optBoolean("IS_REACHABLE")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * This server is a client of an MSSP: the MSSP_SUPPORT feature of another product is enabled.
	 */
	public static boolean isMSSPIntegrated() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "MSSP_SUPPORT", QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSFeatures", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("ADSFeatures", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL));
			return !DataAccess.get("ADSFeatures", criteria).isEmpty();
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Unable to read the MSSP integration", e);
			return false;
		}
	}
}
