/*
 * Narrows a DB sync event before it is distributed to a product. The parent check runs first;
 * then, when the target product is not MSSP, rows whose MODULE_NAME is in
 * Log360PublisherImpl.msspModules are dropped. An event left with no rows is not distributed.
 */
package com.calvodex.log360.server.db.dbsync;

import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPDistributorImpl;
import com.calvodex.ads.fw.onpremise.mssp.integration.MSSPIntegrationUtil;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Distributor Implementation of log360.
 * @see com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPDistributorImpl MSSPDistributorImpl
 */
public class Log360DistributorImpl extends MSSPDistributorImpl {

	@Override
	public JSONObject checkAndDistribute(Long productId, JSONObject event) {
		try {
			// A null from the parent or an event without ROWS stops distribution. Past this point
			// the rows array is edited in place, so the caller's event object changes too.
			if(super.checkAndDistribute(productId, event) == null || !event.has("ROWS")) {
				return null;
			}
			JSONArray rowDataArr = event.getJSONArray("ROWS");
			JSONObject rowData = null;
			// Iterate backwards so removals do not shift the remaining indices
			for (int i = rowDataArr.length() - 1; i >= 0; i--) {
				rowData = rowDataArr.getJSONObject(i);
				String msModuleName = rowData.optString("MODULE_NAME", null);
				if(!MSSPIntegrationUtil.isMSSP(productId) && Log360PublisherImpl.msspModules.contains(msModuleName)){
					rowDataArr.remove(i);
				}
			}
			if(rowDataArr.isEmpty()) {
				event = null;
			}
		} catch (Exception exception) {
			// On any failure the event is still returned, possibly with some rows already removed.
			out.log(Level.SEVERE, "Exception during distributable events filtering ", exception);
		}
		return event;
	}
}
