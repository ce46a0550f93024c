/*
 * Exposes the servlet handlers for MSSP client licenses through a lazily created singleton:
 * generating and applying a client license, re-applying it, reporting allocated and collective
 * license details, uploading license files and applying free licenses. Most handlers parse a JSON
 * string from the "request" parameter and delegate the work to ClientLicenseHandler,
 * CommonLicenseUtils or MSSPLicenseUtil. They write the result as JSON through ResponseBuilder and
 * CommonUtil. Caught failures become BaseStatusCode statuses, so the caller still gets a response
 * body. Both upgrade entry points build a file descriptor JSON and a params JSON, then pass them
 * to the four-argument upgradeLicense inherited from LicenseAPI.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.license.LicenseAPI;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLicenseAPI extends LicenseAPI {

	/**
	 * Marked volatile so that, under double-checked locking, another thread never sees a reference
	 * to a partly constructed instance.
	 */
	private static volatile ClientLicenseAPI instance = null;
	private static Logger out = Logger.getLogger("ADSLogger");

	private ClientLicenseAPI() {
	}

	/**
	 * The outer null check avoids taking the lock once the instance exists. The inner check stops
	 * two threads that both passed the outer check from each creating an instance.
	 */
	public static ClientLicenseAPI getInstance() {
		if (null == instance) {
			synchronized (ClientLicenseAPI.class) {
				if (null == instance) {
					instance = new ClientLicenseAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Generate the client license and apply the generated client license
	 *
	 * @param request
	 *            a HttpServletRequest instance
	 * @param response
	 *            a HttpServletResponse instance
	 * @throws IOException
	 */
	public void generateAndApplyClientLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			String params = request.getParameter("request");
			// Rewrites the propertyDetails keys from "Component_Name+PROPERTY" form to property
			// IDs before the handler sees the request.
			JSONObject requestJSON = getRequestedLicenseDetails(new JSONObject(params));
			// optInt yields 0 when clientID is absent or not numeric, so a malformed request goes
			// on with client 0 instead of failing here.
			int clientID = requestJSON.optInt("clientID");

			// Fails fast with 70012 when the client's product URL is unreachable, before any
			// license is generated.
			if (!JumpToHandler.testConnection(CommonUtil.getProductURL(Long.valueOf(clientID)))) {
				throw BaseStatusCode.getBaseStatusCode(70012);
			}

			JSONObject responseObject = ClientLicenseHandler.checkAvailability(clientID, requestJSON);
			// A 70005 result from the availability check means the requested counts exceed what is
			// available. Only on any other result is a license generated and then applied, in that
			// order.
			if (responseObject.getInt("BaseStatusCode") != 70005) {
				ClientLicenseHandler.generateClientLicense(clientID, requestJSON);

				/**
				 * To apply the client license after it's generated
				 */
				JSONObject licenseResponse = ClientLicenseHandler.applyGeneratedClientLicense(clientID);

				// One component reporting STATUS 2 marks the whole response with 70002, yet the
				// full per-component result is still returned. The loop stops at the first such
				// component.
				JSONArray componentsStatus = licenseResponse.getJSONArray("COMPONENT_STATUS");
				for (int i = 0; i < componentsStatus.length(); i++) {
					if (componentsStatus.getJSONObject(i).getInt("STATUS") == 2) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70002));
						break;
					}
				}
				responseBuilder.setResponse(licenseResponse);
			} else {
				out.log(Level.SEVERE, "ClientLicenseAPI.generateAndApplyClientLicense() - Requested Resource Count Exceeds");
				// On a shortfall the requiredCount array becomes the response body, so the caller
				// can see which counts were too high.
				responseBuilder.setResponse(responseObject.getJSONArray("requiredCount"));
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70005));
			}
			// Runs on both branches but is skipped when an exception is thrown above, since it
			// sits inside the try.
			HealthDataStore.getInstance().repopulateProductHealthData((long) clientID);
		} catch (BaseStatusCode baseStatusCode) {
			// BaseStatusCode is thrown as an exception, so it is caught before the generic handler
			// and keeps its own code.
			responseBuilder.setStatus(baseStatusCode);
		} catch (Exception e) {
			out.log(Level.SEVERE, "ClientLicenseAPI.generateAndApplyClientLicense() - Unknown Error Occurred", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70007));
		}
		CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
	}

	/**
	 * Reapply the client license.
	 * 
	 * @param request
	 *            a HttpServletRequest instance
	 * @param response
	 *            a HttpServletResponse instance
	 * @throws IOException
	 */
	public void applyClientLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String params = request.getParameter("request");
		// Parsing happens outside the try, so malformed JSON propagates to the caller instead of
		// becoming status 70009.
		JSONObject requestJSON = new JSONObject(params);
		int clientID = requestJSON.optInt("clientID");

		try {
			if (!JumpToHandler.testConnection(CommonUtil.getProductURL(Long.valueOf(clientID)))) {
				throw BaseStatusCode.getBaseStatusCode(70012);
			}

			out.log(Level.INFO, "Going to re-apply license for CLIENT_ID: {0}", clientID);
			// Re-applies the license already generated for the client. No availability check or
			// generation happens here, unlike generateAndApplyClientLicense.
			JSONObject licenseResponse = ClientLicenseHandler.applyGeneratedClientLicense(clientID);

			JSONArray componentsStatus = licenseResponse.getJSONArray("COMPONENT_STATUS");
			for (int i = 0; i < componentsStatus.length(); i++) {
				if (componentsStatus.getJSONObject(i).getInt("STATUS") == 2) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70002));
					break;
				}
			}
			responseBuilder.setResponse(licenseResponse);
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
		} catch (Exception e) {
			out.log(Level.SEVERE, "ClientLicenseAPI.applyClientLicense() - Unknown Error Occurred", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70009));
		}
		CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
	}

	/**
	 * Get all the component's allocated count of a client
	 * 
	 * @param request
	 *            a HttpServletRequest instance
	 * @param response
	 *            a HttpServletResponse instance
	 * @throws IOException
	 */
	public void getClientLicenseDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String params = request.getParameter("request");

		JSONObject requestJSON = new JSONObject(params);
		int clientID = requestJSON.optInt("clientID");

		JSONObject licenseDetails = CommonLicenseUtils.getAllocatedComponentCount(clientID);
		// IS_ALLOCATED is true when the allocation lookup returned at least one key. An
		// unallocated client therefore gets false plus the format and available-count fields.
		licenseDetails.put("IS_ALLOCATED", !licenseDetails.isEmpty());
		// The date format is upper-cased before it is sent to the caller.
		licenseDetails.put("DATE_FORMAT", CommonLicenseUtils.getDefaultDateFormat().toUpperCase());
		licenseDetails.put("AVAILABLE_COUNT", MSSPLicenseUtil.getAvailableResourcesCount(null, new JSONObject()));
		responseBuilder.setResponse(licenseDetails);

		CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
	}

	/**
	 * Get the client license details along with the integrated components' license details
	 *
	 * @param request
	 *            a HttpServletRequest instance
	 * @param response
	 *            a HttpServletResponse instance
	 */
	public void getCollectiveLicenseDetails(HttpServletRequest request, HttpServletResponse response) {
		JSONObject collectiveLicenseDetails = new JSONObject();
		collectiveLicenseDetails.put("CLIENT_LICENSE_DETAILS", LicenseManager.getLicenseDetails());
		// Pairs the product's own license details with the component details. The default FORMAT
		// locale is sent so the caller can format values the same way.
		collectiveLicenseDetails.put("INTEGRATED_COMPONENTS_LICENSE_DETAILS", LicenseHandler.getComponentDetails(null));
		collectiveLicenseDetails.put("LOCALE", Locale.getDefault(Locale.Category.FORMAT).toString());
		CommonUtil.setResponseJSON(response, collectiveLicenseDetails);
	}

	public String upgradeLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		JSONObject fileJson = null;
		JSONObject requestParams = null;
		File file = null;
		try {


			try {
				List requestItem = null;
				requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
				// The license file comes from the parsed multipart items when REQUEST_ITEMS is
				// present. Otherwise it is read from the request directly under the field
				// LICENSE_FILE.
				fileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "LICENSE_FILE") : FileUtil.getFileFromRequest(request,"LICENSE_FILE");
				file = (File) fileJson.get("FILE");
				LicenseXMLParser xmlParser = new LicenseXMLParser(file.getAbsolutePath());
				String componentName = CommonUtil.getProductName();
				String prodType = xmlParser.getProductType(componentName);
				// A file whose product type for this product is MSSP is refused with a localized
				// eSTATUS message. Returning null signals that the response has already been
				// written.
				if (prodType.equalsIgnoreCase("MSSP")) {
					status.put("eSTATUS",rb.getString("ads.header.tab_component.license.invalid_license"));
					CommonUtil.setResponseText(response,status.toString());
					return null;
				}
			} catch (Exception e) {
				// Failures while reading or checking the file are only logged, and control goes on
				// to the upgrade call below.
				out.log(Level.SEVERE, "Exception in ClientLicenseAPI.upgradeLicense()", e);
			}
 			upgradeLicense(request,response,requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
			// When integrated with MSSP, a database sync runs right after the upgrade so the new
			// license is propagated at once.
			if (OnPremMSSPClientUtil.isMSSPIntegrated()) {
				DBSyncModulesContainer.synchronizeNow();
			}
		} catch (JSONException e) {
			out.log(Level.SEVERE, "JSONException in ClientLicenseAPI.upgradeLicense()", e);
		}
		return null;
	}

	public String loadLicenseStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		// This local writer shadows the class logger field within this method.
		PrintWriter out = response.getWriter();
		JSONObject result = LicenseHandler.processLicenseDetails(request);
		// HIDE_PROMOTIONAL_DETAILS mirrors whether the product is MSSP-integrated.
		result.put("HIDE_PROMOTIONAL_DETAILS", OnPremMSSPClientUtil.isMSSPIntegrated());
		out.print(result.toString());
		return null;
	}

	/**
	 * This method is used to upgrade MSSP client license
	 *
	 * @param request
	 *            a HttpServletRequest instance
	 * @param response
	 *            a HttpServletResponse instance
	 * @throws Exception
	 */
	public String upgradeMSSPClientLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject fileJson = null;
		JSONObject requestParams = null;
		File file = null;
		try{


			try {
				// Clears the stored MSSP_LICENSED_COMPONENTS product parameter before the new
				// license is applied.
				CommonUtil.removeProductParam(CommonUtil.getProductId(), "MSSP_LICENSED_COMPONENTS");
				// The license text arrives encrypted in ENCRYPTED_LICENSE and is decrypted with
				// CryptoUtil before being written to disk.
				String content = CryptoUtil.decrypt(request.getParameter("ENCRYPTED_LICENSE"), "FILE_ENCRYPT_DECRYPT");
				// Written as clientLicense.xml under the server.home directory, replacing any
				// earlier file of that name.
				String filepath = System.getProperty("server.home") + File.separator + "clientLicense.xml";
				file = new File(filepath);
				byte[] contentarray = content.getBytes(StandardCharsets.UTF_8);
				Files.write(Paths.get(filepath), contentarray);

				file = new File(filepath);
				Long size = Files.size(Paths.get(filepath));
				fileJson = new JSONObject();
				fileJson.put("FILE_SIZE", size);
				fileJson.put("FILE", file);
				fileJson.put("FILE_NAME", "clientLicense.xml");
				// LICENSED_BY_MSSP is set both on the file descriptor and in REQUEST_PARAMS, so
				// the shared upgrade path can tell this source apart from a manual upload.
				fileJson.put("LICENSED_BY_MSSP", true);
				requestParams = new JSONObject();
				requestParams.put("REQUEST_PARAMS",new JSONObject().put("LICENSED_BY_MSSP",true));
			} catch (Exception e) {
				out.log(Level.SEVERE, "Error Occurred in ClientLicenseAPI.upgradeLicense()", e);
			}
			String result = upgradeLicense(request,response,requestParams.getJSONObject("REQUEST_PARAMS"),fileJson);
			// The decrypted file is removed once the upgrade call returns, so it does not stay on
			// disk.
			if (file != null && file.exists()) {
				file.delete();
			}
			return result;
		} catch (JSONException e) {
			out.log(Level.SEVERE, "ClientLicenseAPI.upgradeMSSPClientLicense() - Error Occurred while trying to upgrade License", e);
		}
		return null;
	}

	/**
	 * To get the requested licensed details and convert them to product understandable format.
	 * 
	 * @param requestJSON
	 * @return a JSONObject
	 * @throws DataAccessException
	 */
	private static JSONObject getRequestedLicenseDetails(JSONObject requestJSON) throws DataAccessException {
		// Builds a map from property ID to requested count. For example, a row with COMPONENT_NAME
		// "Sample Component", PROPERTY_NAME "USERS" and PROPERTY_ID 3 looks up
		// "Sample_Component+USERS" and stores that value under "3". Properties not in the request
		// give null, which org.json's put treats as removing the key, so they are left out.
		JSONObject resourceCountJSON = new JSONObject();
		DataObject dataObject = DataAccess.get("FwMSSPLicenseComponents", (Criteria) null);
		Iterator iterator = dataObject.getRows("FwMSSPLicenseComponents");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String propertyName = row.get("COMPONENT_NAME").toString().replace(" ", "_") + "+" + row.get("PROPERTY_NAME");
			int propertyID = Integer.valueOf(row.get("PROPERTY_ID").toString());
			resourceCountJSON.put(String.valueOf(propertyID), requestJSON.getJSONObject("propertyDetails").opt(propertyName));
		}
		// Overwrites propertyDetails on the same object passed in and returns it.
		requestJSON.put("propertyDetails", resourceCountJSON);
		return requestJSON;
	}

	/**
	 * To apply the free license to the components which are not allocated any resources.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void applyFreeLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONArray nonAllocatedComponents = new JSONArray(request.getParameter("NON_ALLOCATED_COMPONENTS"));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
		// The join brings in ADSProductDetails so that products with a details row can be told
		// apart from those without one.
		selectQuery.addJoin(new Join("ADSProducts", "ADSProductDetails", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1));
		selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "PRODUCT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "PRODUCT_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSProductDetails", "PRODUCT_ID"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		// The PRODUCT_ID values from the details table form the set of integrated products used in
		// the criteria below.
		Object[] integratedProductIds = DBUtil.getValuesFromDO(dataObject, "ADSProductDetails", "PRODUCT_ID");

		// products that are not integrated
		Criteria criteria = new Criteria(new Column("ADSProducts", "PRODUCT_ID"), integratedProductIds, 9);
		// Collects PRODUCT_NAME values, not IDs, and appends them to the requested component list,
		// so the handler receives names from both sources.
		List<Object> nonIntegratedProductIds = DBUtil.getValuesFromDO(dataObject, "ADSProducts", "PRODUCT_NAME", criteria);
		nonAllocatedComponents.putAll(nonIntegratedProductIds);

		Object freeLicenseResponse = ClientLicenseHandler.applyFreeLicense(nonAllocatedComponents);
		// The raw result from applying the free licenses is turned into a JSON object before being
		// written as text.
		JSONObject freeLicenseResponseJSON = ClientLicenseHandler.handleFreeLicenseResponse(freeLicenseResponse);
		CommonUtil.setResponseText(response, freeLicenseResponseJSON.toString());

	}
}
