package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.dashboard.FwDashboardAdapter;

import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * The dashboard as the framework builds it: every hook leaves the request or the data as it is.
 * Products extend this and override the hooks they need.
 */
public class DefaultLayoutAdapterImpl implements FwDashboardAdapter {

	@Override
	public void addCustomHeaders(JSONObject headerDetails, Set<Long> productsInTab) {
	}

	@Override
	public void customizeWidgetLoadRequest(JSONObject widgetRequestParams, Properties apiProperties) {
	}

	@Override
	public void handleDurationsForWidgetContainer(JSONObject widgetRequestParams) {
	}

	@Override
	public void customizeWidgetAdditionRequest(JSONObject widgetRequestParams, Properties apiProperties) {
	}

	@Override
	public void getProductWidgets(JSONObject productDetails, JSONObject containerResponse, Properties apiProperties) {
	}

	@Override
	public void getContainerName(JSONObject productDetails, JSONObject containerData, StringBuilder widgetName) {
	}

	@Override
	public void processComponentData(JSONObject componentData) {
	}
}
