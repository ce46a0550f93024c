package com.calvodex.log360.server.data.provider;

import com.calvodex.ads.fw.onpremise.mssp.util.MSSPProductDataProvider;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p> THIS CLASS TO PROVIDE ADDITIONAL DETAILS FOR LOG360 PRODUCT.
 * This class contains the behavioral properties of ADS product.
 * @see com.calvodex.ads.fw.onpremise.mssp.util.MSSPProductDataProvider
 */
public class Log360ProductDataProvider extends MSSPProductDataProvider{

	/**
	 *The logger which is used for writing log of this class.
	 */
	private static Logger logger = Logger.getLogger("Log360ProductDataProvider");
	
	/**
	 * <p> THIS METHOD TO PROVIDE INTEGRATED PRODUCT ADDITIONAL PROPS FOR LOG360 PRODUCT AS REQUIRED
	 * @see com.calvodex.ads.fw.onpremise.mssp.util.MSSPProductDataProvider#getIntegratedProductsAdditionalParams(java.lang.Long)
	 * @return the integrated products additional props
	 */
	public JSONObject getIntegratedProductsAdditionalParams(Long productID) {
		// Stays null when the status lookup returns nothing or throws, so callers get null rather
		// than an empty object.
		JSONObject additionalParams=null;
		try {
			JSONObject stats = ESClusterUtil.getComponentStatus(CommonUtil.getProductName(productID));
			if(stats!= null) {
				additionalParams = new JSONObject();
				String statusMsg = stats.get("STATUS").toString();
				// These two status keys mean the search engine cannot run here; every other status
				// counts as supported.
				if(statusMsg.equalsIgnoreCase("ads.admin.serchenginemgmt.display.linuxnotsupported")  || statusMsg.equalsIgnoreCase("ads.admin.serchenginemgmt.display.distributednotsupported")) {
					additionalParams.put("ELASTICSEARCH_SUPPORTED", false);
				}else {
					additionalParams.put("ELASTICSEARCH_SUPPORTED", true);
					// Active and waiting-for-node are normal states and add no flags. Any other
					// supported status is reported as either a data removal in progress or a
					// failed delete, with the status key as the message.
					if(!(statusMsg.equals("ads.admin.serchenginemgmt.display.active") || statusMsg.equals("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive"))) {
						if(statusMsg.equals("ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode")) {
							additionalParams.put("REMOVING_DATA",true);
							additionalParams.put("REMOVING_DATA_MESSAGE",statusMsg);
						}else{
							additionalParams.put("DELETE_FAILED",true);
							additionalParams.put("DELETE_FAILED_REASON",statusMsg);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO," Exception in getAdditionalParams - ProductDetails :: "+CommonUtil.getProductName(productID),e);
		}
		return additionalParams;
	}
	
	public void updateConnectionRow(JSONObject conRow) {
		// The post size is passed through as read. The header size is always 65536 bytes.
		String postSize=CommonUtil.getProductParamValue("MAX_POST_SIZE");
		conRow.put("maxPostSize", postSize);
		conRow.put("maxHttpHeaderSize", "65536");
	}
	
	public void regenerateADSSecretKeys(){
		// Only these four secure params get new keys.
		String[] regenerateKeySecureParams = {"ADS_ENCRYPT_DECRYPT","DBSYNC_ENCRYPT_DECRYPT","RU_ENCRYPT_DECRYPT","DOWNTIME_NOTIFY_ENCRYPT_DECRYPT"};
		super.regenerateADSSecretKeys(regenerateKeySecureParams,true);
	}
}
