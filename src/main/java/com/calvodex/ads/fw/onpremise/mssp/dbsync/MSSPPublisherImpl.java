package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.Publisher;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publisher of a server that may be integrated with an MSSP: a module that a feature names as its
 * DB sync module (ADSFeatures DB_SYNC_MODULE_NAME) is published only while the feature has DB sync
 * on (IS_DB_SYNC_ENABLED), as the MSSP set it at integration.
 */
public class MSSPPublisherImpl extends Publisher {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	@Override
	protected boolean canPublish(String moduleName) {
		if (!super.canPublish(moduleName)) {
			return false;
		}
		try {
			Iterator<Row> features = DataAccess.get("ADSFeatures", new Criteria(Column.getColumn("ADSFeatures", "DB_SYNC_MODULE_NAME"), moduleName, QueryConstants.EQUAL)).getRows("ADSFeatures");
			while (features.hasNext()) {
				if (Boolean.FALSE.equals(features.next().get("IS_DB_SYNC_ENABLED"))) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			out.log(Level.WARNING, "Unable to read the DB sync state of module " + moduleName, e);
			return false;
		}
	}
}
