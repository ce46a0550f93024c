/*
 * Answers the MSSP's technician-update request on this client: the overriding handle passes the
 * request parameters and resource bundle to the centralised technician handler's updateTechnician
 * and returns its JSON reply.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.client.api;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The MSSP's request to this client: technician updated.
 */
public class ClientUpdateTechnicianRequest extends ClientTechnicianRequest {

	public ClientUpdateTechnicianRequest(ClientTechnicianAPI owner, HttpServletRequest request, HttpServletResponse response, String operation) {
		super(owner, request, response, operation);
	}

	@Override
	JSONObject handle(CentralisedTechnicianHandler handler, JSONObject params, ADSResourceBundle resourceBundle) {
		// The handler's reply is returned as it is, with no status check or change here.
		return handler.updateTechnician(params, resourceBundle);
	}
}
