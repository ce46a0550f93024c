package com.calvodex.ads.fw.common.compliance.analyzer.data;

import org.json.JSONArray;

/**
 * What an analysis request covers: the policy, whether it runs on schedule, and the sources whose
 * results are wanted (all configured sources when none are selected).
 */
public class ComplianceData {

	private final Long policyId;
	private final boolean isScheduledAnalysis;
	private JSONArray selectedSourceFilter = new JSONArray();

	public ComplianceData(Long policyId, boolean isScheduledAnalysis) {
		this.policyId = policyId;
		this.isScheduledAnalysis = isScheduledAnalysis;
	}

	public Long getPolicyId() {
		return policyId;
	}

	public boolean isScheduledAnalysis() {
		return isScheduledAnalysis;
	}

	public JSONArray getSelectedSourceFilter() {
		return selectedSourceFilter;
	}

	public void setSelectedSourceFilter(JSONArray selectedSourceFilter) {
		this.selectedSourceFilter = selectedSourceFilter != null ? selectedSourceFilter : new JSONArray();
	}
}
