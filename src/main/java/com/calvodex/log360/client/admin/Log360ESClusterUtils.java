/*
 * Removes a child product from the Elasticsearch cluster and checks whether a child product can
 * join it, passing settings and status between this server and the cluster helpers. A settings
 * JSON object flows through each entry point. run() removes the component and then cleans up
 * integration, jump-to and host records. isESSupported queries the child's server details through
 * getServerDetails and records cluster status, TCP port, node name and shared repository location.
 * Several methods write into the caller's JSON object, and the child node name is kept in one
 * static field shared by all callers and threads.
 */
package com.calvodex.log360.client.admin;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.integration.IntegrationSettingsChangeListener;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.log360.server.security.cryptography.CryptoManager;
import com.calvodex.log360.server.util.Log360Util;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterActions;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * util/routines used for ES clustering
 */
public class Log360ESClusterUtils implements Runnable
{
	private static Logger logger = Logger.getLogger("Log360ESClusterUtils");
	 /**
	  * Set by isESSupported for a non-distributed child, to null when the child sends no
	  * CHILD_NODE_NAME; the last such call wins for every caller.
	  */
	 private static String childNodeName;
	/**
	 * The same object run() reads and modifies, so keys it adds (FORCEDELETE, UPDATE_TYPE) stay
	 * visible to whoever passed it in.
	 */
	private JSONObject productSettings;

	public Log360ESClusterUtils(JSONObject productSettings) throws Exception
	{
		this.productSettings = productSettings;
	}

