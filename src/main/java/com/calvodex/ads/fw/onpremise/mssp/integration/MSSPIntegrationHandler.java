package com.calvodex.ads.fw.onpremise.mssp.integration;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * Adds an MSSP client as a product of this server.
 */
public class MSSPIntegrationHandler {

	private MSSPIntegrationHandler() {
	}

	/**
	 * For a new client (UPDATE_TYPE save), adds its ADSProducts row named after NAME, tagged
	 * TAG_NAME when given, and puts the new PRODUCT_ID into the settings.
	 */
	public static void addMSSPProduct(JSONObject settings) throws DataAccessException {
		if (!"save".equalsIgnoreCase(settings.optString("UPDATE_TYPE"))) {
			return;
		}
		Row product = new Row("ADSProducts");
		product.set("PRODUCT_NAME", settings.getString("NAME"));
		product.set("DISPLAY_NAME", settings.getString("NAME"));
		if (settings.has("TAG_NAME")) {
			product.set("TAG_NAME", settings.getString("TAG_NAME"));
		}
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(product);
		DataAccess.add(dataObject);
		Long productId = (Long) product.get("PRODUCT_ID");
		settings.put("PRODUCT_ID", productId);
		if (!settings.has("TAG_NAME")) {
			settings.put("TAG_NAME", CommonUtil.getProductTagName() + "_" + productId);
			product.set("TAG_NAME", settings.getString("TAG_NAME"));
			dataObject.updateRow(product);
			DataAccess.update(dataObject);
		}
		CommonUtil.storeProductDetails(new Boolean[0]);
	}
}
