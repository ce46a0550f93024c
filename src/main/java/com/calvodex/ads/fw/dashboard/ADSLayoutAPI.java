/*
 * Serves the dashboard's three requests, each reading a JSON "params" request parameter, writing
 * its answer through CommonUtil.setResponseJSON and returning null. loadContainers builds headers
 * and per-product container lists for a tab from the layout tables, addWidget inserts a container
 * with its tab link and product mapping, and getWidgetData fetches one container's component. The
 * adapter is looked up on every call through ObjectFactory, which keeps the configured instance.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.layout.DefaultLayoutAdapterImpl;
import com.calvodex.ads.fw.common.layout.LayoutUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dashboard action (/RestAPI/WC/ADSLayout). The product's layout adapter (service property
 * DASHBOARD_ADAPTER_IMPL_CLASS) adjusts the tab headers, the containers and the widget requests; a
 * container's component comes from its DATA_PROVIDER (a ComponentDataProvider) or from the
 * product it shows (API LOAD_WIDGET_DATA). A product that answers ERROR_HANDLER gets, in place of
 * the data, the component that the method "<ERROR_HANDLER>ErrorHandler" of the product's error
 * handler (DASHBOARD_ERROR_HANDLER_IMPL_CLASS) builds.
 */
public class ADSLayoutAPI {

	private static final ADSLayoutAPI INSTANCE = new ADSLayoutAPI();

	public static ADSLayoutAPI getInstance() {
		return INSTANCE;
	}

	private static FwDashboardAdapter getAdapter() throws Exception {
		Object adapter = ObjectFactory.getInstance().getImpl("DASHBOARD_ADAPTER_IMPL_CLASS");
		// With DASHBOARD_ADAPTER_IMPL_CLASS unset, getImpl answers null and a new
		// DefaultLayoutAdapterImpl is used per call; a configured class that does not implement
		// FwDashboardAdapter fails with ClassCastException here.
		return adapter != null ? (FwDashboardAdapter) adapter : new DefaultLayoutAdapterImpl();
	}

