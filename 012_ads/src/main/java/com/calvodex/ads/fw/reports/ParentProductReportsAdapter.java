package com.calvodex.ads.fw.reports;

/**
 * Rebuilds the reports tab of an integrated product from the reports the product itself lists.
 */
public interface ParentProductReportsAdapter {

	void repopulateReport(String locale, Long productId) throws Exception;

	boolean isRePopulationNeeded(Long productId);
}
