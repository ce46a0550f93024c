/*
 * Client-side entry point for centralised technician management. Add, update, delete and
 * enable/disable are each handed to a request object that produces and writes its own result. Sync
 * instead runs a list of actions through CentralisedTechnicianHandler, building each action's
 * parameters from the same servlet request. It normalises every component response and writes one
 * combined response, using status 7425 when any action reports a non-zero status. Delegation
 * parameters come from a query over the other integrated products that have product authentication
 * available, giving per product its delegations, role and the operation that product must perform.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.client.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTechnicianAPI
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile ClientTechnicianAPI instance = null;

	public static ClientTechnicianAPI getInstance()
	{
		if (instance == null)
		{
			synchronized (ClientTechnicianAPI.class)
			{
				if (instance == null)
				{
					// If construction throws, the failure is logged and null is returned; the
					// field stays null, so a later call tries again.
					try
					{
						instance = new ClientTechnicianAPI();
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE, "Failed to load Data Bean for Client Delegation", e.getMessage());
					}
				}
			}
		}
		return instance;
	}

	public String addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The request object writes the response itself, so these operation methods always return
		// null.
		new ClientAddTechnicianRequest(this, request, response, "ADD").getResult();
		return null;
	}

	public String updateTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		new ClientUpdateTechnicianRequest(this, request, response, "UPDATE").getResult();
		return null;
	}

	public String deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		new ClientDeleteTechnicianRequest(this, request, response, "DELETE").getResult();
		return null;
	}

	public String enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		new ClientEnableDisableTechnicianRequest(this, request, response, "ENABLE_DISABLE_OPERATION").getResult();
		return null;
	}

	/**
	 * Runs each action named in ACTIONS in order and keys each handler response by its action name
	 * in a single RESPONSE object.
	 */
	public String syncTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ResponseBuilder responseBuilder = new ResponseBuilder();
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		JSONObject requestParams = new JSONObject();
		JSONObject apiResponse = new JSONObject();
		// Each of the three operations keeps its own status string, starting at "0", for the
		// overall result.
		String statusCode = String.valueOf(0);
		String enableStatusCode = String.valueOf(0);
		String modifyStatusCode = String.valueOf(0);
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
		// SYNC operation is a combination of ADD, UPDATE and enable operations
		// The ACTIONS request param holds the list of actions that has to be performed on user
		JSONArray actions = new JSONArray(URLDecoder.decode(request.getParameter("ACTIONS")));
		for (Object obj : actions)
		{
			String action = (String) obj;
			JSONObject handlerResponse = new JSONObject();
			JSONObject productResponseDetails = new JSONObject();
			// Matching is case-sensitive: only "ADD", "enable" and "UPDATE" run. Any other action
			// still gets an empty object stored under its name.
			switch (action)
			{
				case "ADD":
					handlerResponse = CentralisedTechnicianHandler.getInstance().addTechnician(generateRequestParams(request, action), resourceBundle);
					productResponseDetails = handlerResponse.has("COMPONENT_RESPONSE") ? handlerResponse.getJSONObject("COMPONENT_RESPONSE") : new JSONObject();
					parseComponentsResponse(productResponseDetails);
					handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
					if (handlerResponse.has("STATUS_CODE"))
					{
						statusCode = String.valueOf(handlerResponse.getInt("STATUS_CODE"));
					}
					break;

				case "enable":
					// "enable" is not ADD or UPDATE, so its parameters carry TECHNICIAN_IDS and an
					// IS_ENABLED flag derived from the request's "action" parameter.
					handlerResponse = CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(generateRequestParams(request, action), resourceBundle);
					productResponseDetails = handlerResponse.has("COMPONENT_RESPONSE") ? handlerResponse.getJSONObject("COMPONENT_RESPONSE") : new JSONObject();
					parseComponentsResponse(productResponseDetails);
					handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
					if (handlerResponse.has("STATUS_CODE"))
					{
						enableStatusCode = String.valueOf(handlerResponse.getInt("STATUS_CODE"));
					}
					break;

				case "UPDATE":
					handlerResponse = CentralisedTechnicianHandler.getInstance().updateTechnician(generateRequestParams(request, action), resourceBundle);
					productResponseDetails = handlerResponse.has("COMPONENT_RESPONSE") ? handlerResponse.getJSONObject("COMPONENT_RESPONSE") : new JSONObject();
					parseComponentsResponse(productResponseDetails);
					handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
					if (handlerResponse.has("STATUS_CODE"))
					{
						// If an action appears twice, the later run's status and response replace
						// the earlier one.
						modifyStatusCode = String.valueOf(handlerResponse.getInt("STATUS_CODE"));
					}
					break;
			}
			if (handlerResponse.has("STATUS_CODE"))
			{
				// The handler's numeric status is replaced by the code of the BaseStatusCode it
				// maps to.
				handlerResponse.put("STATUS_CODE", BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)).getStatusCode());
			}
			apiResponse.put(action, handlerResponse);
		}
		// Any non-zero status makes the whole call report 7425. For example, ADD returning 0 and
		// enable returning 2002 yields 7425, while the per-action codes stay inside RESPONSE.
		if (!statusCode.equalsIgnoreCase(String.valueOf(0)) || !enableStatusCode.equalsIgnoreCase(String.valueOf(0)) || !modifyStatusCode.equalsIgnoreCase(String.valueOf(0)))
		{
			statusCode = String.valueOf(7425);
		}
		responseBuilder.addKeyPair("RESPONSE", apiResponse);
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.parseLong(statusCode)));
		// The status message is resolved in the handler's locale before the response is written.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	private static JSONObject generateRequestParams(HttpServletRequest request, String operation) throws Exception
	{
		// This bundle uses the servlet request's locale, not the handler's locale used in
		// syncTechnician.
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request.getLocale());
		JSONObject reqParams = new JSONObject();
		JSONArray userDetails = new JSONArray(request.getParameter("userDetails"));
		reqParams.put("userDetails", userDetails);
		// ADD and UPDATE carry full technician details; every other operation carries only
		// technician ids and an optional enable flag.
		if (operation.equalsIgnoreCase("ADD") || operation.equalsIgnoreCase("UPDATE"))
		{
			if (request.getParameter("SELECTED_ROLES") != null)
			{
				String selectedRole = request.getParameter("SELECTED_ROLES");
				// The role name from the request is sent as its role id string.
				reqParams.put("SELECTED_ROLES", AuthUtil.getRoleId(selectedRole).toString());
			}
			if (request.getParameter("PASSWORD") != null)
			{
				reqParams.put("PASSWORD", request.getParameter("PASSWORD"));
			}
			if (request.getParameter("EMAIL_ID") != null)
			{
				reqParams.put("EMAIL_ID", request.getParameter("EMAIL_ID"));
			}
			reqParams.put("AUTH_TYPE", "PRODUCT_AUTHENTICATION");
			reqParams.put("DESCRIPTION", resourceBundle.getString("ads.mssp.technician.default_description"));
			// Without productDelegations, the delegation list covers every eligible product rather
			// than a chosen subset.
			JSONObject requestDelegations = (request.getParameter("productDelegations") != null) ? new JSONObject(request.getParameter("productDelegations")) : null;
			reqParams.put("productDelegations", generateProductDelegationsParam(operation, userDetails, requestDelegations));
		}
		else
		{
			reqParams.put("TECHNICIAN_IDS", TechnicianUtil.getTechnicianIDs(userDetails));
			if (request.getParameter("action") != null)
			{
				// IS_ENABLED is "true" only when the action parameter equals "enable" ignoring
				// case; without that parameter the key is left out.
				reqParams.put("IS_ENABLED", (request.getParameter("action").equalsIgnoreCase("enable")) ? "true" : "false");
			}
		}
		return reqParams;
	}

	/**
	 * This request param is used by user to provide the list of Products and its required Delegations and Roles. After parsing this request param, API returns the following JSON Structure
	 *
	 * [{ "PRODUCT_ID": <PRODUCT_ID>, "PRODUCT_NAME" : <PRODUCT_NAME>, "delegations": { <DELEGATION_KEY>: [{"id": <ID>, ...}, ...] }, "roles": { <ROLE_ID>: <ROLE_NAME>}, "OPERATION": Action }]
	 * 
	 * @param operation ADD or UPDATE
	 * @param userDetails user details which contain the userList
	 * @param productDelegationParams raw information about delegation, keyed by product name
	 * @return The formatted product details which would be further used by product while preparing the respective component requests
	 */
	private static JSONArray generateProductDelegationsParam(String operation, JSONArray userDetails, JSONObject productDelegationParams)
	{
		// Products that fail to build are left out, so the returned array can be shorter than the
		// query result or empty.
		JSONArray productDelegationsList = new JSONArray();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProductDetails"));
			selectQuery.addJoin(new Join("ADSProductDetails", "ADSProductDelegationDetails", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ADSProductDetails", "ADSProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, Join.INNER_JOIN));
			// The current product is excluded, and only products whose delegation details mark
			// product authentication as available qualify.
			Criteria criteria = new Criteria(new Column("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL);
			criteria = criteria.and(new Criteria(new Column("ADSProductDelegationDetails", "IS_PRODUCT_AUTHENTICATION_AVAILABLE"), true, QueryConstants.EQUAL));
			if (productDelegationParams != null)
			{
				// When delegations are supplied, only products named by its keys are included.
				criteria = criteria.and(new Criteria(new Column("ADSProducts", "PRODUCT_NAME"), productDelegationParams.keySet().toArray(), QueryConstants.IN));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(new Column(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> rowIterator = dataObject.getRows("ADSProducts");
			while (rowIterator.hasNext())
			{
				Row tableRow = rowIterator.next();
				Long productId = (Long) tableRow.get("PRODUCT_ID");
				String productName = (String) tableRow.get("PRODUCT_NAME");
				JSONObject requestedDelegations = null;
				if (productDelegationParams != null)
				{
					// A product absent from the supplied map gets null here, so null delegation
					// arrays are passed to TechnicianUtil below.
					requestedDelegations = productDelegationParams.optJSONObject(productName);
				}
				try
				{
					String componentOperation = operation;
					if (operation.equalsIgnoreCase("UPDATE"))
					{
						/**
						 * Technician Update Request : if the technician doesn't exist yet for this product, the component operation becomes ADD
						 */
						String userName = userDetails.getJSONObject(0).getJSONArray("userList").getString(0);
						Long userID = null;
						if (operation.equalsIgnoreCase("UPDATE"))
						{
							/** Gets the User ID of technician that is going to be updated */
							userID = AuthUtil.getUserId(userName, CommonUtil.getApplicationDomainName());
						}
						// On UPDATE, the technician is the first name in the first userDetails
						// entry's userList. Without an ADSTechnicianVsProducts row linking it to
						// this product, that product is sent ADD instead; an existing row keeps
						// UPDATE.
						Criteria componentTechnicianCriteria = new Criteria(new Column("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
						componentTechnicianCriteria = componentTechnicianCriteria.and(new Criteria(new Column("ADSTechnicianVsProducts", "USER_ID"), userID, QueryConstants.EQUAL));
						DataObject componentTechnicianDetails = CommonUtil.getPersistence().get("ADSTechnicianVsProducts", componentTechnicianCriteria);
						if (componentTechnicianDetails.isEmpty())
						{
							componentOperation = "ADD";
						}
					}
					JSONObject productDetails = new JSONObject();
					productDetails.put("PRODUCT_ID", productId);
					// The name is looked up again from the product id, not taken from the joined
					// row.
					productDetails.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
					String[] requestedDelegationsList = null;
					if (requestedDelegations != null && requestedDelegations.has("delegations"))
					{
						requestedDelegationsList = requestedDelegations.getJSONArray("delegations").toList().toArray(new String[0]);
					}
					String[] requestedDelegationTypes = null;
					if (requestedDelegations != null && requestedDelegations.has("delegationTypes"))
					{
						requestedDelegationTypes = requestedDelegations.getJSONArray("delegationTypes").toList().toArray(new String[0]);
					}
					JSONArray delegationDetailsArray = TechnicianUtil.getProductDelegationParameters(productId, requestedDelegationTypes, requestedDelegationsList);
					JSONObject productDelegations = new JSONObject();
					for (Object delegationDetailsObj : delegationDetailsArray)
					{
						JSONObject delegationDetails = (JSONObject) delegationDetailsObj;
						JSONArray valueArray = delegationDetails.getJSONArray("value");
						// Delegation ids arrive as strings and are converted to longs in place. A
						// non-numeric id throws, and the catch below drops just this product.
						valueArray.forEach(value -> {
							JSONObject valueJSON = (JSONObject) value;
							valueJSON.put("id", Long.parseLong(valueJSON.getString("id")));
						});
						// Each delegation key maps to its array of value objects, giving the
						// "delegations" shape described above.
						productDelegations.put(delegationDetails.getString("key"), valueArray);
					}
					productDetails.put("delegations", productDelegations);
					JSONObject productRoles = new JSONObject();
					if (requestedDelegations != null && requestedDelegations.has("ROLE_NAME"))
					{
						String roleName = requestedDelegations.getString("ROLE_NAME");
						// The requested role name is stored under the component's own role id for
						// that product.
						productRoles.put(TechnicianUtil.getComponentRoleID(productId, roleName).toString(), roleName);
					}
					productDetails.put("roles", productRoles);
					productDetails.put("OPERATION", componentOperation);
					if (operation.equalsIgnoreCase("UPDATE"))
					{
						// IS_PASSWORD_REQ is set for every product on UPDATE, including those
						// switched to ADD above.
						productDetails.put("IS_PASSWORD_REQ", true);
					}
					productDelegationsList.put(productDetails);
				}
				catch (Exception e)
				{
					// A failure on one product is logged and the remaining products are still
					// processed.
					LOGGER.log(Level.WARNING, "Exception while getting product delegation details for productId : {0}", productId);
				}
			}
		}
		catch (DataAccessException e)
		{
			// A query failure is logged, and whatever was collected, normally an empty array, is
			// returned.
			LOGGER.log(Level.SEVERE, "Exceptions while generating product delegation parameters : {0}", e.getMessage());
		}
		return productDelegationsList;
	}

	/**
	 * Replaces each product's RESPONSE with its parsed form
	 * @param productResponseDetails - Response details object from the component's API call
	 */
	private static void parseComponentsResponse(JSONObject productResponseDetails)
	{
		// Each value must be an object holding a RESPONSE object, otherwise getJSONObject throws.
		// The parsed response replaces RESPONSE in place, so the caller sees the change.
		Iterator<String> productIterator = productResponseDetails.keys();
		while (productIterator.hasNext())
		{
			JSONObject productResponse = productResponseDetails.getJSONObject(productIterator.next());
			productResponse.put("RESPONSE", OnPremMSSPTechnicianUtil.parseComponentResponse(productResponse.getJSONObject("RESPONSE")));
		}
	}
}
