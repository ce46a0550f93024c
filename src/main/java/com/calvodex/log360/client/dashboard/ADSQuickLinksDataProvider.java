/*
 * Builds the dashboard quick-link data for one container. It first re-indexes integration settings
 * by PRODUCT_ID. It then loads every ADSQuickLinks row for params.containerId and copies each
 * row's columns into a JSON object. For links whose product has settings and is marked integrated,
 * it adds the product name and a URL made from the product's base URL plus a path chosen by
 * product name and display-name key. The links go under the container id, together with IS_EMBER.
 * isDataAvailable starts false and turns true the first time a call finds links.
 */
package com.calvodex.log360.client.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSQuickLinksDataProvider implements ComponentDataProvider {

	/**
	 * Set true when any call returns links and never set back to false here.
	 */
	private boolean isDataAvailable = false;

	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		JSONObject dataModel = new JSONObject();
		try {
			// Settings come keyed differently; re-keying by PRODUCT_ID text lets each link row
			// find its product directly, and entries sharing a PRODUCT_ID keep the last one seen.
			JSONObject integrationSettings = JumpToHandler.getProductSettingsWOPC();
			JSONObject prodSettings = new JSONObject();
			Iterator iter = integrationSettings.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				JSONObject obj = integrationSettings.getJSONObject(key);
				String prodID = obj.optString("PRODUCT_ID");
				prodSettings.put(prodID, obj);
			}
			// getLong throws when containerId is absent, and any exception before the final puts
			// returns an empty model.
			Long containerId = params.getLong("containerId");
			JSONArray links = new JSONArray();
			// Selects only rows whose CONTAINER_ID equals the requested container.
			Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSQuickLinks", c);
			Iterator it = dO.getRows("ADSQuickLinks");
			while (it.hasNext()) {
				JSONObject linkDetails = new JSONObject();
				Row graphRow = (Row) it.next();
				List<String> columns = graphRow.getColumns();
				// Every column is copied under its own name, so PRODUCT_ID and DISPLAY_NAME come
				// straight from the table row.
				for (String col : columns) {
					linkDetails.put(col, graphRow.get(col));
				}
				String productId = linkDetails.optString("PRODUCT_ID");
				// A link whose product has no settings entry is added exactly as copied, without
				// IS_INTEGRATED, PRODUCT_NAME or URL.
				if(prodSettings.has(productId)){
				JSONObject settings = prodSettings.getJSONObject(productId);
				// A missing IS_INTEGRATED flag counts as not integrated; such links get only
				// IS_INTEGRATED false.
				boolean isIntegrated = settings.has("IS_INTEGRATED") ? settings.getBoolean("IS_INTEGRATED") : false;
				if(isIntegrated){
				// parseLong needs a numeric PRODUCT_ID; otherwise the exception abandons the whole
				// model.
				String productURL = CommonUtil.getProductURL(Long.parseLong(productId));
				String productName = settings.optString("PRODUCT_NAME");
				String quickLinkDN = linkDetails.optString("DISPLAY_NAME");
				// Product names match case-insensitively, display-name keys exactly; an unmatched
				// key leaves the base URL unchanged.
				if(productName.equalsIgnoreCase("CalvoDex ADAudit Plus") ) {
					
					// Example: base URL B with this key yields B/#/alerts/All.
					if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_real_time_alert")) {
					productURL+="/#/alerts/All";
				}
				else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_file_audit")) {
					 productURL+="/#/fileaudit/config/4";
				}
				else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_server_audit")) {
					 productURL+="/#/serveraudit/208";
				}
				else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_gpo_audit")) {
					productURL+="/#/reports/75";
				}
				else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_groups_audit")) {
					productURL+="/#/reports/41";
				}
				else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_computer_audit")) {
					productURL+="/#/reports/55";
				}
				else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_users_audit")) {
					productURL+="/#/reports/7";
				}
				
				}
				else if(productName.equalsIgnoreCase("CalvoDex EventLog Analyzer") ) {
						
					// Separate ifs rather than else-if, but the keys are distinct, so at most one
					// suffix is appended.
					if(quickLinkDN.equals("ads.home.layout.rhs_container.ela_report")) {
					 productURL+="/index2.do?url=emberapp#/reports";
					}
					if(quickLinkDN.equals("ads.home.layout.rhs_container.ela_compliance")) {
						productURL+="/index2.do?url=sys_report&rtype=comp&doAction=rules&tab=Compliance&helpP=compReport";
					}
					if(quickLinkDN.equals("ads.home.layout.rhs_container.ela_alert")) {
						productURL+="/index2.do?tab=alert&url=emberapp#/alerts";
					}
					if(quickLinkDN.equals("ads.home.layout.rhs_container.ela_correlation")) {
						productURL+="/index2.do?url=emberapp#/correlation/base";
					}
				}
				else if(productName.equalsIgnoreCase("CalvoDex Cloud Security Plus")){
					
					// Example: base URL B with this key yields
					// B/#/reports/view?type=AwsRecentErrorEvents.
					if(quickLinkDN.equals("ads.home.layout.rhs_container.csp_RecentErrorEvents")) {
					productURL +="/#/reports/view?type=AwsRecentErrorEvents";
					}
					
					if(quickLinkDN.equals("ads.home.layout.rhs_container.csp_RecentLogins")) {
						productURL +="/#/reports/view?type=AwsRecentLogins";
						}
					
					if(quickLinkDN.equals("ads.home.layout.rhs_container.csp_IAMActivity")) {
						productURL +="/#/reports/view?type=AwsRecentIAMUserActivities";
						}
					if(quickLinkDN.equals("ads.home.layout.rhs_container.csp_useractivity")) {
						productURL +="/#/reports/view?type=AwsRecentUserActivity";
						}
					if(quickLinkDN.equals("ads.home.layout.rhs_container.csp_Azure_PermissionChanges")) {
						productURL +="/#/reports/view?type=AzurePermissionChangesByUser";
						}
					if(quickLinkDN.equals("ads.home.layout.rhs_container.csp_Azure_NetworkSecurityGroupRuleChanges")) {
						productURL +="/#/reports/view?type=AzureRuleChangesForNetworkSecurityGroups";
						}
					
					
					
				}
				
				else if(productName.equalsIgnoreCase("CalvoDex Exchange Reporter Plus")) {
					
					// The first match wins; the audit key appends an AuditIndex.do path instead.
					if(quickLinkDN.equals("ads.home.layout.rhs_container.erp_mailboxes_traffic_reports")) {
						productURL += "/index.do?url=emberapp&selectedTab=reports#/reports/index?selectedtab=Email Traffic";
						}
					else if(quickLinkDN.equals("ads.home.layout.rhs_container.erp_audit_reports")) {
						productURL += "/AuditIndex.do?selectedTab=audit&reportCategoryID=8";
						}
				}
				else if(productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus")){
					// Each Office365 key maps to a fixed viewReport name appended under
					// /webclient/index.html.
					if(quickLinkDN.equals("ads.admin.integration_settings.highlights.o365.Mailbox_Permission_Changes")) {
						productURL += "/webclient/index.html#/reports/viewReport/MAILBOX_PERMISSION_CHANGES";
						}
					else if(quickLinkDN.equals("ads.admin.integration_settings.highlights.o365.Mailbox_Login_Activities")) {
						productURL += "/webclient/index.html#/reports/viewReport/MAILBOX_LOGIN_ACTIVITY";
						}
					else if(quickLinkDN.equals("ads.admin.integration_settings.highlights.o365.Exchange_Admin_Activities")) {
						productURL += "/webclient/index.html#/reports/viewReport/EXCHANGE_ADMIN_ACTIVITY";
						}
					else if(quickLinkDN.equals("ads.admin.integration_settings.highlights.o365.User_Logon_Activities")) {
						productURL += "/webclient/index.html#/reports/viewReport/USER_LOGON_ACTIVITY";
						}
					else if(quickLinkDN.equals("ads.admin.integration_settings.highlights.o365.Group_Modification_Report")){
						productURL += "/webclient/index.html#/reports/viewReport/RECENTLY_MODIFIED_GROUPS";
						}
					else if(quickLinkDN.equals("ads.admin.integration_settings.highlights.o365.License_Activities")) {
						productURL += "/webclient/index.html#/reports/viewReport/ADMIN_LICENSE_ACTIVITY";
						}
				}
				else if(productName.equalsIgnoreCase("CalvoDex DataSecurity Plus")){
					// Both paths start at /index.do, differing only in the route after the hash.
					if(quickLinkDN.equals("ads.home.layout.rhs_container.dsp_file_server_audit")) {
						productURL += "/index.do#/2/reports/";
						}
					else if(quickLinkDN.equals("ads.home.layout.rhs_container.dsp_real_time_alerts")) {
						productURL+="/index.do#/2/reports/server/1";
						}
				}

				else if(productName.equalsIgnoreCase("CalvoDex Log360 UEBA")){
					// Two keys map to the reports page or the custom-report settings page.
					if(quickLinkDN.equals("ads.home.layout.rhs_container.log360ueba_all_reports")) {
						productURL += "/index.html#/reports/first_report";
						}
					else if(quickLinkDN.equals("ads.home.layout.rhs_container.log360ueba_custom_reports")) {
						productURL += "/index.html#/settings/custom-reports";
						}
				}
				// PRODUCT_NAME from settings overwrites any copied column of that name; only
				// integrated links get it and a URL.
				linkDetails.put("PRODUCT_NAME", productName);
				linkDetails.put("URL", productURL);
			}
				// Written for every link that has a settings entry, whether true or false.
				linkDetails.put("IS_INTEGRATED", isIntegrated);
			}
				// Every row is added, integrated or not, in the order the data object returns it.
				links.put(linkDetails);
			}
			// Keyed by the container id as text, e.g. container 12 gives
			// {"12":[...],"IS_EMBER":false}.
			dataModel.put(Long.toString(containerId), links);
			// IS_EMBER is passed through from params and defaults to false.
			dataModel.put("IS_EMBER", params.has("IS_EMBER") ? params.getBoolean("IS_EMBER") : false);
			// Only a non-empty result marks data as available.
			if (links.length() != 0) {
				isDataAvailable = true;
			}
		} catch (Exception e) {
			// The stack trace is printed and the model built so far is returned, which lacks the
			// container key if the failure came first.
			e.printStackTrace();
		}
		return dataModel;
	}

}
