/*
 * Handles the lifecycle hooks for integrated products: checks and cleanup before and after a
 * product is removed, and checks and cache refreshes before and after its settings are updated.
 * Removal first clears host, device, search-engine and IP-restriction state, then drops HA,
 * report, favourite, SSO, reverse-proxy and bundle records. Update first rejects unsupported
 * targets by throwing an Exception whose message is a JSON STATUS_MESSAGE, then marks the product
 * as being updated and registers it with the search engine. postUpdate refreshes the dependent
 * caches and clears that mark in its finally block. The static flag and product name are shared by
 * all callers, and isUpdatingProduct reads them.
 */
package com.calvodex.log360.client.admin;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.ha.HAClusterHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.integration.IntegrationSettingsChangeListener;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.reports.ReportsHandler;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.util.ProductComponentUtil;
import com.calvodex.log360.server.ProductActivation.ProductActivationHandler;
import com.calvodex.log360.server.compliance.ComplianceImpl;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.domain.HostHandler;
import com.calvodex.log360.server.util.Log360Util;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationChangeListenerImpl implements IntegrationSettingsChangeListener{
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Raised in preUpdate once its checks pass, and lowered in postUpdate's finally block; it is
	 * read only together with productTobeUpdated.
	 */
	private static AtomicBoolean isUpdatingProduct = new AtomicBoolean(false);
	private static String productTobeUpdated = null;
	private static JSONObject featureDetails = null;
	
	public static void setproductTobeUpdated(String productName){
		productTobeUpdated = productName;
	}
	
	public static String getProductTobeUpdated(){
		return productTobeUpdated;
	}
	
	public static void setUpdatingProduct(boolean status) {
		isUpdatingProduct.set(status);
	}
	
	/**
	 * Reports true only when a product name is recorded and matches case-insensitively and the
	 * flag is set, so a null or different name, for example a query for "X" while "Y" is updating,
	 * gives false.
	 */
	public static boolean isUpdatingProduct(String productName) {
		if((getProductTobeUpdated() != null) && getProductTobeUpdated().equalsIgnoreCase(productName)){
			return isUpdatingProduct.get();
		}
		return false;
	}

	@Override
	public boolean preRemove(JSONObject settings) throws Exception {
		// optLong gives 0 when PRODUCT_ID is absent, but the getLong on the next line but one
		// throws in that case, so a missing id still fails this method.
		Long productId = settings.optLong("PRODUCT_ID");
		HostHandler.deleteAssociateHostDetails(productId);
		DeviceManagementUtil.removeDeviceStatus(settings.getLong("PRODUCT_ID"));
		if("CalvoDex EventLog Analyzer".equals(CommonUtil.getProductName(String.valueOf(productId)))) {
			ProductComponentUtil.clearChildComponentsCache();
			ComplianceImpl.reFetchDelegationDetails.set(true);
		}
		// Unless the component status shows the data is already removed or the setup is not
		// supported, deletion of the indexed data starts in the background and removal is aborted
		// with a status message. The IP-restriction step below is then skipped on this call.
		if (Log360ESClusterUtils.isESSupported(settings, false)) {
			JSONObject componentStatus = ESClusterUtil.getComponentStatus(CommonUtil.getProductName(productId));
			if ( !componentStatus.optString("STATUS").equalsIgnoreCase("ads.admin.serchenginemgmt.display.data_removed") &&
					(!componentStatus.optString("STATUS").equalsIgnoreCase("ads.admin.serchenginemgmt.display.linuxnotsupported") &&
					!componentStatus.optString("STATUS")
							.equalsIgnoreCase("ads.admin.serchenginemgmt.display.distributednotsupported") )) {
				// A single-thread executor runs the one deletion task; shutdown lets that task
				// finish while accepting no further work.
				ExecutorService deleteAction = Executors.newSingleThreadExecutor();
				deleteAction.execute(new Log360ESClusterUtils(settings));
				deleteAction.shutdown();
				String successMsg = new JSONObject().put("STATUS_MESSAGE",
						"ads.admin.integration_settings.message.removing.data.refresh.after.sometime").toString();
				throw new Exception(successMsg);
			}
		}
		// Any failure in this block, including a null parameter value that fails at split, is only
		// logged, so removal still goes ahead and returns true.
		try {
			String productNames = CommonUtil.getProductParamValue("IPRESTRICTION_ENABLED_CHILD_COMPONENT");
			// The parameter holds comma-separated product names, and only the entry whose id
			// matches the product being removed is acted on.
			for(String productName : productNames.split(",")) {
				if(productId.equals(CommonUtil.getProductId(productName))) {
					Properties params = new Properties();
					RestAPI api = new RestAPI();
					api.execute(productId, "GET_IP_RESTRICTION_SETTINGS", params);
					JSONObject productDetails = api.getResponseJSON();
					// IP restriction is switched off only when it is enabled; the same params
					// object now carries ipDetails, with IS_ENABLED sent as the string "false".
					if(productDetails.getBoolean("IS_ENABLED")) {
				    	JSONObject ipSetting = new JSONObject();
				    	ipSetting.put("PRODUCT_NAME", productName);
				    	ipSetting.put("IS_ENABLED", "false");
				    	params.put("ipDetails", ipSetting);
				    	RestAPI restAPI = new RestAPI();
				        restAPI.execute(productId, "SAVE_IP_RESTRICTION_SETTINGS", params);
				        JSONObject response = restAPI.getResponseJSON();
				        // A non-empty eSTATUS counts as failure; the exception is caught by the
				        // outer handler, which also ends the loop over the remaining names.
				        if (!response.optString("eSTATUS").equals("")){
				        	throw new Exception("Error Occured while disabling IP restriction Details for "+productName);
				        }
					}
				}
				
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE," Exception while disabling IP restriction for Child products :: ",e);
		}
		return true;
	}

	@Override
	public void postRemove(JSONObject settings) {
		// Search-engine cleanup runs in its own try so that a failure here does not stop the
		// record cleanup in the second block.
		try {
			String productName = CommonUtil.getProductName(settings.get("PRODUCT_ID").toString());
			if(Log360ESClusterUtils.isESSupported(settings, false)) {
				Boolean result = ESClusterUtil.deleteComponentFromDB(CommonUtil.getProductName(settings.optString("PRODUCT_ID")));
				// When deleting the component row fails, the row's STATUS is set to the
				// delete-database error message instead, so the failure stays recorded.
				if(!result) {
					NodeConfiguration.updateDB(ESConstants.getComponentDetailsTableName(), "PRODUCT_ID", CommonUtil.getProductId(productName).toString(), "STATUS", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE));
				}
			}
			if(DAEUtils.isBundled(productName)) {
			ESClusterUtil.removeFromBundle(productName);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, " Exception while deleting shards :: ", e);
		}
		try {
			// A plain cast, so PRODUCT_ID must be stored as a Long here; any other type throws and
			// skips the whole cleanup block.
			Long productId = (Long) settings.get("PRODUCT_ID");
			
			try {
				HAHandler.removeHASettings(CommonUtil.getProductName(productId.toString()));
				String removedStatus = CommonUtil.getProductParamValue("REMOVED_PRODUCTS");
				// REMOVED_PRODUCTS is a JSON map from product id to "notIntegrated", stored under
				// this product's own id; removing 305 when it holds {"301":"notIntegrated"} yields
				// {"301":"notIntegrated","305":"notIntegrated"}.
				JSONObject removedProducts = removedStatus != null ? new JSONObject(removedStatus) : new JSONObject();
				removedProducts.put(String.valueOf(productId), "notIntegrated");
				if(!CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "REMOVED_PRODUCTS", removedProducts.toString())) {
					logger.log(Level.INFO,"Error while adding data to ADSPRODUCTPARAMS Table");
				}
			} catch (Exception e) {
				logger.log(Level.INFO,"EXCEPTION WHILE ADDING TO ADSPRODUCTPARAMS TABLE:"+e.getMessage());
			}
			
			MyFavRepHandler.deleteMyFavReports(productId);
			// The product details are read here for their TAG_NAME, which keys the NTLM SSO
			// settings below.
			JSONObject productDetails = CommonUtil.getADSProductDetails(CommonUtil.getProductName(Long.toString(productId)));
			CommonUtil.storeProductDetails();
			
			//Remove the product from the NTLM SSO enabled products
			String ntlmEnabledProducts = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
			if(ntlmEnabledProducts != null) {
				JSONObject ntlmProducts = new JSONObject(ntlmEnabledProducts);
				String tagName = productDetails.optString("TAG_NAME");
				if(ntlmProducts.has(tagName)) {
					ntlmProducts.remove(tagName);
					NTLMSSOUtil.setSSOSettings(ntlmProducts);
				}
			}
			ReportsHandler.deleteReports(productId);
			CentralisedTechnicianHandler.deleteCentralisedTechnicianDetails(productId);
			// The product is stopped only when the removed id is that of the EventLog Analyzer
			// product.
			if(CommonUtil.getProductId("CalvoDex EventLog Analyzer") == settings.optLong("PRODUCT_ID"))
			{
				ProductActivationHandler.stopProduct(productId);
			}
			
			ReverseProxyHandler.removeProduct(productId.toString());
			CommonUtil.setProductParamValue(Long.toString(productId),"IS_BUNDLED","false");
			DeviceManagementUtil.removeProductIntegrationChanges(productId);
		}
		catch(Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}

	public boolean preUpdate(JSONObject settings) throws Exception
		{
		Long productId = (Long)settings.get("PRODUCT_ID");
		// A product on this same host whose protocol and port match the configured reverse proxy
		// is rejected before any state is changed.
		if(CommonUtil.isSameHost(settings.optString("HOST")) && ReverseProxyHandler.isReverseProxyConfigured()
				&& ReverseProxyHandler.isReverseProxyConfigured(settings.optString("PROTOCOL"), settings.getInt("PORT"))){
			String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.reverse_proxy_not_allowed").toString();
			throw new Exception(failureMsg);
		}
		
		// Batch-sync products get BATCH_UPDATE switched on if it is not already enabled.
		if(!FeatureUtil.isFeatureEnabled(productId, "BATCH_UPDATE")  && Log360Util.isBatchSyncFeatureEnabledProduct(productId)) {
		FeatureUtil.setFeatureDetails(productId, "BATCH_UPDATE", true,null,true);
		}
		if("CalvoDex EventLog Analyzer".equals(CommonUtil.getProductName(String.valueOf(productId)))) {
			ProductComponentUtil.clearChildComponentsCache();
			// The server-details check runs only if the product exposes that API; a null reply or
			// status code 7428 aborts, reusing the reply as the message when it has STATUS_MESSAGE
			// and using a generic error otherwise.
			Long apiID = RestAPIUtil.getAPIId(productId,"GET_SERVER_DETAILS");
			if( null != apiID){
				JSONObject json = Log360ESClusterUtils.getServerDetails(settings, apiID);
				if((json == null) || (json != null && json.optInt("STATUS_CODE") == 7428)){
					String failureMsg=null;
					if((json != null) && ((json == null) || (json.has("STATUS_MESSAGE")))){
						failureMsg = json.toString();
					}
					else{
						failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.sync_now.unexpected_error").toString();
					}
					throw new Exception(failureMsg);
				}
				
				// A distributed server that is not its admin server is rejected; both keys must be
				// present, or getBoolean throws.
				boolean isDistributed = json.getBoolean("IS_DISTRIBUTED");
				boolean isAdminServer = json.getBoolean("IS_ADMIN_SERVER");
				logger.log(Level.INFO, "ELA server type response is : " + isDistributed);
				if(isDistributed && !isAdminServer){
					String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.ela_distributed_not_admin_server").toString();
					throw new Exception(failureMsg);
				}
				// The catch also traps the mismatch thrown inside the try and a missing
				// BUILD_NUMBER key, and both end in the same version-mismatch message; for
				// example, build 12040 fails while 12041 passes.
				try{
					int build_number = json.getInt("BUILD_NUMBER");
					if(build_number < 12041){
						String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.version_mismatch").toString();
						throw new Exception(failureMsg);
					}
				} catch(Exception e){
					logger.log(Level.SEVERE,"Failed to get Build Number. This means version is less than 11210");
					String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.version_mismatch").toString();
					throw new Exception(failureMsg);
				}
			}
			ComplianceImpl.reFetchDelegationDetails.set(true);
		}
		else if("CalvoDex PAM360".equals(CommonUtil.getProductName(productId))) {
			// PAM360 must be the primary server and the parent must use https; each failure
			// message is localized with the product name as its argument.
			if(!settings.getJSONObject("VERSION_DETAILS").getBoolean("IS_PRIMARY_SERVER")) {
				logger.log(Level.INFO,  "PAM360 should be primary server for integration");
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				String failureMsg = new JSONObject().put("STATUS_MESSAGE", rb.handleGetObject("ads.admin.integration_settings.message.allowed_only_for_primary_server",new String[]{"CalvoDex PAM360"})).toString();
				throw new Exception(failureMsg);
			}
			if(!settings.getJSONObject("PARENT_PRODUCT_DETAILS").
					getString("PARENT_PROTOCOL").equals("https")) {
				logger.log(Level.INFO,  "LOG360 should be https to integrate with PAM360");
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				String failureMsg = new JSONObject().put("STATUS_MESSAGE", rb.handleGetObject("ads.admin.integration_settings.message.parent.needed.secure_protocol",new String[]{"CalvoDex PAM360"})).toString();
				throw new Exception(failureMsg);
			}
		}
		
		try {
			// The mark is set only after every check above has passed, so a rejected update never
			// leaves it raised; only postUpdate lowers it.
			setUpdatingProduct(true);
			String productName = CommonUtil.getProductName(settings.get("PRODUCT_ID").toString());
			setproductTobeUpdated(productName);
			if(Log360ESClusterUtils.isESSupported(settings)) {
				logger.log(Level.INFO,"Adding product to ES DB ");
				try {
					
					// When a child node name exists it is stored in settings as NODENAME before
					// the row is added to the nodes table.
					if(Log360ESClusterUtils.getChildNodeName() !=null) {
						settings.put("NODENAME", Log360ESClusterUtils.getChildNodeName());
					}
					
					Log360ESClusterUtils.addToESNodesTable(settings);
				}
				catch(Exception e) {
					logger.log(Level.INFO, "Add product to ES DB Exception "+e.getMessage());
				}
			}

		}
		catch (Exception e) {
			logger.log(Level.INFO," Exception :: ", e);
		}
		try {
			String productName = CommonUtil.getProductName(settings.get("PRODUCT_ID").toString());
			JSONObject integrationSettings = IntegrationUtil.getProductDetails(productName);
			// With bulk sync disabled, a product that already has a SEQUENCE_ID switches the
			// integration type to UPDATE.
			if(Log360Util.isBulkSyncDisabled() ) {
				if(integrationSettings.has("SEQUENCE_ID")) {
					Log360Util.setIntegrationType("UPDATE");
					logger.log(Level.INFO," Integration type updated ");
				}
			}
				
			
		}
		catch (Exception e) {
			logger.log(Level.INFO," Exception :: ", e);
		}

		return true;
	}

	public void postUpdate(JSONObject settings) {
		try {
			Long productId = (Long)settings.get("PRODUCT_ID");
			CommonUtil.storeProductDetails();
			// HA settings are fetched again only when a MASTER cluster exists for this product's
			// URL.
			if(HAClusterHandler.isClusterExists("MASTER", new JSONObject().put("MASTER_SERVER_URL",CommonUtil.getProductURL(productId)))) {
				HAHandler.getIntegratedProductSettings(CommonUtil.getProductName(productId.toString()));
			} 
			
			ReverseProxyHandler.updateProduct(productId.toString());
			
			DeviceManagementUtil.updateProductIntegrationChanges(productId, settings); 
			
				OnPremComplianceImpl complianceImpl = new OnPremComplianceImpl();
				complianceImpl.updateIntegratedProductCache(productId);

				
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Exception in postUpdate() :: ",e);
		}finally {
			// Runs even when a refresh above fails, so the update mark raised in preUpdate is
			// always cleared.
			setUpdatingProduct(false);
			setproductTobeUpdated(null);
		}
	}
}
