package com.calvodex.ads.fw.onpremise.mssp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.onpremise.mssp.license.CommonLicenseUtils;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's answers for the MSSP license: what the license page offers and what a client's
 * sub-license request carries.
 */
public abstract class MSSPProductDataProvider extends ProductDataProvider {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * The license properties shown in the UI; a SELECT property gets OPTIONS
	 * [{SERVER_VALUE: 1, 2, ..., CLIENT_VALUE: a category of its group}] from
	 * FwMSSPLicenseGroupDetails.
	 */
	public JSONArray addAdditionalLicensePropertyOptions() throws DataAccessException {
		JSONArray properties = CommonLicenseUtils.getLicenseComponentAndPropertyDetails();
		for (int i = 0; i < properties.length(); i++) {
			JSONObject property = properties.getJSONObject(i);
			if (!"SELECT".equalsIgnoreCase(property.optString("INPUT_TYPE"))) {
				continue;
			}
			List<String> categories = new ArrayList<>();
			Iterator<Row> groups = DataAccess.get("FwMSSPLicenseGroupDetails", new Criteria(Column.getColumn("FwMSSPLicenseGroupDetails", "GROUP_ID"), property.get("GROUP_ID"), QueryConstants.EQUAL)).getRows("FwMSSPLicenseGroupDetails");
			while (groups.hasNext()) {
				String category = String.valueOf(groups.next().get("CATEGORY"));
				if (!categories.contains(category)) {
					categories.add(category);
				}
			}
			JSONArray options = new JSONArray();
			for (int j = 0; j < categories.size(); j++) {
				options.put(new JSONObject().put("SERVER_VALUE", j + 1).put("CLIENT_VALUE", categories.get(j)));
			}
			property.put("OPTIONS", options);
		}
		return properties;
	}

	/**
	 * Replaces the secret keys of the given secure params by new random ones. Only on a cold
	 * start, when nothing is encrypted with the shipped keys yet; otherwise the keys are kept so
	 * that stored data stays readable.
	 */
	public void regenerateADSSecretKeys(String[] secureParams, boolean isColdStart) {
		if (!isColdStart) {
			logger.log(Level.INFO, "Secret keys kept: not a cold start");
			return;
		}
		for (String secureParam : secureParams) {
			CryptoUtil.regenerateKey(secureParam);
			if ("DBSYNC_ENCRYPT_DECRYPT".equals(secureParam)) {
				DBSyncLogHandler.startNewLog();
			}
		}
		logger.log(Level.INFO, "Secret keys regenerated: {0}", String.join(",", secureParams));
	}

	/**
	 * The product's own details of an integrated product, added to its integration settings;
	 * null when there are none.
	 */
	public abstract JSONObject getIntegratedProductsAdditionalParams(Long productID);

	/**
	 * Changes the attributes of a web connector (conRow, as in conf/server.xml) before the
	 * connector starts.
	 */
	public abstract void updateConnectionRow(JSONObject conRow);

	/**
	 * Names the client the sub-license is for: ClientName and ClientEmail.
	 */
	public void generateNewLicenseRequestParams(JSONObject requestJSON, int clientID) throws DataAccessException {
		DataObject client = DataAccess.get("FwMSSPClients", new Criteria(Column.getColumn("FwMSSPClients", "CLIENT_ID"), (long) clientID, QueryConstants.EQUAL));
		if (!client.isEmpty()) {
			Row row = client.getFirstRow("FwMSSPClients");
			requestJSON.put("ClientName", row.get("NAME"));
			requestJSON.put("ClientEmail", row.get("EMAIL"));
		}
	}
}
