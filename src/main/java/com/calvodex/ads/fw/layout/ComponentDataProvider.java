package com.calvodex.ads.fw.layout;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Supplies the data model of a dashboard component.
 */
public interface ComponentDataProvider {

	JSONObject getDataModel(HttpServletRequest request, JSONObject params);

	boolean isDataAvailable();
}