	@Override
	public void run()
	{
		JSONObject settings = this.productSettings;
		try
		{
			// Normalises FORCEDELETE to a Boolean: absent gives false, and a present value is true
			// only for the text "true" in any case, so "yes" or "1" also give false.
			Boolean forceDelete = productSettings.has("FORCEDELETE")?Boolean.valueOf(productSettings.optString("FORCEDELETE")):false;
			settings.put("FORCEDELETE", forceDelete);
			
			// The listener is created before anything is removed, so a missing or unloadable class
			// aborts the run up front and the error reaches the catch block below as a component
			// status.
			String className = CommonUtil.getProductParamValue("INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL");
			Class<?> listenerClass = Class.forName(className);
			IntegrationSettingsChangeListener integ = (IntegrationSettingsChangeListener) listenerClass.newInstance();

			// Only a Status of exactly "Success" starts the cleanup; any other answer stores its
			// Message as the component status and leaves the local records untouched.
			JSONObject response = ESClusterActions.removeComponent(settings);
			if(response.optString("Status").equals("Success"))
			{
				// A failure to notify the product is only logged, so the local cleanup that
				// follows still runs when that product cannot be reached.
				try
				{
					settings.put("UPDATE_TYPE", "remove");
					IntegrationSettingsAPI.updateProductDetails(settings);
				}
				catch(Exception e)
				{
					logger.log(Level.INFO, "Product ID - "+settings.getLong("PRODUCT_ID")+" is down , So details of Log360 will not be completely removed from this component.  Exception :"+e.getMessage());
				}
				JumpToHandler.removeSettings(settings.getLong("PRODUCT_ID"));
				Long productId = settings.getLong("PRODUCT_ID");
				integ.postRemove(settings);
				// Integrated setups drop only this product's hosts and resync them; otherwise all
				// product hosts are dropped (null) and the real-time list is rebuilt.
				if(CommonUtil.isProductIntegrated())
				{
					ProductAccessHostHandler.deleteProductHosts(productId);
					ProductAccessHostHandler.syncProductHostDetails();
				}
				else
				{
					ProductAccessHostHandler.deleteProductHosts(null);
					ProductAccessHostHandler.updateRealTimeProductHosts();
				}
				IntegrationHandler.synchronizeNow(null);
			}
			else
			{
				ESClusterActions.updateComponentStatus(CommonUtil.getProductName(settings.optString("PRODUCT_ID")),response.optString("Message"));
			}
		}
		catch(Exception e)
		{
			// The exception message is first read as JSON carrying STATUS_MESSAGE; when it is not
			// JSON, error properties for that message are tried, and the raw message is the last
			// fallback.
			String errorStatus = null;
			try
			{
				errorStatus = new JSONObject(e.getMessage()).optString("STATUS_MESSAGE");
			}
			catch(Exception ex)
			{
				Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(e.getMessage());
				errorStatus = errorProperties != null ? errorProperties.getProperty("STATUS_MESSAGE") : e.getMessage();
			}
			// A failure while storing the status is only printed, so run() never throws.
			try
			{
				ESClusterActions.updateComponentStatus(CommonUtil.getProductName(settings.optString("PRODUCT_ID")),errorStatus);
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * To add SSS HostDetails to the SS ESnodes table   
	 * 
	 * @param productSettings
	 * @return true/false
	 * @throws Exception
	 */
	public static boolean addToESNodesTable(JSONObject productSettings) throws Exception
	{
		// Writes PRODUCTNAME into the caller's object before storing it, so the caller also sees
		// the added key.
		productSettings.put("PRODUCTNAME",CommonUtil.getProductName(productSettings.optString("PRODUCT_ID")));
		return ESClusterUtil.addComponentToDB(productSettings);
	}
	
	/**
	 * 
	 * Post receiving new shared_repo_Location from child Node we will handle this location in SS
	 *  
	 * @param sharedLocation SHARED_REPO_LOCATION path
	 * @return true/false
	 */
	public static boolean handleNewSharedLocation(String sharedLocation)
	{
		try
		{
			// A null location is rejected without logging; exceptions from the cluster helper are
			// printed and also give false.
			if(sharedLocation==null)
				return false;
			
			logger.info("SHARED_REPO_LOCATION: "+sharedLocation);
			return ESClusterUtil.handleNewSharedLocation(sharedLocation);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks if ES Clustering is supported in the child product or not and updates the status accordingly.
	 * 
	 * @param settings
	 * @return true/false
	 * @throws JSONException
	 */
	public static boolean isESSupported(JSONObject settings) throws JSONException
	{
		// Delegates with toUpdate true, so the check also records cluster status and child node
		// details.
		return isESSupported(settings, true);
	}

	/**
	 * Checks if ES Clustering is supported in the child product or not
	 *  (Cluster is supported when the child product is not distributed and runs on Windows).
	 * 
	 * @param settings
	 * @return true/false
	 * @throws JSONException
	 */
	public static boolean isESSupported(JSONObject settings, boolean toUpdate) throws JSONException
	{
		try
		{
			Long productId = null;
			productId = settings.getLong("PRODUCT_ID");

			// No GET_SERVER_DETAILS API registered for the product means the child cannot be
			// queried, which counts as unsupported.
			Long apiID = RestAPIUtil.getAPIId(productId, "GET_SERVER_DETAILS");
			if(null == apiID)
			{
				return false;
			}
			JSONObject json = getServerDetails(settings, apiID);
			
			// A STATUS_CODE of 7428 is handled the same as no response at all.
			if(json == null || (json != null && json.optInt("STATUS_CODE") == 7428))
			{
				logger.log(Level.SEVERE, "Exception while fetching Server details from /servlet/GetServerDetails and the error status message is {0}", json != null ? json.optString("STATUS_MESSAGE") : null);
				return false;
			}
			
			boolean isESSupported, isDistributed;
			isDistributed = json.has("IS_DISTRIBUTED") ? json.getBoolean("IS_DISTRIBUTED") : false;
			// getBoolean throws when ELASTICSEARCH_SUPPORTED is absent, which sends control to the
			// catch block and the stored-status fallback below.
			isESSupported = json.getBoolean("ELASTICSEARCH_SUPPORTED");
			
			logger.info("ELASTICSEARCH_SUPPORTED: "+isESSupported);
			logger.info("IS_DISTRIBUTED: "+isDistributed);
			
			String tcpPort = json.optString("ES_TCP_PORT",null); 
			String child_node_name = json.optString("CHILD_NODE_NAME",null);
			String sharedLocation = json.optString("SHARED_REPO_LOCATION",null);
			logger.info("SHARED_REPO_LOCATION Provided: "+(sharedLocation!=null?"true":"false"));
			
			String elaServerOS = json.optString("ELA_SERVER_OS", null);
			logger.info("elaServerOS Provided: "+(elaServerOS!=null?elaServerOS:"false"));

			// Supported only when the child says so, is not distributed, and reports no OS or
			// Windows; for example supported true, distributed false, OS "Linux" gives false.
			isESSupported = isESSupported && !isDistributed ;
			if(elaServerOS != null && !elaServerOS.equalsIgnoreCase("Windows"))
			{
				isESSupported = false;
			}

			// With toUpdate false the method returns here, before any status, port, node name or
			// shared location is written.
			if(!toUpdate)
			{
				return isESSupported;
			}

			// Checked before distribution, so a non-Windows child is reported as linuxnotsupported
			// even when it is also distributed.
			if(elaServerOS != null && !elaServerOS.equalsIgnoreCase("Windows"))
			{
				ESClusterActions.updateComponentStatus(CommonUtil.getProductName(productId.toString()), "ads.admin.serchenginemgmt.display.linuxnotsupported");
				return false;
			}

			// For a non-distributed child the status moves to waiting for the node, and port, node
			// name and shared location are recorded even when the result is false because the
			// child reports no Elasticsearch support.
			if(!isDistributed)
			{
				ESClusterActions.updateComponentStatus(CommonUtil.getProductName(productId.toString()),"ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
				if(tcpPort!=null)
				{
					logger.info("ES_TCP_PORT: "+tcpPort);
					Elasticsearch.setChildProductTCPPort(tcpPort);
				}
				setChildNodeName(child_node_name);
				if(sharedLocation!=null)
					handleNewSharedLocation(sharedLocation);   //Sharedlocation not null then handle in SS

				return isESSupported;
			}
			else
			{
				ESClusterActions.updateComponentStatus(CommonUtil.getProductName(productId.toString()), "ads.admin.serchenginemgmt.display.distributednotsupported");
			}
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// After an exception the last stored status decides: true unless it is one of the two
		// unsupported keys, and false when no status exists.
		JSONObject details = ESClusterUtil.getComponentStatus(CommonUtil.getProductName(settings.get("PRODUCT_ID").toString()));
		if(details != null && (!details.optString("STATUS").equalsIgnoreCase("ads.admin.serchenginemgmt.display.linuxnotsupported") && !details.optString("STATUS").equalsIgnoreCase("ads.admin.serchenginemgmt.display.distributednotsupported")))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * To get ServerDetails we are hitting /Servlet/GetServerDetails of the Child product
	 * @param settings - Input New ESCluster Settings
	 * @param apiId
	 * @return Server Details from childProduct 
	 * @throws Exception 
	 * 
	 */
	public static JSONObject getServerDetails(JSONObject settings, Long apiId) throws Exception
	{
		String protocol = settings.optString("PROTOCOL");
		String host = settings.optString("HOST");
		// PORT is read with getInt, so a missing or non-numeric port throws to the caller.
		int port = settings.getInt("PORT");
		String context = settings.optString("CONTEXT");
		Properties params = new Properties();
		RestAPI api = new RestAPI();

		// Credentials are sent only when both USERNAME and PASSWORD are present.
		if(settings.has("USERNAME") && settings.has("PASSWORD"))
		{
			params.put("USERNAME", settings.optString("USERNAME"));
			
			/** Get public key for encrypting passwords */
			String serverPublicKeyUrl = RestAPIUtil.getAPIDetails(settings.getLong("PRODUCT_ID"), "GET_SERVER_PUBLICKEY").optString("API_URL");
			String publicKey = null;
			
			if (serverPublicKeyUrl != null)
			{
				Properties properties = new Properties();
				properties.put("OPERATION", "ENCRYPTION");
				publicKey = Log360Util.getChildPublicKey(CommonUtil.constructURL(protocol, host, port, context, serverPublicKeyUrl), properties);
			}
			
			/** Encrypting password if childDC has publicKey */
			String password = URLDecoder.decode(settings.optString("PASSWORD"));
			
			// The password arrives URL-encoded and is decoded, encrypted with the child's RSA
			// public key when one was fetched, then URL-encoded again as UTF-8; without a key the
			// decoded password is re-encoded unchanged.
			if (publicKey != null) 
			{
				password = CryptoManager.encrypt(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, password, 
						new JSONObject().put("KEY_ALGORITHM", CryptoManager.KeyAlgorithm.RSA).put("PUBLIC_KEY", publicKey), CryptoManager.Cryptography.ASYMMETRIC);
			}
			
			params.put("PASSWORD", URLEncoder.encode(password, "UTF-8"));
		}

		StringBuilder url = CommonUtil.constructURL(protocol, host, port, context, "/servlet/GetServerDetails");
		api.execute(apiId, url, params);
		JSONObject responseJSON=api.getResponseJSON();
		
		/*To check for Backward Compatibility CHECK*/
		if(responseJSON == null || responseJSON.isEmpty())
		{
			// An empty or missing answer triggers one retry of the same URL without credentials,
			// and the second answer is returned whatever it is, possibly null or empty.
			api.execute(apiId, url, new Properties());
			responseJSON = api.getResponseJSON();
			logger.log(Level.INFO, "Backward Compatibility (/servlet/GetServerDetails) check is done");
		}
		return responseJSON;
	}

	/**
	 * To get componentIP from compName
	 * @param component 
	 * @return 
	 */
	public static String getComponentIP(String component)
	{
		try
		{
			JSONObject details=ESClusterUtil.getComponentDetails(component);
			// Any exception, including one from a null lookup result, is logged and gives an empty
			// string rather than null.
			return details.optString("HOST");			
		}
		catch(Exception e)
		{
			logger.info("Exception while getting HOST for Component "+component);
		}
		return "";		
	}	
	/**
	 * To get componentTCPPORT from compName
	 * @param component
	 * @return
	 */
	public static String getComponentTCPPort(String component)
	{
		try
		{
			// An empty name short-circuits to an empty string; a null name throws inside the try
			// and also ends with an empty string.
			if(component.equalsIgnoreCase(""))
				return "";
			
			JSONObject details=ESClusterUtil.getComponentDetails(component);
			return details.optString("TCPPORT"); 
		}
		catch(Exception e)
		{
			logger.info("Exception while getting TCP Port for Component "+component);
		}
		return "";
	}
	public static String getChildNodeName() {
        return childNodeName;
    }
	public static void setChildNodeName(String child_Node_Name)
	{
		childNodeName = child_Node_Name;	
	}
}
