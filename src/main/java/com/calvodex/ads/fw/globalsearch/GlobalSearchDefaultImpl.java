package com.calvodex.ads.fw.globalsearch;

import com.calvodex.ads.fw.authentication.ADSRoleHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tree the global search looks in. By default it holds the tabs delegated to the user, each
 * without entries; products extend this and fill the tabs.
 */
public class GlobalSearchDefaultImpl {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/** One {DISPLAYNAME, NAME, URL, TYPE TAB, LIST} per tab delegated to the user. */
	@SuppressWarnings("unchecked")
	public JSONArray getSearchTabsTreeList(ClientRequestHandler clientRequestHandler) {
		JSONArray tabs = new JSONArray();
		try {
			Long userId = clientRequestHandler.getUserID();
			HashMap<String, Object> aaaDetails = ADSRoleHandler.getAAADetails(userId, I18N.getInstance().getBundle(userId));
			JSONArray delegatedTabs = JSONUtil.getJSONArrayFrmListOfHash((ArrayList<HashMap<?, ?>>) aaaDetails.get("AVAILABLE_TABS"));
			for (int i = 0; i < delegatedTabs.length(); i++) {
				JSONObject delegatedTab = delegatedTabs.getJSONObject(i);
				JSONObject tab = new JSONObject();
				tab.put("DISPLAYNAME", delegatedTab.opt("TAB_DISPLAY_NAME"));
				tab.put("NAME", delegatedTab.optString("TAB_NAME").toUpperCase());
				tab.put("URL", delegatedTab.opt("TAB_URL"));
				tab.put("TYPE", "TAB");
				tab.put("LIST", new JSONArray());
				tabs.put(tab);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Global search tabs not read", e);
		}
		return tabs;
	}

	/** The entries of the named tab of getSearchTabsTreeList; empty when there is no such tab. */
	public JSONArray getTabBasedTreeList(ClientRequestHandler clientRequestHandler, String tabName) {
		JSONArray tabs = getSearchTabsTreeList(clientRequestHandler);
		for (int i = 0; i < tabs.length(); i++) {
			if (tabs.getJSONObject(i).optString("NAME").equalsIgnoreCase(tabName)) {
				return tabs.getJSONObject(i).getJSONArray("LIST");
			}
		}
		return new JSONArray();
	}
}
