/*
 * Keeps technician accounts in step between this server and the integrated products. Add and
 * update first change the local AaaUser, AaaLogin and AaaAccount rows; callProducts then sends the
 * API to each product in productDelegations and records the products that took it. Enable/disable
 * and delete instead find those recorded products through callTechnicianProducts. Every public
 * operation gathers the product replies under COMPONENT_RESPONSE and sets STATUS_CODE before
 * handing the result to the configured impl's post action. A failing product does not stop the
 * others; it only turns the code into 7425.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.security.FrameworkImplConfig;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Technicians managed from this server for itself and the integrated products: a technician is an
 * account here, and in each product of productDelegations (APIs ADD_TECHNICIAN,
 * UPDATE_TECHNICIAN, ENABLE_DISABLE_TECHNICIAN, DELETE_TECHNICIAN) with the delegations and role
 * given for it. ADSTechnicianVsProducts (PRODUCT_ID, USER_ID) records the products a technician is
 * in. Each operation answers {STATUS_CODE: 0, 2002 (exists already) or 7425 (some part failed),
 * COMPONENT_RESPONSE: {product name: {RESPONSE}}}.
 */
public class CentralisedTechnicianHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static final String TECHNICIAN_PRODUCTS = "ADSTechnicianVsProducts";
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so that no thread sees a
	 * partly constructed instance.
	 */
	private static volatile CentralisedTechnicianHandler instance;

	public static CentralisedTechnicianHandler getInstance() {
		if (instance == null) {
			synchronized (CentralisedTechnicianHandler.class) {
				if (instance == null) {
					instance = new CentralisedTechnicianHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * A fresh impl is obtained through FrameworkImplConfig each time an operation finishes.
	 */
	private static DefaultCentralisedTechnicianImpl getImpl() {
		return FrameworkImplConfig.newInstance("delegation.centralised_technician.impl", DefaultCentralisedTechnicianImpl.class);
	}

	/**
	 * Creates the technicians of userDetails (PASSWORD, SELECTED_ROLES a role id, DESCRIPTION),
	 * then adds them to the products.
	 */
	public JSONObject addTechnician(JSONObject params, ADSResourceBundle rb) {
		JSONObject result = new JSONObject().put("COMPONENT_RESPONSE", new JSONObject());
		int statusCode = 0;
		try {
			JSONArray userDetails = params.getJSONArray("userDetails");
			// If any technician in the batch already exists, the whole add stops before anything
			// is written. It returns 2002 with an empty COMPONENT_RESPONSE and skips
			// postUpdateAction.
			if (TechnicianUtil.isTechnicianExists(userDetails)) {
				return result.put("STATUS_CODE", 2002);
			}
			for (int i = 0; i < userDetails.length(); i++) {
				JSONObject userDetail = userDetails.getJSONObject(i);
				JSONArray users = userDetail.getJSONArray("userList");
				for (int j = 0; j < users.length(); j++) {
					// Every account is created locally before any product is called. A failure
					// partway through keeps the accounts already made, skips the products and
					// gives 7425.
					createTechnician(users.getString(j), TechnicianUtil.getDomainName(userDetail), params);
				}
			}
			statusCode = callProducts(params, "ADD_TECHNICIAN", result);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to add the technicians " + params.opt("userDetails"), e);
			statusCode = 7425;
		}
		result.put("STATUS_CODE", statusCode);
		// The post action runs for success and failure alike.
		getImpl().postUpdateAction(result);
		return result;
	}

	/**
	 * Changes the role and password of the technicians, then updates them in the products.
	 */
	public JSONObject updateTechnician(JSONObject params, ADSResourceBundle rb) {
		JSONObject result = new JSONObject().put("COMPONENT_RESPONSE", new JSONObject());
		int statusCode;
		try {
			JSONArray userDetails = params.getJSONArray("userDetails");
			for (int i = 0; i < userDetails.length(); i++) {
				JSONObject userDetail = userDetails.getJSONObject(i);
				JSONArray users = userDetail.getJSONArray("userList");
				for (int j = 0; j < users.length(); j++) {
					String domain = TechnicianUtil.getDomainName(userDetail);
					// Role and password apply to every listed user; a missing key leaves that
					// attribute unchanged. SELECTED_ROLES holds the role id as a string, and a
					// non-numeric value ends in 7425.
					if (params.has("SELECTED_ROLES")) {
						setRole(AuthUtil.getUserId(users.getString(j), domain), Long.valueOf(params.getString("SELECTED_ROLES")));
					}
					if (params.has("PASSWORD")) {
						AuthUtil.changePasswordForUser(users.getString(j), "System", null, params.getString("PASSWORD"), domain);
					}
				}
			}
			statusCode = callProducts(params, "UPDATE_TECHNICIAN", result);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to update the technicians " + params.opt("userDetails"), e);
			statusCode = 7425;
		}
		result.put("STATUS_CODE", statusCode);
		getImpl().postUpdateAction(result);
		return result;
	}

	/**
	 * Enables (IS_ENABLED true) or disables the technicians of TECHNICIAN_IDS here and in every
	 * product they are in.
	 */
	public JSONObject enableDisableTechnicians(JSONObject params, ADSResourceBundle rb) {
		JSONObject result = new JSONObject().put("COMPONENT_RESPONSE", new JSONObject());
		int statusCode;
		try {
			JSONArray ids = params.getJSONArray("TECHNICIAN_IDS");
			// A missing IS_ENABLED means enable. Any value other than "true" (case-insensitive)
			// disables, so "yes" disables.
			boolean enable = Boolean.parseBoolean(params.optString("IS_ENABLED", "true"));
			Long[] userIds = new Long[ids.length()];
			for (int i = 0; i < userIds.length; i++) {
				userIds[i] = ids.getLong(i);
			}
			// The local status changes first; the products then receive the same IS_ENABLED value.
			TechnicianHandler.updateTechnicianStatus(enable ? "ACTIVE" : "DISABLED", userIds);
			// forget is false, so the product mappings are kept.
			statusCode = callTechnicianProducts(params, userIds, "ENABLE_DISABLE_TECHNICIAN", result, false);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to enable or disable the technicians " + params.opt("TECHNICIAN_IDS"), e);
			statusCode = 7425;
		}
		result.put("STATUS_CODE", statusCode);
		getImpl().postUpdateAction(result);
		return result;
	}

	/**
	 * Removes the technicians of TECHNICIAN_IDS from the products they are in, then disables them
	 * here. The default admin is never removed.
	 */
	public JSONObject deleteTechnicians(JSONObject params, ADSResourceBundle rb) {
		JSONObject result = new JSONObject().put("COMPONENT_RESPONSE", new JSONObject());
		int statusCode;
		try {
			JSONArray ids = params.getJSONArray("TECHNICIAN_IDS");
			Long defaultAdmin = TechnicianUtil.getDefaultAdminuserId();
			JSONArray removable = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				// The default admin is filtered out. For example, ids [5, 1] with default admin 1
				// leave removable as [5].
				if (!Long.valueOf(ids.getLong(i)).equals(defaultAdmin)) {
					removable.put(ids.getLong(i));
				}
			}
			Long[] userIds = new Long[removable.length()];
			for (int i = 0; i < userIds.length; i++) {
				userIds[i] = removable.getLong(i);
			}
			// Products are called before the local change. Locally the accounts are only disabled,
			// and that happens even when some product failed.
			statusCode = callTechnicianProducts(params, userIds, "DELETE_TECHNICIAN", result, true);
			TechnicianHandler.updateTechnicianStatus("DISABLED", userIds);
			// This reports 7425 whenever the default admin was skipped, even if every product
			// succeeded.
			if (removable.length() < ids.length()) {
				statusCode = 7425;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to delete the technicians " + params.opt("TECHNICIAN_IDS"), e);
			statusCode = 7425;
		}
		result.put("STATUS_CODE", statusCode);
		// Delete uses postDeleteAction; the other operations use postUpdateAction.
		getImpl().postDeleteAction(result);
		return result;
	}

	/**
	 * Forgets the technicians of a product that is no longer integrated.
	 */
	public static void deleteCentralisedTechnicianDetails(Long productId) throws DataAccessException {
		// Removes the mappings of every technician of the product; the accounts themselves stay.
		DataAccess.delete(new Criteria(Column.getColumn(TECHNICIAN_PRODUCTS, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
	}

	/**
	 * All rows go into one WritableDataObject and are written by a single DataAccess.add. Each
	 * child row takes its key from its parent row within that object.
	 */
	private static void createTechnician(String loginName, String domainName, JSONObject params) throws Exception {
		DataObject dataObject = new WritableDataObject();
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", loginName);
		user.set("DESCRIPTION", params.optString("DESCRIPTION"));
		user.set("CREATEDTIME", System.currentTimeMillis());
		dataObject.addRow(user);
		Row login = new Row("AaaLogin");
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", loginName);
		login.set("DOMAINNAME", domainName);
		dataObject.addRow(login);
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		dataObject.addRow(account);
		// Without SELECTED_ROLES the new account gets no role.
		if (params.has("SELECTED_ROLES")) {
			Row role = new Row("AaaAuthorizedRole");
			role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
			role.set("ROLE_ID", Long.valueOf(params.getString("SELECTED_ROLES")));
			dataObject.addRow(role);
		}
		Row status = new Row("AaaUserStatus");
		status.set("USER_ID", user.get("USER_ID"));
		status.set("STATUS", "ACTIVE");
		dataObject.addRow(status);
		DataAccess.add(dataObject);
		// The password is set only after the add, because changePasswordForUser finds the login by
		// name and domain.
		if (params.has("PASSWORD")) {
			AuthUtil.changePasswordForUser(loginName, "System", null, params.getString("PASSWORD"), domainName);
		}
	}

	/**
	 * Replaces every role of the user's account with roleId. The delete and the add are separate
	 * writes.
	 */
	private static void setRole(Long userId, Long roleId) throws DataAccessException {
		DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject account = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), login.getFirstRow("AaaLogin").get("LOGIN_ID"), QueryConstants.EQUAL));
		Object accountId = account.getFirstRow("AaaAccount").get("ACCOUNT_ID");
		DataAccess.delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		Row role = new Row("AaaAuthorizedRole");
		role.set("ACCOUNT_ID", accountId);
		role.set("ROLE_ID", roleId);
		DataObject roles = new WritableDataObject();
		roles.addRow(role);
		DataAccess.add(roles);
	}

	/**
	 * Sends the operation to each product of productDelegations; records the technicians of the
	 * products that took it.
	 */
	private static int callProducts(JSONObject params, String apiName, JSONObject result) throws Exception {
		int statusCode = 0;
		// Without productDelegations no product is called and the code stays 0.
		JSONArray products = params.optJSONArray("productDelegations");
		// The ids are resolved after the local accounts exist, so on add they include the new
		// technicians.
		JSONArray userIds = TechnicianUtil.getTechnicianIDs(params.getJSONArray("userDetails"));
		for (int i = 0; products != null && i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			Long productId = product.getLong("PRODUCT_ID");
			Properties request = new Properties();
			request.put("userDetails", params.getJSONArray("userDetails").toString());
			request.put("OPERATION", product.optString("OPERATION"));
			// Missing delegations or roles are sent as "{}".
			request.put("delegations", product.optJSONObject("delegations") == null ? "{}" : product.getJSONObject("delegations").toString());
			request.put("roles", product.optJSONObject("roles") == null ? "{}" : product.getJSONObject("roles").toString());
			if (params.has("PASSWORD")) {
				request.put("PASSWORD", params.getString("PASSWORD"));
			}
			if (params.has("EMAIL_ID")) {
				request.put("EMAIL_ID", params.getString("EMAIL_ID"));
			}
			// A product whose OPERATION is ADD gets ADD_TECHNICIAN even during an update, so a
			// newly delegated product receives the technician.
			boolean taken = call(productId, "ADD".equalsIgnoreCase(product.optString("OPERATION")) ? "ADD_TECHNICIAN" : apiName, request, result);
			// Only products that answered SUCCESS are recorded; a failure only sets 7425.
			if (taken) {
				for (int j = 0; j < userIds.length(); j++) {
					recordTechnicianProduct(userIds.getLong(j), productId);
				}
			} else {
				statusCode = 7425;
			}
		}
		return statusCode;
	}

	/**
	 * Sends the operation to each product the technicians are in.
	 */
	private static int callTechnicianProducts(JSONObject params, Long[] userIds, String apiName, JSONObject result, boolean forget) throws Exception {
		int statusCode = 0;
		// An empty id array returns 0 without querying.
		if (userIds.length == 0) {
			return statusCode;
		}
		DataObject mappings = DataAccess.get(TECHNICIAN_PRODUCTS, new Criteria(Column.getColumn(TECHNICIAN_PRODUCTS, "USER_ID"), userIds, QueryConstants.IN));
		// Collapses the mapping rows to one call per product, in row order. Two technicians both
		// in product 3 give a single call to 3.
		Set<Long> productIds = new LinkedHashSet<>();
		mappings.getRows(TECHNICIAN_PRODUCTS).forEachRemaining(row -> productIds.add((Long) row.get("PRODUCT_ID")));
		for (Long productId : productIds) {
			Properties request = new Properties();
			// Each product receives the names of all the given technicians, not only those mapped
			// to it.
			request.put("TECHNICIAN_NAMES", getLoginNames(userIds).toString());
			request.put("IS_ENABLED", params.optString("IS_ENABLED", "true"));
			if (!call(productId, apiName, request, result)) {
				statusCode = 7425;
			} else if (forget) {
				DataAccess.delete(new Criteria(Column.getColumn(TECHNICIAN_PRODUCTS, "PRODUCT_ID"), productId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn(TECHNICIAN_PRODUCTS, "USER_ID"), userIds, QueryConstants.IN)));
			}
		}
		return statusCode;
	}

	private static JSONArray getLoginNames(Long[] userIds) throws DataAccessException {
		JSONArray names = new JSONArray();
		// Each login becomes {NAME, DOMAIN_NAME}.
		DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds, QueryConstants.IN)).getRows("AaaLogin")
				.forEachRemaining(row -> names.put(new JSONObject().put("NAME", row.get("NAME")).put("DOMAIN_NAME", row.get("DOMAINNAME"))));
		return names;
	}

	/**
	 * Calls the product's API; its reply goes into COMPONENT_RESPONSE. True when it took the
	 * operation (STATUS SUCCESS).
	 */
	private static boolean call(Long productId, String apiName, Properties request, JSONObject result) {
		JSONObject reply;
		try {
			RestAPI restAPI = new RestAPI();
			restAPI.execute(productId, apiName, request);
			reply = restAPI.getResponseJSON();
			// A reply that is not JSON is treated as a failure, with the raw text in the log.
			if (reply == null) {
				throw new Exception("No JSON reply: " + restAPI.getResponseText());
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Product " + productId + " did not take " + apiName, e);
			// Builds a failure in the same nested MESSAGE shape a product reply has, so callers
			// read both the same way.
			JSONObject error = new JSONObject().put("ERROR_CODE", "00000011");
			reply = new JSONObject().put("STATUS", "FAILED").put("MESSAGE", new JSONArray().put(new JSONObject().put("MESSAGE", new JSONArray().put(error))));
		}
		// Keyed by product name, so a later reply under the same name replaces the earlier one.
		result.getJSONObject("COMPONENT_RESPONSE").put(CommonUtil.getProductName(productId), new JSONObject().put("RESPONSE", reply));
		// STATUS is compared case-insensitively; a missing STATUS counts as not taken.
		return "SUCCESS".equalsIgnoreCase(reply.optString("STATUS"));
	}

	private static void recordTechnicianProduct(Long userId, Long productId) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(TECHNICIAN_PRODUCTS, "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(TECHNICIAN_PRODUCTS, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		// Checks before inserting, so each user and product pair is stored at most once and
		// repeated adds or updates are harmless.
		if (DataAccess.get(TECHNICIAN_PRODUCTS, criteria).isEmpty()) {
			Row row = new Row(TECHNICIAN_PRODUCTS);
			row.set("USER_ID", userId);
			row.set("PRODUCT_ID", productId);
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		}
	}
}
