package com.calvodex.ads.fw.integration;

import org.json.JSONObject;

/**
 * Told before and after an integrated product is saved, updated or removed. A pre hook throws to
 * stop the change; its message is a JSON text with STATUS_MESSAGE.
 */
public interface IntegrationSettingsChangeListener {

	boolean preRemove(JSONObject settings) throws Exception;

	void postRemove(JSONObject settings);

	boolean preUpdate(JSONObject settings) throws Exception;

	void postUpdate(JSONObject settings);
}
