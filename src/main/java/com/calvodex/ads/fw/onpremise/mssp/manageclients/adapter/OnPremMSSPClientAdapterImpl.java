package com.calvodex.ads.fw.onpremise.mssp.manageclients.adapter;

import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.onpremise.mssp.integration.MSSPIntegrationUtil;
import com.calvodex.ads.fw.onpremise.mssp.license.ClientLicenseHandler;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.onpremise.mssp.reverseproxy.MSSPReverseProxyProvider;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle hooks for on-premise MSSP clients. The integration listener calls addClient or
 * editClient before an update is saved, and the matching OnSuccess method after it. It calls
 * deleteClient before a removal and deleteClientOnSuccess after it.
 */
public class OnPremMSSPClientAdapterImpl implements OnPremMSSPClientAdapter {

	/**
	 * Not supported by this adapter; always returns null.
	 * @throws Exception 
	 */
	public JSONArray getClientList() throws Exception {
		return null;
	}

	/**
	 * Validates the given client details and adds the client.
	 * 
	 * @param productSettings
	 * @return the given productSettings
	 * @throws Exception
	 */
	@Override
	public JSONObject addClient(JSONObject productSettings) throws Exception {
		OnPremMSSPClientUtil.validate(productSettings);
		OnPremMSSPClientUtil.addClient(productSettings);
		return productSettings;
	}
	
	/**
	 * the function is EXECUTED AFTER the client is successfully added.
	 * 
	 * updates the client status as success.
	 * fetches and updates the license details from the client.
	 * clears the technician table structure cache.
	 * reloads the client component and component technician details and the clients cache.
	 * fetches and updates the DB sync details from the client.
	 * 
	 * @param productSettings
	 * @throws Exception
	 */
	@Override
	public void addClientOnSuccess(JSONObject productSettings) throws Exception {
		// PRODUCT_ID must be present, or getLong throws before any step runs. The client status is
		// set first, so a later failing step leaves the client marked SUCCESS.
		OnPremMSSPClientUtil.updateClientStatus(productSettings.getLong("PRODUCT_ID"), "SUCCESS");
		ClientLicenseHandler.getAndUpdateLicenseDetailsFromClient(productSettings.getInt("PRODUCT_ID"));
		// The technician table structure cache is cleared before the component and technician
		// details are reloaded below.
		ClientTableStructureHandler.removeTableStructureFromCache(new TableUniqueIdentifier("MANAGE_MSSP_TECHNICIAN"));
		OnPremMSSPUtil.loadClientComponentDetails();
		OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
		OnPremMSSPClientUtil.refreshClientsCache(); 
		OnPremMSSPUtil.getAndUpdateDBSyncDetailsFromClient(productSettings.getLong("PRODUCT_ID"));
	}
	
	/**
	 * the function is EXECUTED AFTER the client is not successfully added.
	 * 
	 * if product_id is available in productSettings, removes the client.
	 * 
	 * @throws Exception 
	 */
	
	@Override
	public void addClientOnFailure(JSONObject productSettings) throws Exception {
		// Without this check, getLong would throw when the client never got an id.
		if(productSettings.has("PRODUCT_ID")) {
			OnPremMSSPClientUtil.removeClient(productSettings.getLong("PRODUCT_ID"));
		}
		
	}
	
	/**
	 * Validates the given client details and saves the modified client.
	 * 
	 * @param productSettings
	 * @return the given productSettings
	 * @throws Exception 
	 */
	@Override
	public JSONObject editClient(JSONObject productSettings) throws Exception {
		OnPremMSSPClientUtil.validate(productSettings);
		OnPremMSSPClientUtil.editClient(productSettings);
		return productSettings;
	}
	
	/**
	 * the function is EXECUTED AFTER the modified client is saved.
	 * 
	 *  updates the ADS product, sets the client status as SUCCESS and clears the technician table structure cache.
	 * 
	 * @param productSettings
	 * @throws Exception 
	 */
	@Override
	public void editClientOnSuccess(JSONObject productSettings) throws Exception {
		MSSPIntegrationUtil.updateADSProduct(productSettings);
		OnPremMSSPClientUtil.updateClientStatus(productSettings.getLong("PRODUCT_ID"), "SUCCESS");
		ClientTableStructureHandler.removeTableStructureFromCache(new TableUniqueIdentifier("MANAGE_MSSP_TECHNICIAN"));
		
	}

	/**
	 * the function is EXECUTED BEFORE the client is deleted. Nothing to do here.
	 * 
	 * @throws Exception 
	 */
	@Override
	public void deleteClient(JSONObject productSettings) throws Exception {
	}
	
	/**
	 * the function is EXECUTED AFTER the client is successfully deleted.
	 * 
	 * removes the client and its reverse proxy configuration, clears the technician table structure cache
	 * and reloads the client component and component technician details and the clients cache.
	 * 
	 * @throws Exception
	 */
	@Override
	public void deleteClientOnSuccess(JSONObject productSettings) throws Exception {
		// getLong throws when PRODUCT_ID is absent, so the reverse proxy cleanup below is reached
		// only with a real id. Its optLong then never falls back to 0.
		OnPremMSSPClientUtil.removeClient(productSettings.getLong("PRODUCT_ID")); 
		MSSPReverseProxyProvider.removeClientConfig(productSettings.optLong("PRODUCT_ID"));
		ClientTableStructureHandler.removeTableStructureFromCache(new TableUniqueIdentifier("MANAGE_MSSP_TECHNICIAN"));
		OnPremMSSPUtil.loadClientComponentDetails();
		OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
		OnPremMSSPClientUtil.refreshClientsCache();
	}
	
}
