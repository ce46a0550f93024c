/*
 * Switches technician accounts between login states in bulk with one update of the AaaUserStatus
 * rows whose USER_ID is in the given list, then logs how many rows the update reported; the class
 * keeps no state and cannot be instantiated.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Technician accounts of this server.
 */
public class TechnicianHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private TechnicianHandler() {
	}

	/**
	 * Sets the status (ACTIVE, DISABLED) of the technicians; a disabled technician cannot log in.
	 */
	public static void updateTechnicianStatus(String status, Long[] userIds) throws DataAccessException {
		// An empty id list returns before any query is built, so no IN criterion without values
		// reaches the database; a null array throws NullPointerException here.
		if (userIds.length == 0) {
			return;
		}
		UpdateQuery query = new UpdateQueryImpl("AaaUserStatus");
		query.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userIds, QueryConstants.IN));
		query.setUpdateColumn("STATUS", status);
		int updated = DataAccess.update(query);
		logger.log(Level.INFO, "Status {0} set for {1} technicians", new Object[] { status, updated });
	}
}
