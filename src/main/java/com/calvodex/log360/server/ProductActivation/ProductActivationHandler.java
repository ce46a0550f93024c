/*
 * Marks a product as activated and visible, starts or stops locally hosted integrated products,
 * and builds the parameters used to sync settings with them. When the lead product differs from
 * the running product, activateProduct updates the product's ADSProductInfos row and edits
 * client_params.conf and product.conf under server.home, then launches a tray icon process.
 * startProduct calls activateProduct first, then starts the product through SingleStartUp and
 * polls its URL. On the first successful connection it pushes the parameters from
 * getIntegrationParams to the matching product. stopProduct hands the product's tag name and GUID
 * to SingleShutDown, and isProductActivated reads back the IS_ACTIVATED flag that activateProduct
 * sets.
 */
package com.calvodex.log360.server.ProductActivation;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.actions.SingleShutDown;
import com.calvodex.ads.startup.actions.SingleStartUp;
import com.calvodex.ads.startup.process.ProcessHandler;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.log360.server.util.Log360Util;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Within this class an instance is created only to run a named entry from a process definition
 * file; every other member is static.
 */
public class ProductActivationHandler extends ProcessHandler {
	private static Logger logger = Logger.getLogger("ProductActivation");

	/**
	 * The file name is passed straight to ProcessHandler; activateProduct gives the relative path
	 * conf/ProcessInfo.xml.
	 */
	public ProductActivationHandler(String processInfoFileName) {
		super(processInfoFileName);
	}

