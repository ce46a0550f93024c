package com.calvodex.ads.fw.iprestriction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * IP restriction rules of ADSIPRestriction: RESTRICTION_TYPE PRODUCT limits access to the
 * product, URL limits chosen URLs.
 */
public class IPRestrictionHandler {

	private IPRestrictionHandler() {
	}

	/**
	 * {IS_ENABLED, IS_URL_ENABLED}: whether an enabled rule of each type exists.
	 */
	public static JSONObject getSettings() throws DataAccessException {
		JSONObject settings = new JSONObject();
		settings.put("IS_ENABLED", hasEnabledRule("PRODUCT"));
		settings.put("IS_URL_ENABLED", hasEnabledRule("URL"));
		return settings;
	}

	private static boolean hasEnabledRule(String type) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ADSIPRestriction", "RESTRICTION_TYPE"), type, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSIPRestriction", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		DataObject rules = DataAccess.get("ADSIPRestriction", criteria);
		return !rules.isEmpty();
	}
}
