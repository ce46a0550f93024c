package com.calvodex.ads.fw.reports;

import org.json.JSONArray;

/**
 * Rebuilds the reports tab of an integrated product from the reports the product itself lists.
 */
public interface ParentProductReportsAdapter {

	void repopulateReport(String locale, Long productId) throws Exception;

	boolean isRePopulationNeeded(Long productId);

	/**
	 * Adds to toBeSavedReports the reports of the product's report tree (reportsList), storing its
	 * categories under the tab; with saveAll, each report is selected unless the user had
	 * deselected it.
	 */
	void constructReportsList(JSONArray reportsList, JSONArray toBeSavedReports, Long categoryId, Long parentId, Long productId, Long tabId, boolean saveAll, boolean saveNativeCategory, Long userId);
}
