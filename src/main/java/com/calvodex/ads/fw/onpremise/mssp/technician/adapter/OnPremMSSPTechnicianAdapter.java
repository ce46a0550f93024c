package com.calvodex.ads.fw.onpremise.mssp.technician.adapter;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.mssp.util.MSSPClientUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Technicians of the MSSP: a technician is an account of the MSSP, delegated to chosen clients
 * (or all of them) and created in each of those clients (API SYNC_TECHNICIAN, the client's
 * ClientTechnicianAPI.syncTechnician). The clients are called in parallel.
 */
public class OnPremMSSPTechnicianAdapter {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * A technician request: its parameters {userDetails [{domainName, userList}], SELECTED_ROLES
	 * (a role name), PASSWORD, EMAIL_ID, clientDelegations [{CLIENT_ID, OPERATION}],
	 * isAllClientsSelected}, the response being built, and the threads to call clients on.
	 */
	public static class Params {
		private final JSONObject params;
		private final ResponseBuilder responseBuilder;
		private ExecutorService executorService;

		public Params(JSONObject params, ResponseBuilder responseBuilder) {
			this.params = params;
			this.responseBuilder = responseBuilder;
		}

		public void setExecutorService(ExecutorService executorService) {
			this.executorService = executorService;
		}
	}

	/**
	 * Creates the technician here, delegates it to the chosen clients and creates it in them. The
	 * response holds each client's reply by client name.
	 */
	public void addTechnician(Params request) throws Exception {
		JSONObject params = request.params;
		JSONArray userDetails = params.getJSONArray("userDetails");
		JSONObject local = new JSONObject().put("userDetails", userDetails);
		if (params.has("SELECTED_ROLES")) {
			local.put("SELECTED_ROLES", AuthUtil.getRoleId(params.getString("SELECTED_ROLES")).toString());
		}
		for (String key : new String[] { "PASSWORD", "EMAIL_ID" }) {
			if (params.has(key)) {
				local.put(key, params.getString(key));
			}
		}
		JSONObject created = CentralisedTechnicianHandler.getInstance().addTechnician(local, I18N.getInstance().getBundle(Locale.getDefault()));
		if (created.getInt("STATUS_CODE") != 0) {
			request.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(created.getInt("STATUS_CODE")));
			return;
		}
		boolean allClients = params.optBoolean("isAllClientsSelected");
		JSONArray delegations = params.optJSONArray("clientDelegations") != null ? params.getJSONArray("clientDelegations") : new JSONArray();
		OnPremMSSPTechnicianUtil.updateClientTechnicianMappingDetails(userDetails, delegations, null, allClients, "ADD");
		List<Long> clients = new ArrayList<>();
		if (allClients) {
			clients.addAll(MSSPClientUtil.getClientsIDList());
		} else {
			for (int i = 0; i < delegations.length(); i++) {
				if ("ADD".equalsIgnoreCase(delegations.getJSONObject(i).optString("OPERATION"))) {
					clients.add(delegations.getJSONObject(i).getLong("CLIENT_ID"));
				}
			}
		}
		Map<Long, Future<JSONObject>> replies = new LinkedHashMap<>();
		for (Long clientId : clients) {
			replies.put(clientId, request.executorService.submit(() -> syncTechnician(clientId, params)));
		}
		JSONObject clientResponses = new JSONObject();
		boolean allSynced = true;
		for (Map.Entry<Long, Future<JSONObject>> reply : replies.entrySet()) {
			JSONObject clientReply = reply.getValue().get();
			allSynced &= "0".equals(clientReply.optString("STATUS_CODE", "0")) && !clientReply.has("ERROR");
			clientResponses.put(CommonUtil.getProductName(reply.getKey()), new JSONObject().put("OPERATION", "SYNC").put("RESPONSE", clientReply));
		}
		OnPremMSSPTechnicianUtil.updateClientTechnicianSyncStatus(userDetails, clientResponses);
		OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
		request.responseBuilder.setResponse(clientResponses);
		request.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(allSynced ? 0 : 7425));
	}

	/**
	 * The client's reply to the sync of the new technician, or {ERROR, STATUS_CODE 7425} when it
	 * gave none.
	 */
	private static JSONObject syncTechnician(Long clientId, JSONObject params) {
		try {
			Properties request = new Properties();
			request.put("ACTIONS", new JSONArray().put("ADD").toString());
			request.put("userDetails", params.getJSONArray("userDetails").toString());
			for (String key : new String[] { "SELECTED_ROLES", "PASSWORD", "EMAIL_ID" }) {
				if (params.has(key)) {
					request.put(key, params.getString(key));
				}
			}
			RestAPI restAPI = new RestAPI();
			restAPI.execute(clientId, "SYNC_TECHNICIAN", request);
			JSONObject reply = restAPI.getResponseJSON();
			if (reply == null) {
				throw new Exception("No JSON reply: " + restAPI.getResponseText());
			}
			return reply;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Client " + clientId + " did not take the technician", e);
			return new JSONObject().put("ERROR", String.valueOf(e.getMessage())).put("STATUS_CODE", "7425").put("RESPONSE", new JSONObject());
		}
	}
}
