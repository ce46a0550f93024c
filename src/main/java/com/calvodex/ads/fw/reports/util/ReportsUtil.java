/*
 * Turns the reports tables into the global search menu tree. It picks the user's tabs, or the
 * shared ones when the user has none, then reads each enabled tab's categories and each category's
 * selected reports, one query per tab and one per category. A category appears only with at least
 * one selected report, and a tab only with at least one such category.
 */
package com.calvodex.ads.fw.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports in the forms other pages need.
 */
public class ReportsUtil {

	/**
	 * The user's enabled reports tabs (the default tabs when the user has none of his own) as
	 * global search sub tabs: {TYPE SUBTAB, NAME, DISPLAYNAME, LIST} with a CATEGORY entry per
	 * report category and a CHILDMENU entry per selected report (LINKTO its ROUTE_NAME).
	 */
	public static JSONArray getReportsDataForGlobalSearch(Long userId) throws Exception {
		Criteria tabCriteria = new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), userId, QueryConstants.EQUAL);
		DataObject tabs = DataAccess.get("ADSReportTabs", tabCriteria);
		// The fallback happens only when the user owns no tab rows at all; a user whose tabs are
		// all disabled gets an empty result, not the defaults.
		if (tabs.isEmpty()) {
			tabs = DataAccess.get("ADSReportTabs", new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), null, QueryConstants.EQUAL));
		}
		JSONArray subTabs = new JSONArray();
		Iterator<?> tabRows = tabs.getRows("ADSReportTabs");
		while (tabRows.hasNext()) {
			Row tab = (Row) tabRows.next();
			// Only an explicit FALSE skips a tab, so a tab whose IS_ENABLED is null is shown.
			if (Boolean.FALSE.equals(tab.get("IS_ENABLED"))) {
				continue;
			}
			JSONArray categories = new JSONArray();
			DataObject categoryRows = DataAccess.get("ADSReportCategories", new Criteria(Column.getColumn("ADSReportCategories", "TAB_ID"), tab.get("TAB_ID"), QueryConstants.EQUAL));
			Iterator<?> categoryIterator = categoryRows.getRows("ADSReportCategories");
			while (categoryIterator.hasNext()) {
				Row category = (Row) categoryIterator.next();
				JSONArray reports = getSelectedReports(category.get("CATEGORY_ID"));
				// PARENT_CATEGORY_ID is not read, so nested categories come out as a flat list
				// next to their parents within the tab.
				if (reports.length() > 0) {
					JSONObject categoryEntry = new JSONObject();
					categoryEntry.put("TYPE", "CATEGORY");
					categoryEntry.put("NAME", String.valueOf(category.get("CATEGORY_ID")));
					categoryEntry.put("DISPLAYNAME", category.get("CATEGORY_NAME"));
					categoryEntry.put("LIST", reports);
					categories.put(categoryEntry);
				}
			}
			// A tab whose categories all came out empty is dropped.
			if (categories.length() > 0) {
				JSONObject subTab = new JSONObject();
				subTab.put("TYPE", "SUBTAB");
				subTab.put("NAME", tab.get("TAB_NAME"));
				subTab.put("DISPLAYNAME", tab.get("TAB_NAME"));
				subTab.put("TAB_ID", tab.get("TAB_ID"));
				subTab.put("LIST", categories);
				subTabs.put(subTab);
			}
		}
		return subTabs;
	}

	/**
	 * A report is taken only when it is in the category and its IS_SELECTED is true; NAME holds
	 * REPORT_ID as a string, while REPORT_ID keeps its stored type.
	 */
	private static JSONArray getSelectedReports(Object categoryId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSReports", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSReports", "IS_SELECTED"), true, QueryConstants.EQUAL));
		Iterator<?> rows = DataAccess.get("ADSReports", criteria).getRows("ADSReports");
		JSONArray reports = new JSONArray();
		while (rows.hasNext()) {
			Row report = (Row) rows.next();
			JSONObject entry = new JSONObject();
			entry.put("TYPE", "CHILDMENU");
			entry.put("NAME", String.valueOf(report.get("REPORT_ID")));
			entry.put("DISPLAYNAME", report.get("REPORT_NAME"));
			entry.put("LINKTO", report.get("ROUTE_NAME"));
			entry.put("REPORT_ID", report.get("REPORT_ID"));
			entry.put("PRODUCT_ID", report.get("PRODUCT_ID"));
			reports.put(entry);
		}
		return reports;
	}
}
