/*
 * Exposes the server's compliance feature flags and passes compliance rules to one lazily created
 * implementation object. Feature checks go through FeatureUtil and turn any failure into false.
 * The rule methods all call getComplianceImpl. On first use it reads the COMPLIANCE_IMPL product
 * param, creates that class by reflection and caches it in a static field for every later call.
 * The schedule lookup reads ComplianceAnalyzerSchedule directly and falls back to zero values.
 */
package com.calvodex.ads.fw.common.compliance.reporter.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Compliance features and rules of this server. The rules come from the class the COMPLIANCE_IMPL
 * product param names (OnPremComplianceImpl when unset), created once.
 */
public class ComplianceHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	/**
	 * Set only inside the synchronized getComplianceImpl, so the first caller creates it and all
	 * later callers share the same object.
	 */
	private static OnPremComplianceImpl complianceImpl;

	private static synchronized OnPremComplianceImpl getComplianceImpl() {
		if (complianceImpl == null) {
			String className = CommonUtil.getProductParamValue("COMPLIANCE_IMPL");
			try {
				// The named class must have a no-argument constructor and be an
				// OnPremComplianceImpl or a subclass. Otherwise the cast or the construction
				// throws, and the catch below uses the default.
				complianceImpl = className != null ? (OnPremComplianceImpl) Class.forName(className).getDeclaredConstructor().newInstance() : new OnPremComplianceImpl();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Compliance implementation " + className + " not created", e);
				// A failed creation is not retried: the default is cached and used from then on.
				complianceImpl = new OnPremComplianceImpl();
			}
		}
		return complianceImpl;
	}

	private static boolean isFeatureEnabled(String featureName) {
		try {
			return FeatureUtil.isFeatureEnabled(featureName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Feature " + featureName + " not read", e);
			return false;
		}
	}

	public static boolean isGapAnalysisFeatureEnabled() {
		return isFeatureEnabled("GAP_ANALYSIS");
	}

	public static boolean isAnalyzerFeatureEnabled() {
		return isFeatureEnabled("COMPLIANCE_ANALYZER");
	}

	public static boolean isGapAnalysisAddOnEnabled() {
		return isFeatureEnabled("GAP_ANALYSIS_ADDON");
	}

	public static boolean isSecurityPostureRestricted(JSONObject requestDetails) {
		return getComplianceImpl().isSecurityPostureRestricted(requestDetails);
	}

	public static boolean isOperationAuthorized(Object request, String operation, ResponseBuilder responseBuilder, long userId) {
		return getComplianceImpl().isOperationAuthorized(request, operation, responseBuilder, userId);
	}

	public static boolean hasChildComponents(Long productId) {
		return getComplianceImpl().hasChildComponents(productId);
	}

	/**
	 * {POLICY_ID, FREQUENCY, NEXT_SCHEDULE_TIME} of the policy's analysis schedule
	 * (ComplianceAnalyzerSchedule); 0 for both when it has none.
	 */
	public static JSONObject getAnalyzerScheduleDetails(Long policyId) throws Exception {
		DataObject schedule = DataAccess.get("ComplianceAnalyzerSchedule", new Criteria(Column.getColumn("ComplianceAnalyzerSchedule", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		// Defaults are put first so every key exists even without a schedule row; the puts below
		// replace them when a row is found.
		JSONObject details = new JSONObject().put("POLICY_ID", policyId).put("FREQUENCY", 0).put("NEXT_SCHEDULE_TIME", 0L);
		if (!schedule.isEmpty()) {
			details.put("FREQUENCY", schedule.getFirstValue("ComplianceAnalyzerSchedule", "FREQUENCY"));
			details.put("NEXT_SCHEDULE_TIME", schedule.getFirstValue("ComplianceAnalyzerSchedule", "NEXT_SCHEDULE_TIME"));
		}
		return details;
	}
}
