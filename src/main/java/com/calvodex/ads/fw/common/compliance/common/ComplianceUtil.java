/*
 * Answers whether a compliance policy is a security posture by reading its CompliancePolicy row.
 * Any read failure is logged and answered as false.
 */
package com.calvodex.ads.fw.common.compliance.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compliance policy lookups.
 */
public class ComplianceUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/** True when the policy is a security posture (IS_SECURITY_POSTURE). */
	public static boolean isSecurityPosture(long policyId) {
		try {
			DataObject policy = DataAccess.get("CompliancePolicy", new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			// An empty result means no policy has that id. The flag must be exactly Boolean.TRUE,
			// so a null or non-Boolean value also yields false.
			return !policy.isEmpty() && Boolean.TRUE.equals(policy.getFirstValue("CompliancePolicy", "IS_SECURITY_POSTURE"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Policy " + policyId + " not read", e);
			return false;
		}
	}
}
