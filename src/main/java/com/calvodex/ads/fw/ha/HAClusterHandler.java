package com.calvodex.ads.fw.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import org.json.JSONObject;

/**
 * The HA clusters known from the stored HA settings.
 */
public class HAClusterHandler {

	/**
	 * True when a product with HA on has the given role and the given MASTER_SERVER_URL.
	 */
	public static boolean isClusterExists(String serverRole, JSONObject clusterDetails) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(HAHandler.TABLE, "SERVER_ROLE"), serverRole, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(HAHandler.TABLE, "MASTER_SERVER_URL"), clusterDetails.optString("MASTER_SERVER_URL"), QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn(HAHandler.TABLE, "IS_HA_ENABLED"), true, QueryConstants.EQUAL));
		return !DataAccess.get(HAHandler.TABLE, criteria).isEmpty();
	}
}
