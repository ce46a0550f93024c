/*
 * Passes integration-settings change events for a client product to the on-premise client adapter.
 * For removal, preRemove disables the client's license and applies a free license before calling
 * the adapter's deleteClient, and postRemove stores product details and then runs
 * deleteClientOnSuccess. For updates, preUpdate checks the sequence number and then adds or edits
 * the client, and postUpdate runs the matching success step. The pre hooks let exceptions
 * propagate, while the post hooks log and swallow them.
 */
package com.calvodex.ads.fw.onpremise.mssp.manageclients.integration;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.integration.IntegrationConstants;
import com.calvodex.ads.fw.integration.IntegrationSettingsChangeListener;
import com.calvodex.ads.fw.onpremise.mssp.integration.MSSPIntegrationUtil;
import com.calvodex.ads.fw.onpremise.mssp.license.MSSPLicenseUtil;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremMSSPIntegrationChangeListenerImpl implements IntegrationSettingsChangeListener, IntegrationConstants{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public boolean preRemove(JSONObject settings) throws Exception {
		long clientID = settings.optLong("PRODUCT_ID");
		// A failed license disable stops the removal with status 70013, so the adapter's
		// deleteClient is never reached; a free license is applied only after a successful
		// disable.
		if(!MSSPLicenseUtil.disableLicense(clientID)) {
			LOGGER.log(Level.SEVERE, "Unable To Delete Client License");   
			throw (BaseStatusCode) BaseStatusCode.getBaseStatusCode(70013);
		}			
		else {
			MSSPLicenseUtil.applyFreeLicenseForClient(clientID);
		}
		OnPremMSSPClientUtil.getOnPremClientAdapter().deleteClient(settings);
		return true;
	}

	public void postRemove(JSONObject settings) {
		try {
			CommonUtil.storeProductDetails(new Boolean[0]);
			OnPremMSSPClientUtil.getOnPremClientAdapter().deleteClientOnSuccess(settings);
		} 
		catch (Exception exception) {
			LOGGER.log(Level.INFO,"Exception occurred in OnPremMSSPIntegrationChangeListenerImpl.postRemove().",exception);
		}	
	}

	public boolean preUpdate(JSONObject settings) throws Exception {
		if(!MSSPIntegrationUtil.hasValidSequenceNo(settings)) {
			// The exception message is a JSON string whose STATUS_MESSAGE holds a resource key
			// rather than display text.
			String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.invalid_product_details").toString();
			throw new Exception (failureMsg);
		}
		
		// UPDATE_TYPE must be present because getString throws otherwise; any value other than
		// "save" (case-insensitive) is handled as an edit.
		if (settings.getString("UPDATE_TYPE").equalsIgnoreCase("save")) {
			OnPremMSSPClientUtil.getOnPremClientAdapter().addClient(settings);
		}
		else {
			OnPremMSSPClientUtil.getOnPremClientAdapter().editClient(settings);
		}
		return true;
	}

	public void postUpdate(JSONObject settings) {
		try {
			CommonUtil.storeProductDetails(new Boolean[0]);
			// This uses the same save/edit split as preUpdate, so each add or edit gets its
			// matching success step.
			String updateType=settings.getString("UPDATE_TYPE");
			if (updateType.equalsIgnoreCase("save")) {
				OnPremMSSPClientUtil.getOnPremClientAdapter().addClientOnSuccess(settings);
			}
			else {
				OnPremMSSPClientUtil.getOnPremClientAdapter().editClientOnSuccess(settings);
			}
		} 
		catch (Exception exception) {
			LOGGER.log(Level.INFO,"Exception occurred in OnPremMSSPIntegrationChangeListenerImpl.postUpdate().",exception);
		}	
	}

}
