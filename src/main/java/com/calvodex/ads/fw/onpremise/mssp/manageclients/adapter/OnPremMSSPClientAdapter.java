package com.calvodex.ads.fw.onpremise.mssp.manageclients.adapter;

import org.json.JSONObject;

/**
 * The steps of adding, editing and removing an MSSP client, around the change of its integration
 * settings {PRODUCT_ID, NAME, EMAIL, ...}.
 */
public interface OnPremMSSPClientAdapter {

	JSONObject addClient(JSONObject productSettings) throws Exception;

	void addClientOnSuccess(JSONObject productSettings) throws Exception;

	void addClientOnFailure(JSONObject productSettings) throws Exception;

	JSONObject editClient(JSONObject productSettings) throws Exception;

	void editClientOnSuccess(JSONObject productSettings) throws Exception;

	void deleteClient(JSONObject productSettings) throws Exception;

	void deleteClientOnSuccess(JSONObject productSettings) throws Exception;
}
