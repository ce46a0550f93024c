package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Dashboard tabs: ADSLayout (a user's layouts; dashboards have no LAYOUT_GROUP_ID), its
 * ADSLayoutTabs, and the product each tab's template shows (ADSTabTemplatesVsProductMapping).
 */
public class DashboardHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String TABS = "ADSLayoutTabs";
	private static final String MAPPING = "ADSTabTemplatesVsProductMapping";

	/**
	 * The first dashboard tab of the logged on user that shows this product, the integrated
	 * console; -1 when the user has none.
	 */
	public static Long getIntegratedTabId() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(TABS));
			query.addSelectColumn(Column.getColumn(TABS, "*"));
			query.addJoin(new Join(TABS, "ADSLayout", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join(TABS, MAPPING, new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), UserHandler.getUserId(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(MAPPING, "POINT_PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(TABS, "TAB_ID", true));
			DataObject tabs = DataAccess.get(query);
			if (!tabs.isEmpty()) {
				return (Long) tabs.getFirstValue(TABS, "TAB_ID");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Integrated dashboard tab not read", e);
		}
		return -1L;
	}

	/**
	 * PRODUCT_ID, PRODUCT_NAME and DISPLAY_NAME of the product the tab shows; empty when it shows
	 * none.
	 */
	public static JSONObject getProductDetails(long tabId) {
		JSONObject details = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(TABS));
			query.addSelectColumn(Column.getColumn("ADSProducts", "*"));
			query.addJoin(new Join(TABS, MAPPING, new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join(MAPPING, "ADSProducts", new String[] { "POINT_PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn(TABS, "TAB_ID"), tabId, QueryConstants.EQUAL));
			DataObject products = DataAccess.get(query);
			if (!products.isEmpty()) {
				Row product = products.getFirstRow("ADSProducts");
				details.put("PRODUCT_ID", product.get("PRODUCT_ID"));
				details.put("PRODUCT_NAME", product.get("PRODUCT_NAME"));
				details.put("DISPLAY_NAME", product.get("DISPLAY_NAME"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Product of dashboard tab " + tabId + " not read", e);
		}
		return details;
	}

	/**
	 * The promotion a dashboard shows for a product that is not integrated yet: its name,
	 * download link and IS_PROMOTION_NEEDED.
	 */
	public static JSONObject getPromotionalComponent(Long productId) {
		JSONObject component = IntegrationHandler.getProductsPromotionalDetails(I18N.getInstance().getBundle(), productId);
		component.put("IS_PROMOTION_NEEDED", !component.optBoolean("IS_INTEGRATED"));
		return component;
	}
}
