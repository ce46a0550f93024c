package com.calvodex.ads.fw.onpremise.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The compliance rules of an on-premise server. Products extend it; the class the COMPLIANCE_IMPL
 * product param names is the one in use (see ComplianceHandler).
 */
public class OnPremComplianceImpl {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/** Integrated product id to whether it runs as a distributed setup with child components. */
	private static final Map<Long, Boolean> CHILD_COMPONENTS = new ConcurrentHashMap<>();

	/**
	 * Admins may do everything; other users may only view (operations named VIEW...).
	 */
	public boolean isOperationAuthorized(Object request, String operation, ResponseBuilder responseBuilder, long userId) {
		return UserHandler.isAdmin(userId) || operation.startsWith("VIEW");
	}

	/**
	 * A security posture is restricted while its policy (POLICY_ID) is disabled.
	 */
	public boolean isSecurityPostureRestricted(JSONObject requestDetails) {
		if (requestDetails == null || !requestDetails.has("POLICY_ID")) {
			return false;
		}
		try {
			DataObject policy = DataAccess.get("CompliancePolicy", new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), requestDetails.optLong("POLICY_ID"), QueryConstants.EQUAL));
			return !policy.isEmpty() && Boolean.FALSE.equals(policy.getFirstValue("CompliancePolicy", "IS_ENABLED"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Policy not read", e);
			return true;
		}
	}

	/** Lets a product add details to a report field; the framework adds none. */
	public void addAdditionalFieldDetails(long productId, JSONObject fieldDetails) {
	}

	/** Asks the integrated product again whether it has child components. */
	public void updateIntegratedProductCache(Long productId) {
		CHILD_COMPONENTS.put(productId, askHasChildComponents(productId));
	}

	/** Whether the integrated product has child components; asked once, then kept. */
	public boolean hasChildComponents(Long productId) {
		return CHILD_COMPONENTS.computeIfAbsent(productId, OnPremComplianceImpl::askHasChildComponents);
	}

	private static boolean askHasChildComponents(Long productId) {
		try {
			RestAPI api = new RestAPI();
			api.execute(productId, "GET_SERVER_DETAILS", new Properties());
			return api.getResponseJSON().optBoolean("IS_DISTRIBUTED", false);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Server details of product " + productId + " not read: " + e.getMessage());
			return false;
		}
	}
}
