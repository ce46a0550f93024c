/*
 * Removes an integrated product from this server and sends this server's connection details to
 * that product. The Long overloads of removeProductFromIntegration fill a request from stored
 * product properties. The JSON overload then creates the configured change listener and runs
 * preIntegrationSettings, which checks the request and rebuilds the static productSettings. It
 * then calls the listener's preRemove, updateProductDetails, host and jump-to cleanup, and the
 * listener's postRemove. The listener calls read the static productSettings, and the removal
 * method is synchronized on the class so one removal runs at a time.
 */
package com.calvodex.log360.client.admin;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.integration.IntegrationConstants;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.integration.IntegrationSettingsChangeListener;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.log360.server.ProductActivation.ProductActivationHandler;
import com.calvodex.log360.server.domain.HostHandler;
import com.calvodex.log360.server.util.Log360Util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationSettingsAPI implements IntegrationConstants {
	public static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Rebuilt by every call to preIntegrationSettings and then handed to the listener's preRemove
	 * and postRemove. Within the shown code it is written only from inside the synchronized
	 * removal method.
	 */
	private static JSONObject productSettings;
	// Instance
	private static volatile IntegrationSettingsAPI instance = null;

	private IntegrationSettingsAPI() {

	}

	/**
	 * Sends the details of this product to the integrated product.
	 * 
	 * @param productSettings
	 *            <ul>
	 *            <li>PRODUCT_ID the product that needs to be updated</li>
	 *            <li>PROTOCOL Protocol to be used for communication between
	 *            products. Values can be HTTP or HTTPS.</li>
	 *            <li>HOST Host name or IP address where the product is running.</li>
	 *            <li>PORT Port of the product where the product is running.</li>
	 *            <li>CONTEXT - Context given at the time of deployment of
	 *            product.</li>
	 *            <li>UPDATE_TYPE - for example remove</li>
	 *            <li>PARENT_PRODUCT_SETTINGS (optional) - if absent, the
	 *            details of this server are used. Keys:
	 *            <ul>
	 *            <li>PARENT_SERVER_NAME Host name of the parent product.</li>
	 *            <li>PARENT_CONTEXT Context of the parent product.</li>
	 *            <li>PARENT_PROTOCOL Protocol to be used for communication between
	 *            products. Values can be HTTP or HTTPS.</li>
	 *            <li>PARENT_PORT Port of the parent product.</li>
	 *            </ul>
	 *            </li>
	 *            </ul>
	 * 
	 * @throws Exception
	 *             if the update failed
	 * @see DBSyncLogHandler
	 */
	public static void updateProductDetails(JSONObject productSettings)
			throws Exception {
		try {
			// getLong and getInt throw a JSONException when PRODUCT_ID or PORT is missing; the
			// catch at the end turns that into a plain Exception carrying the same message.
			Long productId = productSettings.getLong("PRODUCT_ID");
			String protocol = productSettings.optString("PROTOCOL");
			String host = productSettings.optString("HOST");
			int port = productSettings.getInt("PORT");
			String context = productSettings.optString("CONTEXT");
			String updateType = productSettings.optString("UPDATE_TYPE");
			JSONObject parentProductSettings = productSettings
					.optJSONObject("PARENT_PRODUCT_SETTINGS");
			// With no parent settings (or only the product's own row, as a removal passes), this
			// server's own details are sent. A missing PORT becomes 0 here.
			if (parentProductSettings == null || !parentProductSettings.has("PARENT_PORT")) {
				parentProductSettings = CommonUtil.getServerDetails();
				parentProductSettings.put("PARENT_CONTEXT", StartupUtil.getProductDetails("CONTEXT"));
				parentProductSettings.put("PARENT_PROTOCOL", parentProductSettings.optString("PROTOCOL"));
				parentProductSettings.put("PARENT_SERVER_NAME", parentProductSettings.optString("HOST_NAME"));
				parentProductSettings.put("PARENT_PORT", parentProductSettings.optInt("PORT"));
			}
			// The target counts as remote when its canonical name differs from this machine's,
			// ignoring case. For example, a HOST that resolves to "app1.corp" on a machine whose
			// canonical name is "APP1.corp" gives false. A HOST that cannot be resolved aborts the
			// whole update.
			String localHostName = InetAddress.getLocalHost().getHostName();
			String localHostCN = InetAddress.getLocalHost().getCanonicalHostName();
			boolean isRemotelyHosted =  !(InetAddress.getByName(host)).getCanonicalHostName().equalsIgnoreCase(localHostCN);
			productSettings.put("IS_REMOTELY_HOSTED", isRemotelyHosted);
			// For HTTPS the verified host name replaces HOST and is written back into the caller's
			// object, so the URL built next uses that name.
			if (protocol.equalsIgnoreCase("HTTPS")) {
				host = HostVerifier.getValidHostName(protocol, host, port, context);
				productSettings.put("HOST", host);
			}
			StringBuilder apiUrl = CommonUtil.constructURL(protocol, host, port, context, "/servlet/UpdateProductDetails");
			String integrationUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
			// Carries this server's own details to the other product, taken from the parent
			// settings chosen above rather than from the target's settings.
			Properties params = new Properties();
			params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
			params.put("PROTOCOL", parentProductSettings
					.optString("PARENT_PROTOCOL"));
			// HOST is set three times. Here it is the local host name, then a bind address or
			// verified name replaces it, and last the HA virtual host replaces it when HA is
			// enabled.
			params.put("HOST", localHostName);
			params.put("SERVER_NAME", parentProductSettings
					.optString("PARENT_SERVER_NAME"));
			params.put("PORT", parentProductSettings.getInt("PARENT_PORT"));
			params.put("CONTEXT", parentProductSettings
					.optString("PARENT_CONTEXT"));
			params.put("UPDATE_TYPE", updateType);
			params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
			// PARENT_APP_SEQNO and SEQUENCE_ID get separate calls to the same sequence getter.
			params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
			params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
			if (productSettings.has("USERNAME")) {
				params.put("USERNAME", productSettings.optString("USERNAME"));
			}
			if (productSettings.has("PASSWORD")) {
				// The password and jump-to URL are URL-encoded as UTF-8 before sending; the user
				// name is sent as is.
				params.put("PASSWORD", URLEncoder.encode(productSettings
						.optString("PASSWORD"), "UTF-8"));
			}
			params.put("PARENT_APP", CommonUtil.getProductName());
			if(integrationUrl !=null){
				params.put("PARENT_JUMPTO_URL", URLEncoder.encode(
						integrationUrl, "UTF-8"));
			}
			// When a non-empty web server bind address exists, it is sent as HOST and HOST_NAMES
			// is left out.
			String bindAddress = ServerHandler.getWebServerAddress(null);
			if((bindAddress != null) && !bindAddress.isEmpty()){
				params.put("HOST", bindAddress);
			} else {
				// The casts rely on the value types put above: PORT went in as an Integer through
				// getInt autoboxing, and the others are Strings from optString.
				params.put("HOST", HostVerifier.getValidHostName((String)params.get("PROTOCOL"), (String)params.get("HOST"), (Integer)params.get("PORT"), (String)params.get("CONTEXT")));
				// This sets a system property for the whole JVM process, not just for the lookup
				// that follows.
				System.setProperty("java.net.preferIPv4Stack", "true");
				JSONArray hostNames = new JSONArray();
				// Each IPv4 address adds three entries: host name, canonical name and textual
				// address. One IPv4 address gives 3 entries and two give 6. IPv6 addresses are
				// skipped and repeated names are kept.
				for(InetAddress hostAddress : InetAddress.getAllByName((String)params.get("HOST"))) {
					if(hostAddress instanceof Inet6Address) continue;
					hostNames.put(hostAddress.getHostName());
					hostNames.put(hostAddress.getCanonicalHostName());
					hostNames.put(hostAddress.getHostAddress());
				}
				params.put("HOST_NAMES", hostNames);
			}
			//To get HA Server Virtual IP to communicate ADS
			if(HAHandler.isHAEnabled(CommonUtil.getProductName())){
				params.put("HOST", HAHandler.getVirtualHostName(CommonUtil.getProductName()));
			}
			// The API id is looked up per product for UPDATE_PRODUCT_DETAILS, and the parameters
			// are sent to the servlet URL built earlier.
			Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS");
			RestAPI api = new RestAPI();
			api.execute(apiId, apiUrl, params);
			String responseText = api.getResponseText();
			// Only the reply "success", in any case, counts as accepted. optString gives "" for a
			// missing UPDATE_TYPE, which is not "remove", so that case also triggers the full data
			// publish.
			if (responseText.equalsIgnoreCase("success")) {
				// Updating product subscription details in DB.
				DBSyncModulesContainer
						.storeSubscriptionDetails(productId.toString(), "0");
				
				if (updateType == null || !(updateType.equalsIgnoreCase("remove"))) {
					DBSyncModulesContainer.publishExistingData(productId); // After Successful
																			// Update product details
																			// do a full sync
				}
			} else {
				// The reply "failed" maps to a fixed status key. Any other text is turned into an
				// error object by ADSErrorHandler, and its string becomes the exception message.
				if(responseText.equalsIgnoreCase("failed")){
					throw new Exception(new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString());
				}
				else {
					throw new Exception(ADSErrorHandler.getErrorObject(responseText).toString());
				}
			}
		} catch (Exception e) {
			// Only the message survives, and callers parse it as JSON holding STATUS_MESSAGE. The
			// original exception type and stack trace are dropped.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * @param requestParams
	 * @return true if the settings can be applied, false if the product
	 *         could not be reached
	 * @throws Exception
	 *             if integration failed
	 */
	private static boolean preIntegrationSettings(JSONObject requestParams)
			throws Exception {
		// These getters sit outside the try, so a missing HOST, PRODUCT_ID, PROTOCOL, PORT,
		// CONTEXT or OPERATION throws a JSONException directly. USERNAME and PASSWORD fall back to
		// "" through optString.
		String host = requestParams.getString("HOST");
		Long productId = requestParams.getLong("PRODUCT_ID");
		String userName = requestParams.optString("USERNAME");
		String password = requestParams.optString("PASSWORD");
		String protocol = requestParams.getString("PROTOCOL");
		int port = requestParams.getInt("PORT");
		String context = requestParams.getString("CONTEXT");
		String operation = requestParams.getString("OPERATION");

		// Only a literal "localhost" or the loopback address text that also counts as this host is
		// replaced, so the stored settings name the machine and not the loopback.
		if (CommonUtil.isSameHost(host)
				&& ("localhost".equalsIgnoreCase(host) || host
						.equals(InetAddress.getLoopbackAddress()
								.getHostAddress()))) {
			host = InetAddress.getLocalHost().getHostName(); // changing
																// localhost to
																// actual
																// registered
																// host name
		}
		productSettings = new JSONObject();
		productSettings.put("HOST", host);
		productSettings.put("PORT", port);
		productSettings.put("PROTOCOL", protocol);
		productSettings.put("CONTEXT", context);
		productSettings.put("PRODUCT_ID", productId);
		// get throws when IS_ENABLED, INTEGRATED_PRODUCT_NAME or PARENT_PRODUCT_SETTINGS is
		// absent. FORCEDELETE uses opt and may be null, in which case org.json leaves the key out.
		productSettings.put("IS_ENABLED", requestParams.get("IS_ENABLED"));
		productSettings.put("USERNAME", userName);
		productSettings.put("PASSWORD", password);

		productSettings.put("INTEGRATED_PRODUCT_NAME", requestParams
				.get("INTEGRATED_PRODUCT_NAME"));
		productSettings.put("UPDATE_TYPE", operation);
		productSettings.put("FORCEDELETE", requestParams.opt("FORCEDELETE"));
		productSettings.put("PARENT_PRODUCT_SETTINGS", requestParams
				.get("PARENT_PRODUCT_SETTINGS"));

		try {
			// For "remove" the && stops before testConnection, so removal goes straight to the
			// stored-settings check below. For other operations an unreachable product returns
			// false.
			if (!"remove".equalsIgnoreCase(operation)
					&& JumpToHandler.testConnection(productSettings, false)) {
				Boolean isSameHost = CommonUtil.isSameHost(host);
				// Credentials may be skipped only for the same host when this server is the HA
				// master. Any other host always needs a non-empty user name and password.
				if(isSameHost && !HAHandler.isMasterServer() && (userName == null
						|| userName.equalsIgnoreCase("") || password == null || password
							.equalsIgnoreCase(""))){
					String failureMsg = new JSONObject()
							.put("STATUS_MESSAGE",
									"ads.admin.integration_settings.message.authentication_required")
							.toString();
					throw new Exception(failureMsg);
				}else if(!isSameHost && (userName == null
						|| userName.equalsIgnoreCase("") || password == null || password
							.equalsIgnoreCase(""))){
					String failureMsg = new JSONObject()
							.put("STATUS_MESSAGE",
									"ads.admin.integration_settings.message.authentication_required")
							.toString();
					throw new Exception(failureMsg);
				}

				if (!"remove".equalsIgnoreCase(operation)) {
					StringBuilder url = CommonUtil.constructURL(productSettings);
					Properties props = new Properties();
					props.put("USERNAME", productSettings.optString("USERNAME"));
					props.put("PASSWORD", productSettings.optString("PASSWORD"));
					// The version check calls the product's URL with the supplied credentials.
					VersionManager.isVersionCompatible(productSettings
							.getLong("PRODUCT_ID"), url, props);
					if (!IntegrationUtil.isIntegratedProduct(productSettings)) {
						String failureMsg = new JSONObject()
								.put("STATUS_MESSAGE",
										"ads.admin.integration_settings.message.invalid_product_details")
								.toString();
						throw new Exception(failureMsg);
					}
					// An EventLog Analyzer product is refused when it is a managed server in a
					// distributed setup, so only its admin server can be integrated.
					if("CalvoDex EventLog Analyzer".equals(CommonUtil.getProductName(String.valueOf(productId))) && isELAManagedServer(productId)) {
						String failureMsg = new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.ela_distributed_not_admin_server").toString();
						throw new Exception(failureMsg);
					}
				}
				
			} else {

				if (!"remove".equalsIgnoreCase(operation)) {
					return false;
				}
			}
			// On removal the request must match the settings this product has stored for that ID,
			// or the wrong-component message is thrown.
			if ("remove".equalsIgnoreCase(operation)) {
				// check whether ID passed is the same stored in this product
				// settings.
				if (!IntegrationUtil.validateProductSettings(productSettings)) {
					String failureMsg = new JSONObject().put("STATUS_MESSAGE",
							"ads.admin.integration_settings.message.wrong_component")
							.toString();
					throw new Exception(failureMsg);

				}
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

		return true;
	}
	
	public static boolean isELAManagedServer(Long productId) throws Exception{
		// If the product cannot be reached, the details come back empty and the result is false.
		// Otherwise IS_DISTRIBUTED must be present, because getBoolean throws when it is missing.
		JSONObject json = getServerDetails(productId);
		if(json != null && json.length() > 0 ){
			boolean isDistributed = json.getBoolean("IS_DISTRIBUTED");
			logger.log(Level.INFO, "ELA server type response is : "+isDistributed);
			if(isDistributed){
				// Distributed with IS_ADMIN_SERVER false gives true, and distributed with it true
				// gives false. A product that is not distributed falls through to false.
				return !json.getBoolean("IS_ADMIN_SERVER");
			}
		}
		return false;
	}
	
	public static JSONObject removeProductFromIntegration(Long productId) {
		// Stops the product by default.
		return removeProductFromIntegration(productId, true);
	}

	public static JSONObject removeProductFromIntegration(Long productId, boolean stopProduct) {
		// The stored properties are reused and remove-specific keys are added. A JSONException is
		// only printed, and the removal still goes ahead with whatever keys were set.
		JSONObject productProps = Log360Util.getProductProperties(productId);
		try {
			productProps.put("PRODUCT_ID", productId);
			productProps.put("OPERATION", "remove");
			productProps.put("IS_ENABLED", true);
			productProps.put("STOP_PRODUCT", stopProduct);
			productProps.put("INTEGRATED_PRODUCT_NAME",
					CommonUtil.getProductName(productId));
			productProps.put("PARENT_PRODUCT_SETTINGS",
					CommonUtil.getADSProductDetails("CalvoDex Log360"));
			productProps
					.put("UPDATE_TYPE", "remove");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return removeProductFromIntegration(productProps);
	}

	/**
	 * 
	 * @param requestParams
	 *            - settings of the product that needs to be removed.
	 * @return the status of the removal, or null if the change listener
	 *         could not be created
	 */
	public static synchronized JSONObject removeProductFromIntegration(
			JSONObject requestParams) {
		try {

			JSONObject returnObj = new JSONObject();

			// The listener class comes from a product parameter and needs a public no-argument
			// constructor, since newInstance is used. A failure here is caught by the outer catch,
			// which returns null.
			String className = CommonUtil
					.getProductParamValue("INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL");
			Class cc = Class.forName(className);
			IntegrationSettingsChangeListener integ = (IntegrationSettingsChangeListener) cc
					.newInstance();
			try {
				Long productId = requestParams.getLong("PRODUCT_ID");
				// The product status is updated before any validation runs.
				IntegrationHandler.updateProductStatus(productId, true);
				// If either step returns false, nothing is removed and returnObj comes back empty.
				if (preIntegrationSettings(requestParams)
						&& integ.preRemove(productSettings)) {

					try {
						// requestParams is passed, not productSettings. A failure is only logged,
						// so local cleanup still happens when the other product is down.
						updateProductDetails(requestParams);
					} catch (Exception e) {
						logger.log(
								Level.INFO,
								"Product ID - "
										+ productSettings
												.getLong("PRODUCT_ID")
										+ " is down , "
										+ "So details of Log360 will not be completely removed from this component. "
										+ " Exception :" + e.getMessage());
					}
					HostHandler.deleteAssociateHostDetails(productId);
					// The product is stopped only when STOP_PRODUCT is true and it is not
					// distributed. An unreachable product reads as not distributed, so it is
					// stopped.
					if(requestParams.has("STOP_PRODUCT") && requestParams.getBoolean("STOP_PRODUCT") && !isServerDistributed(productId)){
						ProductActivationHandler.stopProduct(productId);
					}
					JumpToHandler.removeSettings(productId);
					returnObj.put("sSTATUS",
							"ads.admin.integration_settings.message.remove_success");
					JSONObject integrationSettings = JumpToHandler
							.getProductSettingsWOPC();
					boolean status = false;
					// Only the presence of the IS_INTEGRATED key is checked, not its value. For
					// example, if one remaining entry has the key, the result is integrationStatus
					// "success". If none has it, the result is SET_IS_PRODUCT_INTEGRATED true.
					for (Iterator it = integrationSettings.keys(); it.hasNext();) {
						String key = (String) it.next();
						JSONObject integrationObj = integrationSettings
								.getJSONObject(key);
						if (integrationObj.has("IS_INTEGRATED")) {
							status = true;
							break;
						}
					}
					if (status) {
						returnObj.put("integrationStatus", "success");
					} else {
						returnObj.put("SET_IS_PRODUCT_INTEGRATED", true);
					}
					// postRemove runs only when every earlier step finished without throwing.
					integ.postRemove(productSettings);
				}
			} catch (Exception e) {
				String errorStatus = null;
				try {
					// The message is first read as JSON with STATUS_MESSAGE, as thrown above. Next
					// it is tried through the REST error properties, and last it is used as raw
					// text.
					errorStatus = new JSONObject(e.getMessage())
							.getString("STATUS_MESSAGE");
				} catch (Exception ex) {
					Properties errorProperties = new RestAPIErrorHandlerImpl()
							.getErrorProperties(e.getMessage());
					errorStatus = (errorProperties != null) ? errorProperties
							.getProperty("STATUS_MESSAGE") : e.getMessage();
				}

				returnObj.put("eSTATUS", errorStatus);
				returnObj.put("integrationStatus", "failure");
			}
			return returnObj;

		} catch (IllegalAccessException | InstantiationException
				| ClassNotFoundException | JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static JSONObject getServerDetails(Long productId){
		JSONObject retJson = new JSONObject();
		try{
			RestAPI restAPI = new RestAPI();
			// The API is called by name rather than by id. Any failure leaves the empty object in
			// place.
			restAPI.execute(productId, "GET_SERVER_DETAILS", new Properties());
			retJson = restAPI.getResponseJSON();
		}catch(Exception ex){
			// details stay empty when the product cannot be reached
		}
		return retJson;
	}
	
	public static boolean isServerDistributed(Long productId){
		JSONObject json = getServerDetails(productId);
		if(json != null){
			// A missing IS_DISTRIBUTED, or an empty reply from an unreachable product, gives
			// false.
			return json.optBoolean("IS_DISTRIBUTED", false);
		}
		return false;
	}
	
}
