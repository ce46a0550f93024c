/*
 * Base of the client-side technician operations. getResult parses the request into handler
 * parameters, passes them with a resource bundle to the subclass's handle, and writes the result
 * wrapped under RESPONSE. Each subclass supplies only handle. The operation string decides whether
 * technician IDs are looked up.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.client.api;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A technician operation the MSSP asks of this client: userDetails, SELECTED_ROLES (a role name),
 * PASSWORD, EMAIL_ID, productDelegations (the formatted product list) or action (enable,
 * disable). The answer is {RESPONSE: the operation's result} with its status.
 */
abstract class ClientTechnicianRequest {

	final ClientTechnicianAPI owner;
	final HttpServletRequest request;
	final HttpServletResponse response;
	final String operation;

	ClientTechnicianRequest(ClientTechnicianAPI owner, HttpServletRequest request, HttpServletResponse response, String operation) {
		this.owner = owner;
		this.request = request;
		this.response = response;
		this.operation = operation;
	}

	abstract JSONObject handle(CentralisedTechnicianHandler handler, JSONObject params, ADSResourceBundle resourceBundle) throws Exception;

	/**
	 * The result is both written to the response and returned. If getParams or handle throws,
	 * nothing is written here.
	 */
	public JSONObject getResult() throws Exception {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		JSONObject result = handle(CentralisedTechnicianHandler.getInstance(), getParams(), I18N.getInstance().getBundle(requestHandler.getLocale()));
		ResponseBuilder responseBuilder = new ResponseBuilder();
		responseBuilder.addKeyPair("RESPONSE", result);
		// A result without STATUS_CODE gives status 0. Otherwise its code is mapped through
		// BaseStatusCode.
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(result.optInt("STATUS_CODE", 0)));
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return result;
	}

	private JSONObject getParams() throws Exception {
		JSONObject params = new JSONObject();
		// userDetails is required: a missing or non-array value throws before any handler call.
		JSONArray userDetails = new JSONArray(request.getParameter("userDetails"));
		params.put("userDetails", userDetails);
		params.put("OPERATION", operation);
		if (request.getParameter("SELECTED_ROLES") != null) {
			// The role name is turned into its role ID text, the same way the MSSP adapter
			// converts it for its own local add.
			params.put("SELECTED_ROLES", AuthUtil.getRoleId(request.getParameter("SELECTED_ROLES")).toString());
		}
		for (String key : new String[] { "PASSWORD", "EMAIL_ID" }) {
			if (request.getParameter(key) != null) {
				params.put(key, request.getParameter(key));
			}
		}
		if (request.getParameter("productDelegations") != null) {
			params.put("productDelegations", new JSONArray(request.getParameter("productDelegations")));
		}
		// This comparison is case-sensitive, so an operation of "add" would still get
		// TECHNICIAN_IDS.
		if (!operation.equals("ADD")) {
			params.put("TECHNICIAN_IDS", TechnicianUtil.getTechnicianIDs(userDetails));
		}
		if (request.getParameter("action") != null) {
			// IS_ENABLED is stored as the text "true" or "false", not as a boolean.
			params.put("IS_ENABLED", String.valueOf(request.getParameter("action").equalsIgnoreCase("enable")));
		}
		return params;
	}
}
