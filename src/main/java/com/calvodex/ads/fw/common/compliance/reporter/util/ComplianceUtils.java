/*
 * Builds the compliance entry of the global search for one user. One joined query loads the
 * enabled policies with their layouts. Each policy is then checked against ComplianceHandler's
 * security posture restriction and turned into a category. Its children are read with a separate
 * query per layout. Display names come from the bundle of the request's locale.
 */
package com.calvodex.ads.fw.common.compliance.reporter.util;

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
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compliance policies in the forms other pages need.
 */
public class ComplianceUtils {

	/**
	 * The enabled policies the user may open (predefined ones and his own; security postures only
	 * when not restricted) as one global search sub tab COMPLIANCE: a CATEGORY per policy with a
	 * CHILDMENU per tab of its layout.
	 */
	public static JSONArray getComplianceDataForGlobalSearch(ClientRequestHandler clientRequestHandler, Long userId) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(clientRequestHandler.getLocale());
		SelectQuery query = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
		query.addSelectColumn(Column.getColumn("CompliancePolicy", "*"));
		query.addSelectColumn(Column.getColumn("ADSLayout", "*"));
		// Inner join, so a policy without a matching ADSLayout row is left out of the result.
		query.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, Join.INNER_JOIN));
		Criteria owner = new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, QueryConstants.EQUAL);
		owner = owner.or(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL));
		// Enabled AND (predefined OR layout owned by the user), so a disabled policy is never
		// listed, even a predefined one.
		query.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), true, QueryConstants.EQUAL).and(owner));
		DataObject policies = DataAccess.get(query);

		JSONArray categories = new JSONArray();
		Iterator<?> rows = policies.getRows("CompliancePolicy");
		while (rows.hasNext()) {
			Row policy = (Row) rows.next();
			// The restriction check runs only for posture policies, with one call to the
			// compliance implementation each. A restricted policy is skipped entirely, tabs
			// included.
			if (Boolean.TRUE.equals(policy.get("IS_SECURITY_POSTURE")) && ComplianceHandler.isSecurityPostureRestricted(new JSONObject().put("POLICY_ID", policy.get("POLICY_ID")))) {
				continue;
			}
			// The layout row is taken from the DataObject the join already loaded along with the
			// policy, not read again.
			Row layout = policies.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), policy.get("LAYOUT_ID"), QueryConstants.EQUAL));
			JSONArray tabs = new JSONArray();
			// One DataAccess call per policy. A layout with no tabs yields a category with an
			// empty LIST.
			Iterator<?> tabRows = DataAccess.get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), policy.get("LAYOUT_ID"), QueryConstants.EQUAL)).getRows("ADSLayoutTabs");
			while (tabRows.hasNext()) {
				Row tab = (Row) tabRows.next();
				JSONObject entry = new JSONObject();
				entry.put("TYPE", "CHILDMENU");
				entry.put("NAME", String.valueOf(tab.get("TAB_ID")));
				// TAB_NAME, like LAYOUT_NAME below, is used as a bundle key and resolved in the
				// request's locale.
				entry.put("DISPLAYNAME", rb.getString((String) tab.get("TAB_NAME")));
				entry.put("LINKTO", "compliance.landingpage");
				entry.put("POLICY_ID", policy.get("POLICY_ID"));
				entry.put("LAYOUT_ID", policy.get("LAYOUT_ID"));
				entry.put("TAB_ID", tab.get("TAB_ID"));
				tabs.put(entry);
			}
			JSONObject category = new JSONObject();
			category.put("TYPE", "CATEGORY");
			category.put("NAME", "POLICY_" + policy.get("POLICY_ID"));
			category.put("DISPLAYNAME", rb.getString((String) layout.get("LAYOUT_NAME")));
			category.put("LIST", tabs);
			categories.put(category);
		}
		JSONArray subTabs = new JSONArray();
		// With no visible policy an empty array is returned rather than a COMPLIANCE sub tab with
		// an empty list. For example, two visible policies give one SUBTAB whose LIST holds two
		// categories.
		if (categories.length() > 0) {
			subTabs.put(new JSONObject().put("TYPE", "SUBTAB").put("NAME", "COMPLIANCE").put("LIST", categories));
		}
		return subTabs;
	}
}