	/**
	 * If the lead product equals the running product's name, nothing changes and the result is
	 * true. If reading the lead product throws, the result is false. Otherwise the result is true
	 * only when the client_params.conf write succeeds and no later step in the outer try throws. A
	 * failure starting the tray icon is logged and does not change the result.
	 */
	public static boolean activateProduct(String productName) {
		boolean status = false;
		boolean activationNeeded = false;
		try {
			activationNeeded = !Log360Util.getLeadProduct().equals(CommonUtil.getProductName());
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error in retriving lead product");
			return status;
		}
		if (activationNeeded) {
			try {
				DataObject dataobject = null;
				// Selects the ADSProductInfos row whose PRODUCT_ID matches the ID resolved from
				// productName; getRow takes the first matching row.
				Criteria criteria = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"),
						CommonUtil.getProductId(productName), QueryConstants.EQUAL);
				dataobject = CommonUtil.getPersistence().get("ADSProductInfos", criteria);
				Row row = dataobject.getRow("ADSProductInfos");

				// MetaDataUtil.convert turns the string "true" into a value of the column's
				// declared type before it is set on the row.
				row.set("IS_ACTIVATED", MetaDataUtil.convert("true", row.getColumnType("IS_ACTIVATED")));
				row.set("IS_VISIBLE", MetaDataUtil.convert("true", row.getColumnType("IS_VISIBLE")));

				dataobject.updateRow(row);
				CommonUtil.getPersistence().update(dataobject);
				logger.log(Level.INFO, "Updated product visibility");
				CommonUtil.getPersistence().update(dataobject);

				String confFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator
						+ "client_params.conf";

				try {
					// The result depends only on this block: a failure here yields false even
					// though the database row has already been updated above.
					Properties props = StartupUtil.getProperties(confFileName);
					props.setProperty("LAUNCH_BROWSER_CLIENT", "true");
					props.setProperty("LAUNCH_TRAY_ICON", "true");
					props.setProperty("LAUNCH_SPLASH_SCREEN", "true");
					StartupUtil.storeProperties(props, confFileName);
					status = true;
				}
				catch (Exception e) {
					status = false;
					e.printStackTrace();
				}
				logger.log(Level.INFO, "Updated client_params");
				
				// Compares product.build_type from the product details with the current product
				// tag name. When they differ, the splash screen is switched off for the build-type
				// tag, and updateProductConf then writes the current tag into product.build_type.
				String productTagName = CommonUtil.getProductDetails().getProperty("product.build_type");
				if (!CommonUtil.getProductTagName().equalsIgnoreCase(productTagName)) {
                    updateSplashScreen(productTagName);
                }			
				updateProductConf();
				try {
					String processInfoFileName = "conf" + File.separator + "ProcessInfo.xml";
					// A new handler reads conf/ProcessInfo.xml and runs its StartTrayIcon entry;
					// exceptions are only logged.
					ProductActivationHandler pH = new ProductActivationHandler(processInfoFileName);
					pH.executeProcess(new String[] { "StartTrayIcon" });
				}
				catch (Exception e) {
					logger.log(Level.INFO, "Exception in starting TrayIcon" + e.getMessage());
				}
			}
			catch (Exception e) {
				logger.log(Level.INFO, "Exception in updatevisibility" + e.getMessage());
				status = false;
			}
			// Runs after the activation path whether or not the updates above succeeded, but is
			// skipped when no activation is needed.
			CommonUtil.resetProductInfos();
		} else {
			status = true;
		}
		return status;
	}

	/**
	 * Acts only for a product that is integrated and hosted locally; otherwise it returns false.
	 * It activates the product and starts it with the splash screen off. It then tests the product
	 * URL up to 60 times and returns true once a connection succeeds.
	 */
	public static boolean startProduct(String pName) {
		boolean status = false;
		if(!Log360Util.isRemotelyHostedProduct(pName) && CommonUtil.isProductIntegrated(pName)) {
			try {
				activateProduct(pName);
				// Resolves the tag name from the product ID, then converts the tag back to an ID
				// to read the GUID from the product info details.
				String productTagName = CommonUtil.getProductTagName(CommonUtil.getProductId(pName));
				String productGuid = CommonUtil.getProductInfoDetails(CommonUtil.getProductIdByTagName(productTagName),"GUID");
				
				JSONObject productDetails = new JSONObject();
                productDetails.put("GUID", productGuid);
                productDetails.put("SHOW_SPLASHSCREEN", "false");
                productDetails.put("TAG_NAME", productTagName);
                
                JSONArray productsList = new JSONArray();
                productsList.put(productDetails);
                SingleStartUp.startIntegratedProducts(productsList.toString());
                String url = CommonUtil.getProductURL(pName);
                // Worst case: 60 attempts with a 6000 ms sleep after each failed test, about 360
                // seconds, ending with status false; DB synchronization still runs after the loop.
                for (int count = 0; count < 60; count++) {
                    if (JumpToHandler.testConnection(url)) {
        				status = true;
        				logger.log(Level.INFO, "Started Product " + pName + ", " + url + "  integrate or update prduct called");
        				Properties integrationParams = getIntegrationParams();
        				// On the first successful connection, the locally hosted products are
        				// searched for one whose name matches pName, ignoring case. That product
        				// gets this server's integration parameters, its constructed URL is
        				// trusted, and both loops then end.
        				JSONArray allProducts = IntegrationHandler.getLocallyHostedOtherProducts();
        				for(int i=0;i< allProducts.length();i++) {
        					JSONObject currentProduct = allProducts.getJSONObject(i);
        					String productName =  CommonUtil.getProductName((Long) currentProduct.get("PRODUCT_ID"));
        					if(productName.equalsIgnoreCase(pName)) {
        						IntegrationHandler.syncProductSettings(integrationParams, currentProduct);
        						TrustStoreUtil.trustProductURL(CommonUtil.constructURL(currentProduct).toString());
        						break;
        					}
        				}
        				break;
                    }
                    try {
                        Thread.sleep(6000);
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage());
                    }
                }
                // Runs once the polling loop ends, whether or not the product came up; an
                // exception earlier in the try skips it.
                new DBSynchronizer().synchronize(new boolean[] { true });
            }
			catch (Exception e) {
				status = false;
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Only locally hosted products are stopped. A one-element JSON array holding the tag name and
	 * GUID goes to SingleShutDown, and the result is true when that call does not throw. Remotely
	 * hosted products return false.
	 */
	public static boolean stopProduct(Long pId) {
		String productTagName =  CommonUtil.getProductTagName(pId);
		logger.log(Level.INFO, "Stop product "+productTagName);
		boolean status = false;
		if(!Log360Util.isRemotelyHostedProduct(pId)) {
			try {
				JSONArray productsList = new JSONArray();
	            JSONObject jsonObject = new JSONObject(); 
            	jsonObject.put("TAG_NAME", productTagName);
            	jsonObject.put("GUID", CommonUtil.getProductInfoDetails(pId, "GUID"));
	        	productsList.put(jsonObject);
	        	SingleShutDown.stopIntegratedProducts(productsList.toString());
	        	status = true;
	        } catch (Exception e) {
	        	status = false;
	            logger.log(Level.INFO, " Exception while stopping product :: ", e);
	        }
		}
		return status;
	}
	/**
	 * Reads IS_ACTIVATED for the product ID; a DataAccessException is logged and yields false.
	 */
	public static boolean isProductActivated(Long pId) {
		boolean status = false;
		Criteria cri = new Criteria(Column.getColumn("ADSProductInfos","PRODUCT_ID"),pId,QueryConstants.EQUAL);
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSProductInfos", cri);
			status=(Boolean) dO.getFirstValue("ADSProductInfos", "IS_ACTIVATED");
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception in isProductActivated"+e.getMessage());
		}
		return status;
	}
	
	/**
	 * Builds the properties that describe this server to integrated products. Protocol and port
	 * come from server.xml: SSL equal to "TRUE" in any case selects https and the HTTPS port,
	 * otherwise http and the HTTP port. For example, SSL "true" with HTTPS "8443" gives https and
	 * 8443. A missing or non-numeric port makes parseInt throw, and the exception reaches the
	 * caller.
	 */
	public static Properties getIntegrationParams() throws Exception{
		String productName = CommonUtil.getProductName();
		JSONObject serverSettings = new XMLHandler("server.xml").getConnectionSettings();
		String protocol = ("TRUE".equalsIgnoreCase(serverSettings.optString("SSL")) ? "https" : "http");
		int portNumber = Integer.parseInt("TRUE".equalsIgnoreCase(serverSettings.optString("SSL")) ? serverSettings.optString("HTTPS") : serverSettings.optString("HTTP"));
		JSONObject productParams = CommonUtil.getADSProductDetails(productName);
		Properties params = new Properties();
		params.put("INTEGRATED_PRODUCT_NAME", productName);
		params.put("UPDATE_TYPE", "update");
		params.put("PROTOCOL", protocol);
		params.put("HOST", InetAddress.getLocalHost().getHostName());
		// Stored as an Integer object rather than a String.
		params.put("PORT", portNumber);
		String context = productParams.has("CONTEXT") ? (String) productParams.get("CONTEXT") : "";
		params.put("CONTEXT", context);
		params.put("PARENT_APP", productName);
		// PARENT_APP_SEQNO and SEQUENCE_ID each come from a separate call for the current sequence
		// number.
		params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
		params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
		String integrationUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
		// PARENT_JUMPTO_URL is added, URL-encoded as UTF-8, only when the product parameter
		// exists.
		if(integrationUrl != null) {
			params.put("PARENT_JUMPTO_URL", URLEncoder.encode(integrationUrl,"UTF-8"));			
		}
		return params;
	}
	
	/**
	 * Sets product.build_type in server.home/conf/product.conf to the current product tag name and
	 * writes back the other properties read from the file.
	 */
	private static void updateProductConf() {
		String product_conf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product.conf";
		Properties properties = StartupUtil.getProperties(product_conf);
		properties.setProperty("product.build_type", CommonUtil.getProductTagName());
		StartupUtil.storeProperties(properties, product_conf);
		logger.info("Updated product.conf");
	}
	
	/**
	 * Sets SHOW_SPLASHSCREEN to false on the first ADSProductInfos row whose
	 * INSTALLATION_PRODUCT_NAME matches the tag; any exception is logged and not rethrown.
	 */
	public static void updateSplashScreen(String productTagName) {
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSProductInfos", "INSTALLATION_PRODUCT_NAME"), productTagName, QueryConstants.EQUAL,false);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductInfos", cri);
			Row row = dataObject.getFirstRow("ADSProductInfos");
			row.set("SHOW_SPLASHSCREEN", false);
			dataObject.updateRow(row);
			CommonUtil.getPersistence(true).update(dataObject);
			logger.log(Level.INFO, "Updated Splash screen for" + productTagName);
		} catch (Exception e) {
			logger.info("Exception in updating splashscreen - " + e);
		}
	}
}
