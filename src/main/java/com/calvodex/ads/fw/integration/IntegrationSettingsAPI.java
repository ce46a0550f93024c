package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.onpremise.mssp.util.MSSPProductDataProvider;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handler that saves or updates the settings of an integrated product. Product specific
 * APIs extend it and add their own parameters to processProductSettingsParams.
 */
public class IntegrationSettingsAPI implements IntegrationConstants {

	protected static Logger logger = Logger.getLogger("ADSLogger");

	private static volatile IntegrationSettingsAPI instance = null;

	public static IntegrationSettingsAPI getInstance() {
		if (instance == null) {
			synchronized (IntegrationSettingsAPI.class) {
				if (instance == null) {
					instance = new IntegrationSettingsAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Saves (UPDATE_TYPE save) or updates (update) an integrated product and writes
	 * {PRODUCT_ID, integrationStatus} or {eSTATUS, integrationStatus} as JSON.
	 */
	public String save(HttpServletRequest request, HttpServletResponse response) {
		JSONObject status = new JSONObject();
		try {
			JSONObject productSettings = processProductSettingsParams(request);
			IntegrationHandler.save(productSettings);
			status.put("PRODUCT_ID", productSettings.getLong("PRODUCT_ID"));
			status.put("integrationStatus", "success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Integration settings not saved", e);
			status.put("eSTATUS", getStatusMessage(e));
			status.put("integrationStatus", "failure");
		}
		CommonUtil.setResponseJSON(response, status);
		return null;
	}

	/**
	 * Writes {PRODUCTS: [...]}: the stored settings of each integrated product, without its
	 * password, with the additional params of the product's data provider.
	 */
	public String getIntegratedProducts(HttpServletRequest request, HttpServletResponse response) throws Exception {
		MSSPProductDataProvider dataProvider = (MSSPProductDataProvider) ADSObjectBuilder.getInstance().getProductDataProviderImpl();
		JSONArray products = IntegrationHandler.getIntegratedProducts();
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			product.remove("PASSWORD");
			JSONObject additionalParams = dataProvider.getIntegratedProductsAdditionalParams(product.getLong("PRODUCT_ID"));
			if (additionalParams != null) {
				additionalParams.keySet().forEach(key -> product.put(key, additionalParams.get(key)));
			}
		}
		CommonUtil.setResponseJSON(response, new JSONObject().put("PRODUCTS", products));
		return null;
	}

	/**
	 * Reads the product's connection settings from the request, with the details of this server
	 * under PARENT_PRODUCT_DETAILS. PRODUCT_ID is given directly or through PRODUCT_NAME.
	 */
	public JSONObject processProductSettingsParams(HttpServletRequest request) throws Exception {
		JSONObject productSettings = new JSONObject();
		String productId = request.getParameter("PRODUCT_ID");
		if (productId != null && !productId.isEmpty()) {
			productSettings.put("PRODUCT_ID", Long.valueOf(productId));
		} else if (request.getParameter("PRODUCT_NAME") != null) {
			productSettings.put("PRODUCT_ID", CommonUtil.getProductId(request.getParameter("PRODUCT_NAME")));
		}
		productSettings.put("IS_ENABLED", CommonUtil.getADSProductDetails(CommonUtil.getProductName(productSettings.optLong("PRODUCT_ID"))).optBoolean("IS_ENABLED"));
		productSettings.put("PROTOCOL", request.getParameter("PROTOCOL"));
		productSettings.put("HOST", request.getParameter("HOST"));
		if (request.getParameter("PORT") != null) {
			productSettings.put("PORT", Integer.parseInt(request.getParameter("PORT")));
		}
		String context = request.getParameter("CONTEXT");
		productSettings.put("CONTEXT", context != null ? context : "");
		productSettings.put("USERNAME", request.getParameter("USERNAME"));
		productSettings.put("PASSWORD", request.getParameter("PASSWORD"));
		productSettings.put("UPDATE_TYPE", request.getParameter("UPDATE_TYPE"));
		if (request.getParameter("SEQUENCE_ID") != null) {
			productSettings.put("SEQUENCE_ID", Long.valueOf(request.getParameter("SEQUENCE_ID")));
		}
		JSONObject server = CommonUtil.getServerDetails();
		JSONObject parentDetails = new JSONObject();
		parentDetails.put("PARENT_PROTOCOL", server.optString("PROTOCOL"));
		parentDetails.put("PARENT_SERVER_NAME", server.optString("HOST_NAME"));
		parentDetails.put("PARENT_PORT", server.optInt("PORT"));
		parentDetails.put("PARENT_CONTEXT", StartupUtil.getProductDetails("CONTEXT"));
		productSettings.put("PARENT_PRODUCT_DETAILS", parentDetails);
		return productSettings;
	}

	/**
	 * The STATUS_MESSAGE of a JSON message, else the one the REST error code names, else the
	 * message itself.
	 */
	private static String getStatusMessage(Exception e) {
		try {
			return new JSONObject(e.getMessage()).getString("STATUS_MESSAGE");
		} catch (Exception notJson) {
			Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(e.getMessage());
			return errorProperties != null ? errorProperties.getProperty("STATUS_MESSAGE") : e.getMessage();
		}
	}
}
