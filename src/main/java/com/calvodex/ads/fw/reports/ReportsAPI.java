/*
 * Serves and saves an integrated product's reports tab and keeps it in step with the product's
 * build. getReportsDetails first lets the reports adapter rebuild the tabs. It then reads the
 * user's tab, or the default one when the user has none, and attaches its categories and reports.
 * updateProductReports records build changes as product params and creates the default tab from
 * the product's report tree when none exists. saveReportsDetails writes the enabled and selected
 * flags back, with reports limited to the tab's own categories. The toJSON helpers turn rows into
 * JSON with one key per column.
 */
package com.calvodex.ads.fw.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reports action (/RestAPI/WC/Reports): the reports tab of an integrated product for the logged
 * on user. Before the tab is read, the product's reports adapter (service property
 * REPORTS_ADAPTER_IMPL_CLASS) rebuilds the users' tabs when it says they need it.
 */
public class ReportsAPI {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final ReportsAPI INSTANCE = new ReportsAPI();

	public static ReportsAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * params {productId} (not a productId parameter, which would send the call on to that
	 * product): the user's tabs of the product (the default tabs when he has none), each with its
	 * columns, CATEGORIES and REPORTS.
	 */
	public String getReportsDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing params value or productId key throws here, so the action fails instead of
		// answering an empty list.
		Long productId = new JSONObject(request.getParameter("params")).getLong("productId");
		ParentProductReportsAdapter adapter = (ParentProductReportsAdapter) ObjectFactory.getInstance().getImpl("REPORTS_ADAPTER_IMPL_CLASS");
		// The adapter is optional. When present, it rebuilds before the read, so the tabs returned
		// already reflect the product's current build.
		if (adapter != null && adapter.isRePopulationNeeded(productId)) {
			adapter.repopulateReport(I18NUtil.getLocale(request).toString(), productId);
		}
		Criteria tabCriteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_NAME"), CommonUtil.getProductDisplayName(productId), QueryConstants.EQUAL);
		DataObject tabs = DataAccess.get("ADSReportTabs", tabCriteria.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), UserHandler.getUserId(), QueryConstants.EQUAL)));
		// The user's own tab comes first. The tab with a null LOGIN_ID, the shared default, is
		// read only when the user has none.
		if (tabs.isEmpty()) {
			tabs = DataAccess.get("ADSReportTabs", tabCriteria.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), null, QueryConstants.EQUAL)));
		}
		JSONArray answer = new JSONArray();
		Iterator<?> tabRows = tabs.getRows("ADSReportTabs");
		while (tabRows.hasNext()) {
			Row tabRow = (Row) tabRows.next();
			JSONObject tab = toJSON(tabRow);
			JSONArray categories = toJSON(DataAccess.get("ADSReportCategories", new Criteria(Column.getColumn("ADSReportCategories", "TAB_ID"), tabRow.get("TAB_ID"), QueryConstants.EQUAL)), "ADSReportCategories");
			tab.put("CATEGORIES", categories);
			// A tab without categories gets an empty REPORTS list directly, so no IN criterion is
			// built with no values.
			tab.put("REPORTS", categories.isEmpty() ? new JSONArray() : toJSON(DataAccess.get("ADSReports", getCategoryCriteria(categories)), "ADSReports"));
			answer.put(tab);
		}
		CommonUtil.setResponseJSON(response, answer);
		return null;
	}

	/**
	 * On a save of the product's integration: a product without a default tab (LOGIN_ID null)
	 * gets one built from its report tree (GET_REPORTS_DATA_FOR_MIGRATION), every report
	 * selected; a build other than the one last seen (product param PRODUCT_BUILD_NO) asks the
	 * adapter to rebuild the users' tabs (REPOPULATE_REPORTS). Failures are only logged.
	 */
	public static void updateProductReports(Long productId, JSONObject versionDetails) {
		try {
			String build = versionDetails != null ? versionDetails.optString("BUILD_NUMBER", null) : null;
			String previousBuild = CommonUtil.getProductParamValue(productId, "PRODUCT_BUILD_NO");
			// Example: a stored PRODUCT_BUILD_NO of 1200 and a BUILD_NUMBER of 1300 set
			// REPOPULATE_REPORTS and store 1300. With no stored build, 1300 is only stored. An
			// equal or absent build changes nothing.
			if (build != null && !build.equals(previousBuild)) {
				if (previousBuild != null) {
					CommonUtil.setProductParamValue(String.valueOf(productId), "REPOPULATE_REPORTS", String.valueOf(true));
				}
				CommonUtil.setProductParamValue(String.valueOf(productId), "PRODUCT_BUILD_NO", build);
			}
			String tabName = CommonUtil.getProductDisplayName(productId);
			Criteria defaultTab = new Criteria(Column.getColumn("ADSReportTabs", "TAB_NAME"), tabName, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), null, QueryConstants.EQUAL));
			// The build bookkeeping above runs even when the default tab already exists and
			// nothing else is done.
			if (!DataAccess.get("ADSReportTabs", defaultTab).isEmpty()) {
				return;
			}
			RestAPI api = new RestAPI();
			Properties params = new Properties();
			params.put("locale", Locale.getDefault().toString());
			api.execute(productId, "GET_REPORTS_DATA_FOR_MIGRATION", params);
			// A response without REPORTS_LIST throws, and the outer catch logs it.
			JSONArray reportsList = new JSONObject(api.getResponseText()).getJSONArray("REPORTS_LIST");
			ParentProductReportsAdapter adapter = (ParentProductReportsAdapter) ObjectFactory.getInstance().getImpl("REPORTS_ADAPTER_IMPL_CLASS");
			// The product has already been queried at this point. Without an adapter the list is
			// dropped and no tab is created.
			if (adapter == null) {
				LOGGER.log(Level.INFO, "Reports of product " + productId + " not updated: no reports adapter");
				return;
			}
			// optLong gives 0 when the product details have no PRIORITY_ID.
			Long priorityId = CommonUtil.getADSProductDetails(CommonUtil.getProductName(productId)).optLong("PRIORITY_ID");
			Long tabId = ReportsHandler.addProductTabEntry(null, tabName, priorityId, true);
			try {
				JSONArray reports = new JSONArray();
				// With saveAll true, each report is selected, as the interface describes. userId
				// is null for the shared default tab.
				adapter.constructReportsList(reportsList, reports, 0L, null, productId, tabId, true, true, null);
				ReportsHandler.addReportsToDB(reports, tabId);
			} catch (Exception e) {
				// The half-built tab is removed here; if it stayed, the default-tab check above
				// would return early on the next save, and the tab would never get its reports.
				DataAccess.delete(new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, QueryConstants.EQUAL));
				throw e;
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Reports of product " + productId + " not updated", e);
		}
	}

	/**
	 * reportDetails: [{TAB_ID, IS_ENABLED, REPORTS: [{REPORT_ID, IS_SELECTED}]}], the user's own tabs
	 * (the authorization refuses another user's tab). Answers {sSTATUS}.
	 */
	public String saveReportsDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONArray reportDetails = new JSONArray(request.getParameter("reportDetails"));
		for (int i = 0; i < reportDetails.length(); i++) {
			JSONObject tab = reportDetails.getJSONObject(i);
			Criteria tabCriteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tab.getLong("TAB_ID"), QueryConstants.EQUAL);
			// IS_ENABLED is optional for each tab. An entry with only REPORTS leaves the tab's
			// flag as it is.
			if (tab.has("IS_ENABLED")) {
				UpdateQuery tabUpdate = new UpdateQueryImpl("ADSReportTabs");
				tabUpdate.setUpdateColumn("IS_ENABLED", tab.getBoolean("IS_ENABLED"));
				tabUpdate.setCriteria(tabCriteria);
				DataAccess.update(tabUpdate);
			}
			// The tab's categories limit each report update, so a REPORT_ID that belongs to
			// another tab matches no row.
			JSONArray categories = toJSON(DataAccess.get("ADSReportCategories", new Criteria(Column.getColumn("ADSReportCategories", "TAB_ID"), tab.getLong("TAB_ID"), QueryConstants.EQUAL)), "ADSReportCategories");
			JSONArray reports = tab.optJSONArray("REPORTS");
			// When the tab has no categories, no report is updated, so no empty IN criterion is
			// built.
			for (int j = 0; reports != null && !categories.isEmpty() && j < reports.length(); j++) {
				UpdateQuery reportUpdate = new UpdateQueryImpl("ADSReports");
				reportUpdate.setUpdateColumn("IS_SELECTED", reports.getJSONObject(j).getBoolean("IS_SELECTED"));
				reportUpdate.setCriteria(getCategoryCriteria(categories).and(new Criteria(Column.getColumn("ADSReports", "REPORT_ID"), reports.getJSONObject(j).getLong("REPORT_ID"), QueryConstants.EQUAL)));
				DataAccess.update(reportUpdate);
			}
		}
		CommonUtil.setResponseJSON(response, new JSONObject().put("sSTATUS", "ads.common.text.success"));
		return null;
	}

	/**
	 * Example: categories [{CATEGORY_ID: 4}, {CATEGORY_ID: 7}] give ADSReports.CATEGORY_ID IN (4,
	 * 7).
	 */
	private static Criteria getCategoryCriteria(JSONArray categories) {
		List<Object> categoryIds = new ArrayList<>();
		for (int i = 0; i < categories.length(); i++) {
			categoryIds.add(categories.getJSONObject(i).get("CATEGORY_ID"));
		}
		return new Criteria(Column.getColumn("ADSReports", "CATEGORY_ID"), categoryIds.toArray(), QueryConstants.IN);
	}

	private static JSONArray toJSON(DataObject dataObject, String tableName) throws Exception {
		JSONArray rows = new JSONArray();
		Iterator<?> iterator = dataObject.getRows(tableName);
		while (iterator.hasNext()) {
			rows.put(toJSON((Row) iterator.next()));
		}
		return rows;
	}

	/**
	 * org.json drops a key whose value is null, so null columns are left out of the result instead
	 * of appearing as null.
	 */
	private static JSONObject toJSON(Row row) {
		JSONObject json = new JSONObject();
		for (Object column : row.getColumns()) {
			json.put((String) column, row.get((String) column));
		}
		return json;
	}
}
