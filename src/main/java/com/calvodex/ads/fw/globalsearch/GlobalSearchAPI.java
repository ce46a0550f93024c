package com.calvodex.ads.fw.globalsearch;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The global search action (/RestAPI/WC/GlobalSearch): the tree the search looks in, as the
 * product's implementation (service property GLOBAL_SEARCH_IMPL_CLASS) builds it for the user.
 */
public class GlobalSearchAPI {

	private static final GlobalSearchAPI INSTANCE = new GlobalSearchAPI();

	public static GlobalSearchAPI getInstance() {
		return INSTANCE;
	}

	/** The tabs tree, or with the parameter tabName only that tab's entries. */
	public String getGlobalSearchData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object impl = ObjectFactory.getInstance().getImpl("GLOBAL_SEARCH_IMPL_CLASS");
		GlobalSearchDefaultImpl search = impl != null ? (GlobalSearchDefaultImpl) impl : new GlobalSearchDefaultImpl();
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		String tabName = request.getParameter("tabName");
		CommonUtil.setResponseJSON(response, tabName != null ? search.getTabBasedTreeList(requestHandler, tabName) : search.getSearchTabsTreeList(requestHandler));
		return null;
	}
}
