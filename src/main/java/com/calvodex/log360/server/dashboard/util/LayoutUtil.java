/*
 * Caches, once per class load, which products carry certain flags in the ADSProductDashboardParams
 * table. The static initializer calls loadADSLayoutDetails, which runs five queries in turn. Each
 * query selects rows by PARAM_NAME, and four of them also require PARAM_VALUE "true"; each appends
 * the matching PRODUCT_IDs to a public static list, and the SOURCE query also stores PARAM_VALUE
 * in parentApp. Each query catches and logs its own failure, so one failure leaves that list empty
 * without stopping the others. Other classes, such as the dashboard error handler, read these
 * lists directly, while isWorkGroupAllowed queries the table on every call.
 */
package com.calvodex.log360.server.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LayoutUtil
{

	private static Logger out = Logger.getLogger(LayoutUtil.class.getName());
	/**
	 * The ids are the Long values read from PRODUCT_ID, so contains checks must pass a Long; an
	 * Integer of the same value does not match.
	 */
	public static ArrayList<Long> workGroupAllowedProducts = new ArrayList<Long>();
	public static ArrayList<Long> parentSourceRequiredProducts = new ArrayList<>();
	public static ArrayList<Long> multiComponentProducts = new ArrayList<>();
	public static ArrayList<Long> durationConversionProducts = new ArrayList<>();
	public static ArrayList<Long> containerDataModelProducts = new ArrayList<>();
	/**
	 * Holds the PARAM_VALUE of the last SOURCE row the iterator returns, or null when there are no
	 * rows or the query fails.
	 */
	public static String parentApp = null;
	private static final String ADS_PRODUCT_DASHBOARD_PARAMS="ADSProductDashboardParams";

	static
	{
		try
		{
			loadADSLayoutDetails();

		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception while loading product details", e);
		}
	}

	/**
	 * Each populate method appends to its list without clearing it, so calling this again after
	 * class load adds the same product ids a second time.
	 */
	public static void loadADSLayoutDetails()
	{
		populateSourceDetailsInCache();
		populateMultiComponents();
		populateWidgetDurationConversionProducts();
		populateContainerDataModelProducts();
		populateWorkgroupAllowedProducts();
	}

	/**
	 * A product counts as allowed only when a row with IS_WORKGROUP_ALLOWED equal to "true" exists
	 * for it; no row, or any query error, gives false. Because this reads the table on each call,
	 * it sees rows added after the cached list was built.
	 */
	public static boolean isWorkGroupAllowed(Long productId){
		try {
			Criteria workGroupCriteria =  new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_NAME"),"IS_WORKGROUP_ALLOWED",QueryConstants.EQUAL);
			workGroupCriteria = workGroupCriteria.and(new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_VALUE"),"true", QueryConstants.EQUAL));
			workGroupCriteria = workGroupCriteria.and(new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS,"PRODUCT_ID"),productId,QueryConstants.EQUAL) );
			Row row = DBUtil.getRowFromTable(ADS_PRODUCT_DASHBOARD_PARAMS,workGroupCriteria);
			if(row == null){
				return false;
			} else {
				return true;
			}
		}catch(Exception e){
			out.log(Level.INFO, "Exception while loading product details", e);
			return false;
		}
	}

	public static void populateSourceDetailsInCache()
	{
		try
		{
			// Only PARAM_NAME is filtered here, so every product with a SOURCE row is added
			// whatever its value.
			Criteria sourceCriteria = new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_NAME"), "SOURCE", QueryConstants.EQUAL);
			Iterator<Row> rowIterator = DBUtil.getRows(ADS_PRODUCT_DASHBOARD_PARAMS, sourceCriteria);

			// A null iterator is treated the same as no rows.
			if (rowIterator != null)
			{
				while (rowIterator.hasNext())
				{
					Row row = rowIterator.next();
					parentApp = (String) row.get("PARAM_VALUE");
					parentSourceRequiredProducts.add((Long) row.get("PRODUCT_ID"));
				}
			}

		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception while populating source cache", e);
		}
	}

	public static void populateMultiComponents()
	{
		try
		{
			Criteria sourceCriteria = new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_NAME"), "IS_MULTI_COMPONENT", QueryConstants.EQUAL);
			sourceCriteria = sourceCriteria.and(new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_VALUE"), "true", QueryConstants.EQUAL));
			Iterator<Row> rowIterator = DBUtil.getRows(ADS_PRODUCT_DASHBOARD_PARAMS, sourceCriteria);

			if (rowIterator != null)
			{
				while (rowIterator.hasNext())
				{
					Row row = rowIterator.next();
					multiComponentProducts.add((Long) row.get("PRODUCT_ID"));
				}
			}

		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception while populating source cache", e);
		}
	}

	public static void populateWidgetDurationConversionProducts()
	{
		try
		{
			Criteria sourceCriteria = new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_NAME"), "WIDGET_CALENDAR_OFFSET", QueryConstants.EQUAL);
			sourceCriteria = sourceCriteria.and(new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_VALUE"), "true", QueryConstants.EQUAL));
			Iterator<Row> rowIterator = DBUtil.getRows(ADS_PRODUCT_DASHBOARD_PARAMS, sourceCriteria);

			if (rowIterator != null)
			{
				while (rowIterator.hasNext())
				{
					Row row = rowIterator.next();
					durationConversionProducts.add((Long) row.get("PRODUCT_ID"));
				}
			}

		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception while populating source cache", e);
		}
	}

	public static void populateContainerDataModelProducts()
	{
		try
		{
			Criteria sourceCriteria = new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_NAME"), "IS_WIDGET_DATA_MODEL_REQUIRED", QueryConstants.EQUAL);
			sourceCriteria = sourceCriteria.and(new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_VALUE"), "true", QueryConstants.EQUAL));
			Iterator<Row> rowIterator = DBUtil.getRows(ADS_PRODUCT_DASHBOARD_PARAMS, sourceCriteria);

			if (rowIterator != null)
			{
				while (rowIterator.hasNext())
				{
					Row row = rowIterator.next();
					containerDataModelProducts.add((Long) row.get("PRODUCT_ID"));
				}
			}

		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception while populating source cache", e);
		}
	}

	public static void populateWorkgroupAllowedProducts()
	{
		try
		{
			Criteria sourceCriteria = new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_NAME"), "IS_WORKGROUP_ALLOWED", QueryConstants.EQUAL);
			sourceCriteria = sourceCriteria.and(new Criteria(Column.getColumn(ADS_PRODUCT_DASHBOARD_PARAMS, "PARAM_VALUE"), "true", QueryConstants.EQUAL));
			Iterator<Row> rowIterator = DBUtil.getRows(ADS_PRODUCT_DASHBOARD_PARAMS, sourceCriteria);

			if (rowIterator != null)
			{
				while (rowIterator.hasNext())
				{
					Row row = rowIterator.next();
					workGroupAllowedProducts.add(( (Long) row.get( "PRODUCT_ID" )));
				}
			}

		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception while populating source cache", e);
		}
	}

}
