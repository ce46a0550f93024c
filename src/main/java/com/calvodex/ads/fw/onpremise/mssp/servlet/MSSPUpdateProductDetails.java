/*
 * Servlet handling MSSP integration updates on a server that is not itself an MSSP server. A POST
 * first runs the inherited product update, then, unless the update type is a removal and as long
 * as the parent product is integrated, applies each feature listed in the ADDITIONAL_PARAMS JSON.
 * Removing an integration resets the product's DB sync subscription and distribution, disables
 * MSSP support, resets product features, deletes its ADSProductDetails row and drops the parent
 * from the startup configuration. The host lookup returns the first candidate host whose
 * constructed URL answers a connection test, otherwise it throws.
 */
package com.calvodex.ads.fw.onpremise.mssp.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.servlet.UpdateProductDetails;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * Extends UpdateProductDetails API and used for managing MSSP Integrations (i.e) integration and removal of integration
 */

public class MSSPUpdateProductDetails extends UpdateProductDetails
{
	/**
	 * Rejects the request on an MSSP server; otherwise performs the product update and applies the feature details sent in ADDITIONAL_PARAMS
	 * @param request - Http servlet Request
	 * @param response - Http servlet Response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// An MSSP server answers "Failed" and never reaches the inherited update or the feature
		// handling.
		if (CommonUtil.isMSSP())
		{
			CommonUtil.setResponseText(response, "Failed");
			return;
		}
		// The inherited update runs before the integration check below, so feature settings are
		// only applied once it returns without throwing.
		super.doPost(request, response);
		String parentProductName = request.getParameter("INTEGRATED_PRODUCT_NAME");
		Long parentProductId = CommonUtil.getProductId(parentProductName);
		String updateType = request.getParameter("UPDATE_TYPE");
		// The comparison ignores case, and a missing UPDATE_TYPE counts as "not remove".
		if (!"remove".equalsIgnoreCase(updateType) && CommonUtil.isProductIntegrated(parentProductId))
		{
			String additionalParams = request.getParameter("ADDITIONAL_PARAMS");
			// A missing or malformed ADDITIONAL_PARAMS is ignored without error, leaving only the
			// inherited update done.
			if (additionalParams != null && JSONUtil.isJSONValid(additionalParams))
			{
				JSONObject additionParamsJSON = new JSONObject(additionalParams);
				JSONArray features = additionParamsJSON.optJSONArray("FEATURES");
				// The null check in the loop condition makes a payload without a FEATURES array a
				// no-op.
				for (int i = 0; features != null && i < features.length(); i++)
				{
					JSONObject feature = (JSONObject) features.get(i);
					// FEATURE_NAME, IS_ENABLED and IS_DB_SYNC_ENABLED are required: getString and
					// getBoolean throw JSONException if a feature lacks them, ending the loop.
					// DB_SYNC_MODULE_NAME is optional and falls back to optString's default.
					FeatureUtil.setFeatureDetails(parentProductId, feature.getString("FEATURE_NAME"), feature.getBoolean("IS_ENABLED"), feature.optString("DB_SYNC_MODULE_NAME"), feature.getBoolean("IS_DB_SYNC_ENABLED"), new boolean[] { false });
				}
			}
		}
	}

	/**
	 * Method to unsubscribe and undistribute modules to parent
	 * Disable the MSSP support feature and reset the product features
	 * Delete the integation details from ADSProductDetails
	 * Remove the parent product from the startup configuration
	 */

	public void removeProductIntegration(String productName) throws DataAccessException
	{
		Long productId = CommonUtil.getProductId(productName);
		// The DB sync reset calls take a list, so the single product id is wrapped in one.
		ArrayList<Long> productIds = new ArrayList<Long>();
		productIds.add(productId);
		DBSyncModulesContainer.resetSubscription(productIds);
		DBSyncModulesContainer.resetDistribution(productIds);
		Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		try
		{
			FeatureUtil.setProductFeatureStatus("MSSP_SUPPORT", false);
			FeatureUtil.resetProductFeatures();
			DBUtil.deleteRow("ADSProductDetails", cri);
		}
		catch (BaseStatusCode bs)
		{
			out.log(Level.SEVERE, "MSSPUpdateProductDetails.removeParent() - failed", bs);
		}
		StartupUtil.removeParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
	}

	public String getReachableHostName(HttpServletRequest request) throws Exception
	{
		String protocol = request.getParameter("PROTOCOL");
		// PORT is parsed outside the try blocks, so a missing or non-numeric PORT throws
		// NumberFormatException straight to the caller.
		int parentPort = Integer.parseInt(request.getParameter("PORT"));
		int serverPort = Integer.parseInt(CommonUtil.getServerDetails().getString("PORT"));
		final String context = request.getParameter("CONTEXT");
		// Try every host in HOST_NAMES, then the remote host and HOST
		try
		{
			// A missing HOST_NAMES becomes an empty array, so only the remote host and HOST are
			// tried.
			String hostNames = request.getParameter("HOST_NAMES") != null ? request.getParameter("HOST_NAMES") : "[]";
			if (hostNames != null)
			{
				JSONArray hostList = new JSONArray(hostNames);
				// The remote host and the HOST parameter are appended after the listed names, so
				// they are tried last, in that order.
				hostList.put(request.getRemoteHost());
				hostList.put(request.getParameter("HOST"));
				for (int i = 0; i < hostList.length(); i++)
				{
					try
					{
						// A candidate is skipped only when it is this machine and the ports match,
						// meaning the URL would point back at this server. For example, with both
						// ports at 8443 the local host is skipped; with a parent port of 9443 it
						// is still tested.
						if (!CommonUtil.isSameHost(hostList.optString(i, null)) || (parentPort != serverPort))
						{
							if (JumpToHandler.testConnection(CommonUtil.constructURL(protocol, hostList.optString(i, null), parentPort, context).toString()))
							{
								return hostList.optString(i, null);
							}
						}
					}
					catch (Exception e)
					{
						// A failure on one host is logged, and the loop moves on to the next
						// candidate.
						out.log(Level.INFO, "Unable to reach the host : " + hostList.optString(i, null));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Malformed HOST_NAMES JSON ends the search here without trying any host.
			out.log(Level.INFO, "Unable to get reachable host name from HOST_NAMES", e.getMessage());
		}
		// Reaching this point means no host answered, and the exception message is a JSON object
		// carrying the i18n key for the failure text.
		String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString();
		throw new Exception(failureMsg);
	}
}