	/**
	 * params: {tabId, durations}. Answers {HEADER: {HEADER_LIST}, PRODUCTS: [{PRODUCT_ID,
	 * durations, DATA: [[container...]...]}]}, each container with its CONTAINER_NAME.
	 */
	public String loadContainers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject params = new JSONObject(request.getParameter("params"));
		long tabId = params.getLong("tabId");
		FwDashboardAdapter adapter = getAdapter();
		// The tab row supplies TEMPLATE_ID for the product lookup and TAB_NAME for each product's
		// details.
		DataObject tab = DataAccess.get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, QueryConstants.EQUAL));
		// A LinkedHashSet drops products mapped twice to the template while keeping row order,
		// which sets the order of both HEADER_LIST and PRODUCTS.
		Set<Long> productsInTab = new LinkedHashSet<>();
		Iterator<?> mappings = DataAccess.get("ADSTabTemplatesVsProductMapping", new Criteria(Column.getColumn("ADSTabTemplatesVsProductMapping", "TEMPLATE_ID"),
				tab.getFirstValue("ADSLayoutTabs", "TEMPLATE_ID"), QueryConstants.EQUAL)).getRows("ADSTabTemplatesVsProductMapping");
		while (mappings.hasNext()) {
			productsInTab.add((Long) ((Row) mappings.next()).get("POINT_PRODUCT_ID"));
		}
		JSONArray domainList = new JSONArray();
		// Every configured domain, read with no criteria, becomes a SERVER_VALUE/CLIENT_VALUE pair
		// shared by all headers.
		Iterator<?> domains = DataAccess.get("ADSDomainConfiguration", (Criteria) null).getRows("ADSDomainConfiguration");
		while (domains.hasNext()) {
			Object domainName = ((Row) domains.next()).get("DOMAIN_NAME");
			domainList.put(new JSONObject().put("SERVER_VALUE", domainName).put("CLIENT_VALUE", domainName));
		}
		JSONArray headerList = new JSONArray();
		for (Long productId : productsInTab) {
			// Each header gets its own copy of domainList, parsed from its text, so an adapter
			// changing one header's list leaves the others unchanged.
			headerList.put(new JSONObject().put("PRODUCT_ID", productId).put("HEADER_TYPE", getProduct(productId).optString("PRODUCT_TYPE"))
					.put("data", new JSONObject().put("domainList", new JSONArray(domainList.toString()))));
		}
		JSONObject header = new JSONObject().put("HEADER_LIST", headerList);
		// The adapter may add to or change HEADER_LIST in place; header is sent as it stands after
		// this call.
		adapter.addCustomHeaders(header, productsInTab);

		DataObject containers = DataAccess.get("ADSTabVsContainer", new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL));
		JSONArray products = new JSONArray();
		for (Long productId : productsInTab) {
			// productDetails is a copy of the cached product, so adding tabName does not touch
			// LayoutUtil.productsMap.
			JSONObject productDetails = new JSONObject(getProduct(productId).toString()).put("tabName", tab.getFirstValue("ADSLayoutTabs", "TAB_NAME"));
			JSONArray productContainers = new JSONArray();
			// The container rows are walked again for each product and each container is read
			// afresh; two products and five containers make ten getContainer calls.
			Iterator<?> rows = containers.getRows("ADSTabVsContainer");
			while (rows.hasNext()) {
				JSONObject container = getContainer((Long) ((Row) rows.next()).get("CONTAINER_ID"));
				if (productId.equals(container.optLong("POINT_PRODUCT_ID"))) {
					productContainers.put(container);
				}
			}
			// DATA starts as a list holding one list of containers; getProductWidgets may rework
			// it, and the naming loop walks whatever rows it leaves.
			JSONObject containerResponse = new JSONObject().put("DATA", new JSONArray().put(productContainers));
			Properties apiProperties = new Properties();
			// The adapter gets a copy of params, so its changes do not reach the durations read
			// below.
			apiProperties.put("params", new JSONObject(params.toString()));
			adapter.getProductWidgets(productDetails, containerResponse, apiProperties);
			JSONArray data = containerResponse.getJSONArray("DATA");
			for (int i = 0; i < data.length(); i++) {
				for (int j = 0; j < data.getJSONArray(i).length(); j++) {
					JSONObject container = data.getJSONArray(i).getJSONObject(j);
					StringBuilder name = new StringBuilder();
					adapter.getContainerName(productDetails, container, name);
					// An adapter that appends nothing leaves the container's own NAME as
					// CONTAINER_NAME, or "" when it has none.
					container.put("CONTAINER_NAME", name.length() > 0 ? name.toString() : container.optString("NAME"));
				}
			}
			// Absent durations become an empty object; the adapter may replace durations inside
			// this wrapper, and the value after its call is what is sent.
			JSONObject durations = new JSONObject().put("PRODUCT_ID", productId).put("durations", params.optJSONObject("durations") != null ? params.getJSONObject("durations") : new JSONObject());
			adapter.handleDurationsForWidgetContainer(durations);
			products.put(new JSONObject().put("PRODUCT_ID", productId).put("durations", durations.get("durations")).put("DATA", data));
		}
		CommonUtil.setResponseJSON(response, new JSONObject().put("HEADER", header).put("PRODUCTS", products));
		return null;
	}

	/**
	 * params: {CONTAINER_ID, ...the widget request}. Answers the component's data, or
	 * {ERROR_COMPONENT} when the product reports an error.
	 */
	public String getWidgetData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject params = new JSONObject(request.getParameter("params"));
		// The branch below depends on whether the container row has a DATA_PROVIDER; without one
		// the container's product is asked.
		JSONObject container = getContainer(params.getLong("CONTAINER_ID"));
		JSONObject data;
		if (container.has("DATA_PROVIDER")) {
			// The named class must implement ComponentDataProvider and have a no-argument
			// constructor; a new instance serves each request and the product's REST API is not
			// called.
			ComponentDataProvider provider = (ComponentDataProvider) Class.forName(container.getString("DATA_PROVIDER")).getDeclaredConstructor().newInstance();
			// put returns params itself, so the provider receives the request params with
			// containerId added.
			data = provider.getDataModel(request, params.put("containerId", container.get("CONTAINER_ID")));
		} else {
			Long productId = container.getLong("POINT_PRODUCT_ID");
			params.put("WIDGET_PRODUCT_ID", productId);
			Properties apiProperties = new Properties();
			// The adapter runs before params is turned into text on the next line, so its changes
			// to params reach the product, while a "params" property it sets is overwritten there.
			getAdapter().customizeWidgetLoadRequest(params, apiProperties);
			apiProperties.put("params", params.toString());
			RestAPI api = new RestAPI();
			api.execute(productId, "LOAD_WIDGET_DATA", apiProperties);
			data = api.getResponseJSON();
			// A value X calls XErrorHandler(JSONObject) on the configured error handler, and the
			// answer is only {ERROR_COMPONENT}, skipping processComponentData.
			if (data.has("ERROR_HANDLER")) {
				Object errorHandler = ObjectFactory.getInstance().getImpl("DASHBOARD_ERROR_HANDLER_IMPL_CLASS");
				JSONObject errorParams = new JSONObject(data.toString()).put("PRODUCT_ID", productId).put("RESOURCE_BUNDLE", I18N.getInstance().getBundle(request));
				Object component = errorHandler.getClass().getMethod(data.getString("ERROR_HANDLER") + "ErrorHandler", JSONObject.class).invoke(errorHandler, errorParams);
				CommonUtil.setResponseJSON(response, new JSONObject().put("ERROR_COMPONENT", component));
				return null;
			}
		}
		// Data from a provider and data from a product both pass through processComponentData
		// before being written.
		getAdapter().processComponentData(data);
		CommonUtil.setResponseJSON(response, data);
		return null;
	}

	/**
	 * params: {tabId, request: {CONTAINER_NAME, POINT_PRODUCT_ID, ...}}. Adds the widget's
	 * container to the tab and answers its CONTAINER_ID.
	 */
	public String addWidget(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject params = new JSONObject(request.getParameter("params"));
		JSONObject widget = params.getJSONObject("request");
		Properties apiProperties = new Properties();
		// params is stored as text before the adapter runs, so changes it makes to the params
		// object are not echoed back; only a "params" property it sets itself is.
		apiProperties.setProperty("params", params.toString());
		getAdapter().customizeWidgetAdditionRequest(params, apiProperties);
		DataObject dobj = new WritableDataObject();
		Row container = new Row("ADSLayoutContainers");
		container.set("CONTAINER_NAME", widget.getString("CONTAINER_NAME"));
		dobj.addRow(container);
		DataAccess.add(dobj);
		// The new CONTAINER_ID read back here links the tab row and the customization row added
		// next.
		Long containerId = (Long) dobj.getFirstValue("ADSLayoutContainers", "CONTAINER_ID");
		dobj = new WritableDataObject();
		Row tabVsContainer = new Row("ADSTabVsContainer");
		tabVsContainer.set("TAB_ID", params.getLong("tabId"));
		tabVsContainer.set("CONTAINER_ID", containerId);
		dobj.addRow(tabVsContainer);
		Row customization = new Row("ADSDashboardCustomization");
		customization.set("CONTAINER_ID", containerId);
		customization.set("POINT_PRODUCT_ID", widget.getLong("POINT_PRODUCT_ID"));
		dobj.addRow(customization);
		// The tab link and the product mapping go in one add after the container row exists;
		// getContainer later reads POINT_PRODUCT_ID from this customization row.
		DataAccess.add(dobj);
		CommonUtil.setResponseJSON(response, new JSONObject().put("CONTAINER_ID", containerId).put("params", new JSONObject(apiProperties.getProperty("params"))));
		return null;
	}

	private static JSONObject getProduct(Long productId) {
		JSONObject product = LayoutUtil.productsMap.get(productId);
		// A product missing from LayoutUtil.productsMap gets an object with only PRODUCT_ID, so
		// its header's HEADER_TYPE becomes "".
		return product != null ? product : new JSONObject().put("PRODUCT_ID", productId);
	}

	/** CONTAINER_ID, NAME, DATA_PROVIDER and POINT_PRODUCT_ID (this product when none) of the container. */
	private static JSONObject getContainer(Long containerId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
		Row row = DataAccess.get("ADSLayoutContainers", criteria).getFirstRow("ADSLayoutContainers");
		DataObject customization = DataAccess.get("ADSDashboardCustomization", new Criteria(Column.getColumn("ADSDashboardCustomization", "CONTAINER_ID"), containerId, QueryConstants.EQUAL));
		// putOpt leaves DATA_PROVIDER out when the column is null, which getWidgetData's has check
		// relies on; a container without a customization row is shown under this product's id.
		return new JSONObject().put("CONTAINER_ID", containerId).put("NAME", row.get("CONTAINER_NAME")).putOpt("DATA_PROVIDER", row.get("DATA_PROVIDER"))
				.put("POINT_PRODUCT_ID", customization.isEmpty() ? CommonUtil.getProductId() : customization.getFirstValue("ADSDashboardCustomization", "POINT_PRODUCT_ID"));
	}
}
