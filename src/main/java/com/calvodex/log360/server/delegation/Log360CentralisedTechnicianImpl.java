/*
 * Handles updates and deletions of centralised technician delegations by checking the reported
 * status for the EventLog Analyzer component. When that status is SUCCESS, it sets the static
 * reFetchDelegationDetails flag on ComplianceImpl.
 */
package com.calvodex.log360.server.delegation;

import com.calvodex.ads.fw.onpremise.delegation.DefaultCentralisedTechnicianImpl;
import com.calvodex.log360.server.compliance.ComplianceImpl;

import org.json.JSONObject;

public class Log360CentralisedTechnicianImpl extends DefaultCentralisedTechnicianImpl
{

	public void postUpdateAction(JSONObject json)
	{
		refreshGapAnalysisDelegations(json);
	}

	public void postDeleteAction(JSONObject json)
	{
		refreshGapAnalysisDelegations(json);
	}

	private void refreshGapAnalysisDelegations(JSONObject json)
	{
		// getJSONObject throws if COMPONENT_RESPONSE is absent, and the nested call below throws
		// if RESPONSE is absent.
		JSONObject componentResponse = json.getJSONObject("COMPONENT_RESPONSE");
		if (componentResponse.has("CalvoDex EventLog Analyzer"))
		{
			Object EventLogAnalyzerResponse = componentResponse.getJSONObject("CalvoDex EventLog Analyzer")
					.getJSONObject("RESPONSE").get("STATUS");
			// STATUS is held as an Object, so only a value equal to the String SUCCESS sets the
			// flag.
			if (EventLogAnalyzerResponse.equals("SUCCESS"))
			{
				ComplianceImpl.reFetchDelegationDetails.set(true);
			}
		}
	}
}
