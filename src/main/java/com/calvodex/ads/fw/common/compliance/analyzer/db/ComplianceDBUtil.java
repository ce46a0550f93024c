/*
 * Reads a compliance policy with its layout, and on request its category criteria, in one joined
 * query. From the criteria rows it derives the list of sources the policy covers:
 * getConfiguredSourceList builds on getComplianceAnalyzerDataObject and turns each REPORT_CRITERIA
 * JSON text into its SELECTED_ELEMENTS.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads of the compliance tables: CompliancePolicy, its ADSLayout and the source selections of
 * its ComplianceCategoryCriteria (REPORT_CRITERIA JSON with SELECTED_ELEMENTS).
 */
public class ComplianceDBUtil {

	/**
	 * The policy's CompliancePolicy and ADSLayout rows, with its ComplianceCategoryCriteria rows
	 * when withCriteria is set.
	 */
	public static DataObject getComplianceAnalyzerDataObject(long policyId, boolean withCriteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
		query.addSelectColumn(Column.getColumn("CompliancePolicy", "*"));
		query.addSelectColumn(Column.getColumn("ADSLayout", "*"));
		// Inner join, so a policy whose LAYOUT_ID has no ADSLayout row yields no rows at all.
		query.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, Join.INNER_JOIN));
		if (withCriteria) {
			query.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "*"));
			// Criteria are matched by the policy's LAYOUT_ID, and the left join keeps the policy
			// when its layout has none.
			query.addJoin(new Join("CompliancePolicy", "ComplianceCategoryCriteria", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, Join.LEFT_JOIN));
		}
		query.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		return DataAccess.get(query);
	}

	/**
	 * The sources selected in the policy's criteria (their SELECTED_ELEMENTS), each once.
	 */
	public static JSONArray getConfiguredSourceList(Long policyId) throws Exception {
		JSONArray sources = new JSONArray();
		DataObject dobj = getComplianceAnalyzerDataObject(policyId, true);
		// When no criteria row joined, the table can be absent from the result, and an empty list
		// is returned.
		if (!dobj.containsTable("ComplianceCategoryCriteria")) {
			return sources;
		}
		Iterator<?> rows = dobj.getRows("ComplianceCategoryCriteria");
		while (rows.hasNext()) {
			Object criteria = ((Row) rows.next()).get("REPORT_CRITERIA");
			// A null REPORT_CRITERIA, or one without a SELECTED_ELEMENTS array, adds nothing; text
			// that is not JSON throws.
			JSONArray elements = criteria != null ? new JSONObject((String) criteria).optJSONArray("SELECTED_ELEMENTS") : null;
			for (int i = 0; elements != null && i < elements.length(); i++) {
				// Each element is stored as text, so the number 5 and the string "5" count as the
				// same source; the order of first appearance is kept.
				String source = String.valueOf(elements.get(i));
				if (!sources.toList().contains(source)) {
					sources.put(source);
				}
			}
		}
		return sources;
	}
}
