package com.calvodex.ads.fw.common.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants.ResponseStatusCode;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Results of the compliance analysis. The acts of a policy are the rules mapped to it
 * (FwComplianceRuleParamMapping, FwComplianceRules); the analysis stores one STATUS_ID per act and
 * source in ComplianceAnalyzerResults (POLICY_ID, RULE_ID, SOURCE_NAME, STATUS_ID). An act
 * without a stored result for a source is unable to verify there.
 */
public class ComplianceAnalyzerHandler {

	/**
	 * One {ACT_ID, ACT_NAME, ACT_DATA} per act of the policy. ACT_DATA is {STATUS_ID} over all
	 * selected sources when aggregated, else {source: {STATUS_ID}} per selected source. With
	 * onlyNonCompliant the compliant acts are left out. Unless internal, the acts are also set as
	 * the builder's response.
	 */
	public static JSONArray getComplianceAnalyzerActResults(ComplianceData complianceData, ResponseBuilder responseBuilder, ADSResourceBundle rb,
			boolean isInternalRequest, boolean isAggregated, boolean onlyNonCompliant) throws Exception {
		Long policyId = complianceData.getPolicyId();
		List<String> sources = new ArrayList<>();
		JSONArray filter = complianceData.getSelectedSourceFilter();
		if (filter.length() == 0) {
			filter = ComplianceDBUtil.getConfiguredSourceList(policyId);
		}
		for (int i = 0; i < filter.length(); i++) {
			sources.add(filter.getString(i));
		}
		DataObject results = DataAccess.get("ComplianceAnalyzerResults", new Criteria(Column.getColumn("ComplianceAnalyzerResults", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		JSONArray acts = new JSONArray();
		for (Map.Entry<Long, String> rule : getRules(policyId).entrySet()) {
			JSONObject actData = new JSONObject();
			List<ResponseStatusCode> statuses = new ArrayList<>();
			for (String source : sources) {
				Criteria criteria = new Criteria(Column.getColumn("ComplianceAnalyzerResults", "RULE_ID"), rule.getKey(), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ComplianceAnalyzerResults", "SOURCE_NAME"), source, QueryConstants.EQUAL));
				Row result = results.getRow("ComplianceAnalyzerResults", criteria);
				ResponseStatusCode status = result != null ? ResponseStatusCode.getCode(((Number) result.get("STATUS_ID")).intValue()) : null;
				status = status != null ? status : ResponseStatusCode.UNABLE_TO_VERIFY;
				statuses.add(status);
				actData.put(source, new JSONObject().put("STATUS_ID", status.getCode()));
			}
			ResponseStatusCode actStatus = aggregate(statuses);
			if (onlyNonCompliant && actStatus == ResponseStatusCode.COMPLIANT) {
				continue;
			}
			JSONObject act = new JSONObject();
			act.put("ACT_ID", rule.getKey());
			act.put("ACT_NAME", rb.getString(rule.getValue()));
			act.put("ACT_DATA", isAggregated ? new JSONObject().put("STATUS_ID", actStatus.getCode()) : actData);
			acts.put(act);
		}
		if (!isInternalRequest) {
			responseBuilder.setResponse(acts);
		}
		return acts;
	}

	/**
	 * Non compliant when a source is, else unable to verify when a source is (or there is no
	 * source), else not applicable when every source is, else compliant.
	 */
	private static ResponseStatusCode aggregate(List<ResponseStatusCode> statuses) {
		if (statuses.contains(ResponseStatusCode.NON_COMPLIANT)) {
			return ResponseStatusCode.NON_COMPLIANT;
		}
		if (statuses.isEmpty() || statuses.contains(ResponseStatusCode.UNABLE_TO_VERIFY)) {
			return ResponseStatusCode.UNABLE_TO_VERIFY;
		}
		if (!statuses.contains(ResponseStatusCode.COMPLIANT)) {
			return ResponseStatusCode.NOT_APPLICABLE;
		}
		return ResponseStatusCode.COMPLIANT;
	}

	/** RULE_ID to RULE_NAME of the rules mapped to the policy, in RULE_ID order of mapping. */
	private static Map<Long, String> getRules(Long policyId) throws Exception {
		Map<Long, String> rules = new LinkedHashMap<>();
		Iterator<?> mappings = DataAccess.get("FwComplianceRuleParamMapping", new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "POLICY_ID"), policyId, QueryConstants.EQUAL)).getRows("FwComplianceRuleParamMapping");
		while (mappings.hasNext()) {
			Long ruleId = (Long) ((Row) mappings.next()).get("RULE_ID");
			if (!rules.containsKey(ruleId)) {
				DataObject rule = DataAccess.get("FwComplianceRules", new Criteria(Column.getColumn("FwComplianceRules", "RULE_ID"), ruleId, QueryConstants.EQUAL));
				rules.put(ruleId, rule.isEmpty() ? String.valueOf(ruleId) : (String) rule.getFirstValue("FwComplianceRules", "RULE_NAME"));
			}
		}
		return rules;
	}
}
