/*
 * Adapts the framework dashboard to this app by editing the JSON and Properties it is handed
 * instead of returning values. It adds a workgroup entry to domain headers and reshapes widget
 * load and addition requests according to LayoutUtil's product sets. For cloud products it fetches
 * containers once per cloud account, and it turns icon keys into CSS classes. Container names
 * depend on getProductWidgets having first tagged each container with its cloud account.
 */
package com.calvodex.log360.server.dashboard;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.layout.DefaultLayoutAdapterImpl;
import com.calvodex.ads.fw.dashboard.FwDashboardAdapter;
import com.calvodex.log360.server.dashboard.util.LayoutUtil;

import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Log360DashboardAdapter extends DefaultLayoutAdapterImpl implements FwDashboardAdapter {

	private static final Logger logger = Logger.getLogger(Log360DashboardAdapter.class.getName());

	/**
	 * processComponentData resolves icon keys with valueOf, so these two constant names are the
	 * only KEY values it accepts.
	 */
	private enum DASHBOARD_KEY_VS_CLASS {
        SUMMARY_JOIN("fw-s2-inline-icon fw-icn-join"),
        SUMMARY_TERMINATE("fw-s2-inline-icon fw-icn-terminate");

        private DASHBOARD_KEY_VS_CLASS(String cName){
            classValue = cName;
        }
        private final String classValue;

        public String getClassValue() {
            return classValue;
        }
    }

	/**
	 * If any product in the tab is allowed workgroups, a "Workgroup Servers" entry is appended to
	 * the first header's domainList. This happens only when that header is DOMAIN_BASED_PRODUCT.
	 * The outer break ensures the entry is added at most once, even when several allowed products
	 * are present.
	 */
	@Override
	public void addCustomHeaders(JSONObject headerDetails, Set<Long> productsInTab) {
		JSONArray headerList = headerDetails.optJSONArray("HEADER_LIST");
		for (Long product: productsInTab) {
			if (LayoutUtil.workGroupAllowedProducts.contains(product)) {
				for (int i = 0; i < headerList.length(); i++) {
					JSONObject header = headerList.getJSONObject(i);
					String headerType = header.optString("HEADER_TYPE");
					JSONArray domainList = header.getJSONObject("data").optJSONArray("domainList");
					if (headerType.equalsIgnoreCase("DOMAIN_BASED_PRODUCT")) {
						JSONObject workgroupServerJSON = new JSONObject();
						workgroupServerJSON.put(DashboardConstants.SERVER_VALUE, DashboardConstants.WORKGROUP_SERVERS);
						workgroupServerJSON.put(DashboardConstants.CLIENT_VALUE, DashboardConstants.WORKGROUP_SERVERS);
						domainList.put(workgroupServerJSON);
					}
					// only the first header is considered
					break;
				}
				break;
			}
		}

	}

	@Override
	public void customizeWidgetLoadRequest(JSONObject widgetRequestParams, Properties apiProperties) {
		Long pointProductId=widgetRequestParams.optLong("WIDGET_PRODUCT_ID");
		Boolean isFwDashboardRequest=widgetRequestParams.optBoolean(DashboardConstants.IS_FW_DASHBOARD);
		// Framework dashboard requests get their duration rewritten in string form, so 7 becomes
		// "7". They also lose containerDataModel unless the product uses it. Other requests may
		// get the parent app as SOURCE. Cloud products have DEFAULT_DOMAIN renamed to domainName
		// and PRODUCT_TYPE dropped.
		if(isFwDashboardRequest){
			if(LayoutUtil.durationConversionProducts.contains(pointProductId)){
				widgetRequestParams.put("duration", widgetRequestParams.optString("duration"));
			}
			if(!LayoutUtil.containerDataModelProducts.contains(pointProductId)){
				widgetRequestParams.remove("containerDataModel");
			}
		}
		else {
			if(LayoutUtil.parentSourceRequiredProducts.contains(pointProductId)){
				widgetRequestParams.put(DashboardConstants.SOURCE,LayoutUtil.parentApp);
			}
			if(widgetRequestParams.optString("PRODUCT_TYPE").equalsIgnoreCase("CLOUD_BASED_PRODUCT")) {
				widgetRequestParams.put("domainName",widgetRequestParams.optString("DEFAULT_DOMAIN"));
				widgetRequestParams.remove("DEFAULT_DOMAIN");
				widgetRequestParams.remove("PRODUCT_TYPE");
			}
		}
		if(LayoutUtil.multiComponentProducts.contains(pointProductId)){
			// A missing selection becomes -1. It is written to both the request and the API
			// properties so the product sees the same value.
			Long selectedProdComp=widgetRequestParams.optLong(DashboardConstants.SELECTED_COMPONENT,-1);
			widgetRequestParams.put(DashboardConstants.SELECTED_PROD_COMP,selectedProdComp);
			apiProperties.put(DashboardConstants.SELECTED_PROD_COMP,selectedProdComp);
            apiProperties.put(DashboardConstants.IS_FW_DASHBOARD, true);
		}
		else{
			widgetRequestParams.remove(DashboardConstants.SELECTED_COMPONENT);
		}
	}

	@Override
	public void handleDurationsForWidgetContainer(JSONObject widgetRequestParams) {
		Long pointProductId=widgetRequestParams.optLong("PRODUCT_ID");
		if(LayoutUtil.durationConversionProducts.contains(pointProductId)){
			// getJSONObject requires a "durations" object for these products. The flag is set on
			// that object in place.
			JSONObject durationObject = widgetRequestParams.getJSONObject("durations");
			durationObject.put("isCalendarOffset", true);
		}
	}
	/*
	   Adjusting the API request to ensure that the Widget Container can read the selected component and add its params.
	 */
	@Override
	public void customizeWidgetAdditionRequest(JSONObject widgetRequestParams, Properties apiProperties) {
		// Copies the selected component out of the nested "request" object. It then removes
		// "request" both from the widget parameters and from the serialized "params" property,
		// which is parsed as JSON and written back as a string.
		JSONObject request=widgetRequestParams.optJSONObject("request");
		Long pointProductId=request.optLong("POINT_PRODUCT_ID");
		if(LayoutUtil.multiComponentProducts.contains(pointProductId)){
			Long selectedProdComp=request.optLong(DashboardConstants.SELECTED_COMPONENT,-1);
			widgetRequestParams.put(DashboardConstants.SELECTED_PROD_COMP,selectedProdComp);
			apiProperties.put(DashboardConstants.SELECTED_PROD_COMP,selectedProdComp);
		}
		widgetRequestParams.remove("request");
		JSONObject params = new JSONObject(apiProperties.getProperty("params"));
		params.remove("request");
		apiProperties.setProperty("params", String.valueOf(params));
	}

	@Override
	public void getProductWidgets(JSONObject productDetails, JSONObject containerResponse, Properties apiProperties) {
		try {
			// First executes LOAD_DASHBOARD_CONTAINERS to read the cloud account list from the
			// header. Then, for each matching account, it sets domainName and executes again. Each
			// returned container is tagged with the account's client and server values, and each
			// per-account array is appended to DATA.
			if(productDetails.optString("PRODUCT_TYPE").equalsIgnoreCase("CLOUD_BASED_PRODUCT")) {
				Long pointProductID = productDetails.optLong("PRODUCT_ID");
				RestAPI api = new RestAPI();
				api.execute(pointProductID, "LOAD_DASHBOARD_CONTAINERS", apiProperties);
				String tabName = productDetails.getString("tabName");
				JSONArray cloudAccounts = api.getResponseJSON().getJSONObject("HEADER").getJSONObject("data").getJSONArray("domainList");
				containerResponse.put("DATA",new JSONArray());
				// Here "params" must be a JSONObject stored in apiProperties. Changing domainName
				// on it changes what the next execute call sends.
				JSONObject requestParams = (JSONObject) apiProperties.get("params");
				for (int i = 0; i < cloudAccounts.length(); i++) {
					// Takes the part after the first colon and compares it to the tab name,
					// ignoring case. For example, "aws:Prod:x" gives "Prod", which matches a tab
					// named "prod".
					if (cloudAccounts.getJSONObject(i).get("SERVER_VALUE").toString().split(":")[1].equalsIgnoreCase(tabName)) {
						requestParams.put("domainName", cloudAccounts.getJSONObject(i).get("SERVER_VALUE"));
						api.execute(pointProductID, "LOAD_DASHBOARD_CONTAINERS", apiProperties);
						JSONArray cloudAccountContainerDetails = api.getResponseJSON().getJSONArray("DATA");
						//Each containerDetails correspond to a cloud account.
						for (int j=0;j<cloudAccountContainerDetails.length();j++) {
							JSONArray cloudContainerDetails = cloudAccountContainerDetails.getJSONArray(j); //containerDetails json array contains details of all containers in that cloud account
							for (int k=0;k<cloudContainerDetails.length();k++) { //each JSONObject is corresponds to the details of a single container.
								cloudContainerDetails.getJSONObject(k).put("clientCloudAccountValue", cloudAccounts.getJSONObject(i).get("CLIENT_VALUE"));
								cloudContainerDetails.getJSONObject(k).put("serverCloudAccountValue", cloudAccounts.getJSONObject(i).get("SERVER_VALUE"));
							}
							containerResponse.getJSONArray("DATA").put(cloudAccountContainerDetails.get(j)); // putting the JSONArray corresponding to a cloud account into the nested DATA array
						}
					}
				}
				// This is set even when no account matched and DATA stayed empty.
				containerResponse.put("HAS_TAB_DATA", true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void getContainerName(JSONObject productDetails, JSONObject containerData, StringBuilder widgetName) {
		// Cloud containers are named "NAME-clientCloudAccountValue", for example "Billing-Prod
		// Account", using the value getProductWidgets attached. Other product types leave the
		// builder unchanged.
		if(productDetails.optString("PRODUCT_TYPE").equalsIgnoreCase("CLOUD_BASED_PRODUCT")){
			widgetName.append(containerData.optString("NAME"));
			widgetName.append("-");
			widgetName.append(containerData.optString("clientCloudAccountValue"));
		}
	}

	@Override
	public void processComponentData(JSONObject componentData) {
		// Only ICON cells get a CLASS. A KEY outside the enum throws, which is logged and stops
		// processing of the remaining cells.
		if (componentData.optBoolean("DASHBOARD_ACTION_REQUIRED")) {
			try {
				JSONArray rows = componentData.getJSONArray("ROWS");
				for (int i = 0; i < rows.length(); i++) {
					JSONArray row = rows.getJSONArray(i);
					for (int j = 0; j < row.length(); j++) {
						JSONObject rowDetails = row.getJSONObject(j);
						if ("ICON".equals(rowDetails.getString("FORMAT"))) {
							rowDetails.put("CLASS", DASHBOARD_KEY_VS_CLASS.valueOf(rowDetails.getString("KEY")).getClassValue());
						}
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception will getting class name for key provided", e);
			}
		}	}
}
