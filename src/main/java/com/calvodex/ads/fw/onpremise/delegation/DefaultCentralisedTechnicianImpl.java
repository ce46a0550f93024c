package com.calvodex.ads.fw.onpremise.delegation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Hooks run after a centralised technician change, with its result {STATUS_CODE,
 * COMPONENT_RESPONSE}. The framework's own record the change in the log; the product's subclass is
 * named under delegation.centralised_technician.impl in framework_impl.properties.
 */
public class DefaultCentralisedTechnicianImpl {

	private static Logger logger = Logger.getLogger("ADSLogger");

	public void postUpdateAction(JSONObject json) {
		logger.log(Level.INFO, "Technicians added or updated: {0}", json);
	}

	public void postDeleteAction(JSONObject json) {
		logger.log(Level.INFO, "Technicians deleted: {0}", json);
	}
}
