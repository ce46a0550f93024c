package com.calvodex.ads.fw.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reports tabs: ADSReportTabs (TAB_ID, TAB_NAME, LOGIN_ID, PRIORITY_ID, IS_ENABLED; LOGIN_ID
 * null for the shared default tab), their ADSReportCategories (CATEGORY_ID, CATEGORY_NAME,
 * PARENT_CATEGORY_ID, TAB_ID) and ADSReports (REPORT_ID, REPORT_NAME, ROUTE_NAME, REPORT_URL,
 * CATEGORY_ID, IS_SELECTED, PRODUCT_ID, MENU_ID, UNIQUE_ID).
 */
public class ReportsHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String TABS = "ADSReportTabs";
	private static final String CATEGORIES = "ADSReportCategories";
	private static final String REPORTS = "ADSReports";

	/** Names of the products whose reports are in the reports tab. */
	public static ArrayList<String> reportProducts = new ArrayList<>();

	static {
		loadReportProducts();
	}

	private static synchronized void loadReportProducts() {
		ArrayList<String> products = new ArrayList<>();
		try {
			Iterator<?> rows = DataAccess.get(REPORTS, (Criteria) null).getRows(REPORTS);
			while (rows.hasNext()) {
				Object productId = ((Row) rows.next()).get("PRODUCT_ID");
				String productName = productId != null ? CommonUtil.getProductName((Long) productId) : null;
				if (productName != null && !products.contains(productName)) {
					products.add(productName);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Report products not read", e);
		}
		reportProducts = products;
	}

	/** The name of the report, or null when there is no such report. */
	public static String getReportName(Long reportId) throws Exception {
		DataObject reports = DataAccess.get(REPORTS, new Criteria(Column.getColumn(REPORTS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
		return reports.isEmpty() ? null : (String) reports.getFirstValue(REPORTS, "REPORT_NAME");
	}

	/** Adds a reports tab of the user and returns its TAB_ID. */
	public static Long addProductTabEntry(Long userId, String tabName, Long priorityId, boolean isEnabled) throws Exception {
		Row row = new Row(TABS);
		row.set("TAB_NAME", tabName);
		row.set("LOGIN_ID", userId);
		row.set("PRIORITY_ID", priorityId);
		row.set("IS_ENABLED", isEnabled);
		return (Long) add(row).get("TAB_ID");
	}

	/** Adds a category of the tab under parentId (null at the top) and returns its CATEGORY_ID. */
	public static Long addCategoryToDB(JSONObject category, Long tabId, Long parentId, String categoryName) throws Exception {
		Row row = new Row(CATEGORIES);
		row.set("CATEGORY_NAME", categoryName != null ? categoryName : category.optString("CATEGORY_NAME", null));
		row.set("PARENT_CATEGORY_ID", parentId);
		row.set("TAB_ID", tabId);
		return (Long) add(row).get("CATEGORY_ID");
	}

	/** The parent of the category, or null for a top category. */
	public static Long getParentId(Long categoryId) throws Exception {
		DataObject categories = DataAccess.get(CATEGORIES, new Criteria(Column.getColumn(CATEGORIES, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		return categories.isEmpty() ? null : (Long) categories.getFirstValue(CATEGORIES, "PARENT_CATEGORY_ID");
	}

	/** Adds the reports (their ADSReports columns) built for the tab. */
	public static void addReportsToDB(JSONArray reports, Long tabId) throws Exception {
		DataObject dobj = new WritableDataObject();
		for (int i = 0; i < reports.length(); i++) {
			JSONObject report = reports.getJSONObject(i);
			Row row = new Row(REPORTS);
			for (String column : report.keySet()) {
				row.set(column, report.get(column));
			}
			dobj.addRow(row);
		}
		DataAccess.add(dobj);
		LOGGER.log(Level.INFO, "{0} reports added to tab {1}", new Object[] { reports.length(), tabId });
		loadReportProducts();
	}

	/** Deletes the product's reports, and the tabs named after it with their categories. */
	public static void deleteReports(Long productId) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn(REPORTS, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		DataObject tabs = DataAccess.get(TABS, new Criteria(Column.getColumn(TABS, "TAB_NAME"), CommonUtil.getProductDisplayName(productId), QueryConstants.EQUAL));
		Iterator<?> rows = tabs.getRows(TABS);
		while (rows.hasNext()) {
			Object tabId = ((Row) rows.next()).get("TAB_ID");
			DataAccess.delete(new Criteria(Column.getColumn(CATEGORIES, "TAB_ID"), tabId, QueryConstants.EQUAL));
			DataAccess.delete(new Criteria(Column.getColumn(TABS, "TAB_ID"), tabId, QueryConstants.EQUAL));
		}
		loadReportProducts();
	}

	/** Adds the row and returns it with the values the database generated. */
	private static Row add(Row row) throws Exception {
		DataObject dobj = new WritableDataObject();
		dobj.addRow(row);
		DataAccess.add(dobj);
		return dobj.getFirstRow(row.getTableName());
	}
}
