/*
 * Answers whether a user may open a report tab by looking for an ADSReportTabs row that matches
 * both the tab and the login.
 */
package com.calvodex.log360.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportsHandler {
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * True only when a tab with this TAB_ID belongs to userId. A database error is logged and
	 * gives false.
	 */
	public static Boolean isAuthorized(Long userId, Long tabId) {
		Boolean isAuthorized = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
			// Both conditions are joined with AND, so a tab that exists but belongs to another
			// LOGIN_ID still gives an empty result.
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), userId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
			// Any matching row is enough; the number of matches does not matter.
			if (!dataObject.isEmpty())
				isAuthorized = true;
		} catch (DataAccessException dae) {
			logger.log(Level.SEVERE, "Exception in ReportsHandler.isAuthorized:" + dae.getMessage());
		}
		return isAuthorized;
	}
}
