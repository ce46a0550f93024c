/*
 * Builds JSON for the configuration screen. lhsMenuLoader turns the module and route tables into a
 * nested left-hand menu. tabIdLoader returns, for each product tag, tab details and whether the
 * installed build supports the "FIM" feature. The two methods share nothing but the logger. Each
 * logs any exception and returns whatever it had built up to that point, which may be empty.
 */
package com.calvodex.log360.server.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.version.VersionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationModuleLoaderHandler extends HttpServlet
{
	public static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Produces one entry per module of the form {MENU_DISPLAY_NAME, hasDropdown: true, SUB_MENU:
	 * [...]}. Each route in SUB_MENU carries its name, display name, model id and the TAG_NAME of
	 * its product. Everything is read in a single unfiltered fetch and then filtered in memory.
	 */
	public static JSONArray lhsMenuLoader ()
	{
		JSONArray lhsMenu = new JSONArray();
		try
		{
			List<String> configurationRouteTablesList = new ArrayList<String>();;
			configurationRouteTablesList.add("LOG360ConfigTabModules");
			configurationRouteTablesList.add("LOG360ConfigTabRouteDetails");
			configurationRouteTablesList.add("ADSProducts");
			DataObject dO = CommonUtil.getPersistence().get(configurationRouteTablesList, (Criteria)null);

			if(!dO.isEmpty())
			{
				Iterator configModuleIterator = dO.getRows("LOG360ConfigTabModules");
				while(configModuleIterator.hasNext())
				{
					JSONObject moduleData = new JSONObject();
					JSONArray subRoutes = new JSONArray();

					Row moduleIteratorRow = (Row)configModuleIterator.next();
					// The cast needs MODULE_ID to come back as a Long. Any other type jumps to the
					// catch and returns only the modules added so far.
					long moduleId = (long)moduleIteratorRow.get("MODULE_ID");

					moduleData.put("MENU_DISPLAY_NAME",moduleIteratorRow.get("MODULE_NAME"));
					moduleData.put("hasDropdown",true);

					Iterator itrRouteDetailsIterator = dO.getRows("LOG360ConfigTabRouteDetails", new Criteria(Column.getColumn("LOG360ConfigTabRouteDetails","MODULE_ID"),moduleId,QueryConstants.EQUAL));

					while(itrRouteDetailsIterator.hasNext())
					{
						JSONObject routeData = new JSONObject();
						Row routeIteratorRow = (Row)itrRouteDetailsIterator.next();
						// Looks up the product row for each route so the menu entry can carry that
						// product's tag.
						Row adsProductsRow = dO.getRow("ADSProducts",new Criteria(Column.getColumn("ADSProducts","PRODUCT_ID"),routeIteratorRow.get("PRODUCT_ID"),QueryConstants.EQUAL));

						routeData.put("ROUTE_NAME",routeIteratorRow.get("ROUTE_NAME"));
						routeData.put("DISPLAY_NAME",routeIteratorRow.get("DISPLAY_NAME"));
						routeData.put("MODEL_ID",routeIteratorRow.get("MODEL_ID"));
						routeData.put("TAG_NAME",adsProductsRow.get("TAG_NAME"));
						subRoutes.put(routeData);

					}
					moduleData.put("SUB_MENU",subRoutes);
					lhsMenu.put(moduleData);
				}

			}
		}catch (Exception e) {
			logger.info("The Exception is "+e.toString());
		}
		return lhsMenu;
	}

	/**
	 * Lists the products that have both a tab template mapping and a FIM feature version row. Each
	 * one is keyed by its TAG_NAME and holds its id, promotional details, supported build and a
	 * compatibility flag. For example, with SUPPORTED_BUILD_NO 6000, an installed build of 6010
	 * gives true, while 5900 or a failed version lookup gives false.
	 */
	public static JSONObject tabIdLoader (HttpServletRequest request)
	{
		JSONObject responseObject = new JSONObject();
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);

			String adsProducts = "ADSProducts";
			String adsLayoutTabs = "ADSTabTemplatesVsProductMapping";
			String adsFeatureVersion = "ADSFeatureVersions";

			SelectQuery query = new SelectQueryImpl(Table.getTable(adsProducts));

			// Both joins are inner joins, so a product missing either the tab mapping or the
			// feature version row never appears.
			query.addJoin(new Join(Table.getTable(adsProducts),Table.getTable(adsLayoutTabs),new String[]{"PRODUCT_ID"},new String[]{"POINT_PRODUCT_ID"},Join.INNER_JOIN));
			query.addJoin(new Join(Table.getTable(adsProducts),Table.getTable(adsFeatureVersion),new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"},Join.INNER_JOIN));

			query.addSelectColumn(Column.getColumn(adsProducts, "*"));
			query.addSelectColumn(Column.getColumn(adsLayoutTabs, "*"));
			query.addSelectColumn(Column.getColumn(adsFeatureVersion, "*"));

			// Limiting the feature version rows to FIM means each product's version row found
			// below is its FIM requirement.
			Criteria criteria = new Criteria(Column.getColumn(adsFeatureVersion, "FEATURE_NAME"), "FIM", QueryConstants.EQUAL);
			query.setCriteria(criteria);

			DataObject dao = DataAccess.get(query);

			Iterator adsProductsIterator = dao.getRows(adsProducts);
				while(adsProductsIterator.hasNext())
				{
					JSONObject adsProductTabDetail = new JSONObject();
					Row adsProductsRow = (Row)adsProductsIterator.next();

					long pid = (long)(Long)adsProductsRow.get("PRODUCT_ID");
					String tag_name = (String)adsProductsRow.get("TAG_NAME");

					adsProductTabDetail.put("PRODUCT_ID",pid);

					// Read from the joined result rather than queried again, so the product's row
					// is already at hand.
					Row buildNumberRow = dao.getRow(adsFeatureVersion, new Criteria(Column.getColumn(adsFeatureVersion, "PRODUCT_ID"),pid, QueryConstants.EQUAL));

					long supported_version = Long.parseLong(buildNumberRow.get("SUPPORTED_BUILD_NO").toString());
					boolean version_compatible = false;
					// This inner try keeps a version lookup failure from dropping the product. It
					// only leaves version_compatible false.
					try
					{
						JSONObject versionDetails = VersionManager.getProductVersion(pid);
						if (versionDetails.has("BUILD_NUMBER"))
						{
							Long build_number = versionDetails.getLong("BUILD_NUMBER");
							version_compatible = (build_number >= supported_version);
						}
					}
					catch(Exception ex)
					{
						logger.log(Level.INFO, "Exception while fetching Build Number:" + ex.getMessage());
					}

					adsProductTabDetail.put("PROMOTIONAL_DETAILS",IntegrationHandler.getProductsPromotionalDetails(rb, pid));
					adsProductTabDetail.put("version_compatability",version_compatible);
					adsProductTabDetail.put("SUPPORTED_VERSION",supported_version);
					adsProductTabDetail.put("status", "");
					// Products are keyed by tag name, so a later product with the same tag
					// replaces an earlier one.
					responseObject.put(tag_name, adsProductTabDetail);
				}
		}

		catch (Exception e) {
			logger.info("The Exception is "+e.toString());
		}
	    return responseObject;
	}
}
