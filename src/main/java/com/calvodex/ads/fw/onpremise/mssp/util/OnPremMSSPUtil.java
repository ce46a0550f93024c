/*
 * Static helpers for an on-premise MSSP setup: they map MSSP product ids to ADS product ids,
 * resolve component ids from the client component details table, read product properties, convert
 * product ids to tag names, and fetch a client's DB sync details over REST to store its last event
 * id. The component details table is read into one shared static DataObject on the first lookup
 * and reused after that. Calling loadClientComponentDetails again replaces that cache. Failures
 * while mapping product ids or fetching DB sync details are logged, not thrown.
 */
package com.calvodex.ads.fw.onpremise.mssp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.mssp.util.MSSPTechnicianUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.onpremise.mssp.technician.adapter.OnPremMSSPTechnicianAdapter;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremMSSPUtil {
	private static Logger out=Logger.getLogger("ADSLogger");
    private static DataObject clientComponentDetailsDO=null;
	public static String getBaseProductName()
	{
		Properties productDetails = CommonUtil.getProductDetails();
		return productDetails.getProperty("product.mssp_base_product_name");
	}
	
	//	MSSP product id to ADS product id
	public static Long getProductId(Long productId)
	{
		// When no mapping row exists or the lookup fails, the incoming id is returned unchanged.
		Long ret_productId = productId; //Default
		try
		{
			DataObject dobj = DBUtil.getDataObject("FwMSSPClientsVsADSProducts", "MSSP_PRODUCT_ID", productId, 0);
			// A missing table in the result means no row matched this MSSP product id.
			if(!dobj.containsTable("FwMSSPClientsVsADSProducts"))
			{
				return ret_productId;
			}
			Row productRow = dobj.getFirstRow("FwMSSPClientsVsADSProducts");
			ret_productId =  (Long) productRow.get("ADS_PRODUCT_ID");
		}
		catch(Exception exception)
		{
			log(Level.SEVERE, "MSSPIntegrationHandler.getProductId(productId) failed. PRODUCT_ID: {0}", new Object[] {productId}, exception);
		}
		return ret_productId;
	}
	
    public static OnPremMSSPTechnicianAdapter getOnPremMSSPTechnicianAdapter() throws Exception {
        return (OnPremMSSPTechnicianAdapter) MSSPTechnicianUtil.getTechnicianAdapter();
    }

    /**
     * Loads every row of the table, since no criteria is given, and replaces the shared cache.
     */
    public static void loadClientComponentDetails() throws DataAccessException {
        clientComponentDetailsDO = CommonUtil.getPersistence().get("FwMSSPCLIENTCOMPONENTDETAILS", (Criteria) null);
    }

    public static Long getComponentID(Long childComponentID, Long parentProductID) throws DataAccessException {

        // The cache is loaded only on first use, so rows added later are not seen until
        // loadClientComponentDetails is called again.
        if (clientComponentDetailsDO == null) {
            loadClientComponentDetails();
        }
        return getComponentID(childComponentID, parentProductID, clientComponentDetailsDO);
    }

    /**
     * Searches the given in-memory DataObject without querying the database: PRODUCT_ID must equal
     * childComponentID and CLIENT_ID must equal parentProductID. Returns null when no row matches.
     */
    public static Long getComponentID(Long childComponentID, Long parentProductID, DataObject adsClientComponentDetailsDO) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), childComponentID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), parentProductID, QueryConstants.EQUAL));

        Row clientComponentDetailsRow = adsClientComponentDetailsDO.getRow("FwMSSPCLIENTCOMPONENTDETAILS", criteria);
        if (clientComponentDetailsRow == null) {
            return null;
        }

        return (Long) clientComponentDetailsRow.get("COMPONENT_ID");
    }

    public static String getProductNameWithType(){
        return CommonUtil.getProductName() +" "+ CommonUtil.getProductDetails().getProperty("product.type");
    }

    /**
     * Writes two records: the formatted message with its params, then the exception under a fixed
     * label.
     */
    public static void log(Level level, String message, Object[] params, Exception exception)
    {
        out.log(level, message, params);
        out.log(level, "Exception Stacktrace: ", exception);
    }
	public static JSONArray convertProductIDToTagName(JSONArray productIdArray) {
		JSONArray productTagArray = new JSONArray();
		// Each element goes through toString and then Long.valueOf, so both numbers and numeric
		// strings work. A non-numeric element throws and stops the conversion. The output keeps
		// the input order.
		productIdArray.forEach(productID->productTagArray.put(CommonUtil.getProductTagName(Long.valueOf(productID.toString()))));
		return productTagArray;
	}

	public static void getAndUpdateDBSyncDetailsFromClient(Long clientId) {
		try {
			RestAPI restAPI = new RestAPI();
			restAPI.execute(clientId, "GET_DB_SYNC_DETAILS", new Properties());
			JSONObject response = restAPI.getResponseJSON();
			// A null or empty response becomes an exception so that it reaches the warning log and
			// nothing is stored.
			if(response == null || response.isEmpty()) throw new Exception("DBSync details of client is not updated as empty response is returned from client: " + clientId);
			// The stored value is keyed by the client id as a string. If LAST_EVENT_ID is absent,
			// getString throws, and the catch below logs it.
			DBSyncModulesContainer.storeSubscriptionDetails(clientId.toString(), response.getString("LAST_EVENT_ID"));
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception occurred while updating DBSync details of Client: "+clientId, e);
		}
	}
}
