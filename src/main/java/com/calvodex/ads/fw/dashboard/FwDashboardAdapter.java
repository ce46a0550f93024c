package com.calvodex.ads.fw.dashboard;

import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * Hooks through which a product changes how the dashboard loads its tabs, headers and widgets.
 */
public interface FwDashboardAdapter {

	/** Adds product specific entries to the tab headers (HEADER_LIST) of the given products. */
	void addCustomHeaders(JSONObject headerDetails, Set<Long> productsInTab);

	/** Adjusts a widget load request before it is sent to the widget's product. */
	void customizeWidgetLoadRequest(JSONObject widgetRequestParams, Properties apiProperties);

	/** Adjusts the durations of a widget container request. */
	void handleDurationsForWidgetContainer(JSONObject widgetRequestParams);

	/** Adjusts a request that adds a widget before it is sent to the widget's product. */
	void customizeWidgetAdditionRequest(JSONObject widgetRequestParams, Properties apiProperties);

	/** Fills containerResponse with the widgets a product offers for a tab. */
	void getProductWidgets(JSONObject productDetails, JSONObject containerResponse, Properties apiProperties);

	/** Appends to widgetName the name a container is shown with. */
	void getContainerName(JSONObject productDetails, JSONObject containerData, StringBuilder widgetName);

	/** Adjusts the data of a component before it is shown. */
	void processComponentData(JSONObject componentData);
}
