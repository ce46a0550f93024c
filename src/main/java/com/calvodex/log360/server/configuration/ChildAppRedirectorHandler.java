/*
 * Maps an incoming request URI to a child product and the request parameters that product should
 * receive, forwards them to that product, and checks whether a requested table may be redirected.
 * getRequestRedirectionDetails builds the Properties that getRequestRedirectionResponse then
 * consumes, and the "PRODUCTID" entry it sets is what selects the target product. Each method
 * catches its own exceptions, logs them, and falls back to an empty Properties, null or false.
 */
package com.calvodex.log360.server.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class ChildAppRedirectorHandler extends HttpServlet
{
	public static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Scans every configured path and treats a path as matching when it is a substring of the
	 * request URI. For each match it records the URI and product, and copies the first of that
	 * path's parameter names that the request actually carries. If several paths match, later
	 * matches overwrite "url" and "PRODUCTID" while the parameters add up. If nothing matches, the
	 * result is empty.
	 */
	public static Properties getRequestRedirectionDetails(HttpServletRequest request)
	{
		String url = request.getRequestURI();
		Properties params = new Properties();
		Long pathID = null;
		Long productID = null;
		try{

			List<String> tablesList = new ArrayList<String>();;
			tablesList.add("Log360ChildAppPathDetails");
			tablesList.add("Log360ChildAppPathParams");
			tablesList.add("ADSProducts");

			// A null criteria loads every row of all three tables, so the matching below runs in
			// memory.
			DataObject dO = CommonUtil.getPersistence().get(tablesList, (Criteria)null);

			if(!dO.isEmpty()){
				Iterator pathDetailsIterator = dO.getRows("Log360ChildAppPathDetails");
				while(pathDetailsIterator.hasNext())
				{
					Row pathDetailsRow = (Row)pathDetailsIterator.next();
					String path = pathDetailsRow.get("PATH").toString();
					// This is a substring test, so a PATH of "/reports" also matches
					// "/app/reports/view".
					if(url.contains(path))
					{
						String parameter = "";
						pathID = Long.parseLong(pathDetailsRow.get("PATH_ID").toString());
						productID = Long.parseLong(pathDetailsRow.get("PRODUCT_ID").toString());
						// Narrows the already loaded parameter rows to those of the matched path.
						Iterator pathParamsIterator = dO.getRows("Log360ChildAppPathParams", new Criteria(Column.getColumn("Log360ChildAppPathParams","PATH_ID"),pathID,QueryConstants.EQUAL));
						while(pathParamsIterator.hasNext())
						{
							Row pathParamsRow = (Row)pathParamsIterator.next();
							String referenceParam = pathParamsRow.get("PARAMETER").toString();
							if(request.getParameter(referenceParam)!=null)
							{
								parameter = referenceParam;
								break;
							}
						}
						params.put("url", url);
						if(request.getParameter(parameter)!=null)
						{
							// Turns the HTML entity "&quot;" back into a literal double quote
							// before the value is forwarded.
							params.put(parameter,request.getParameter(parameter).replaceAll("&quot;", "\""));
						}
						params.put("PRODUCTID",productID);
					}
				}

			}
		} catch (Exception e) {
			logger.info("The Exception is "+e.toString());
		}
		return params;	
	}

	public static String getRequestRedirectionResponse(Properties params){
		String result = null;
		try{
			// String.valueOf turns a missing PRODUCTID into "null". The resulting parse failure is
			// logged and null is returned.
			Long productId = Long.parseLong(String.valueOf(params.get("PRODUCTID")));
			RestAPI restAPI=new RestAPI();
			byte[] data = restAPI.getConnectionData(productId, "GET_URI_RESPONSE", params);
			// The bytes are decoded only when they look like Base64 and are used as-is otherwise.
			// An empty string is then mapped to null, so callers get a single "no response" value.
			result= new String(Base64.isBase64(data) ? Base64.decodeBase64(data) : data);
			if (result.isEmpty() == true){
				result = null;
			}
		}catch (Exception e) {
			logger.info("The Exception is "+e.toString());
		}

		return result;
	}

	/**
	 * Returns true only when the TABLE_NAME inside the JSON "request" parameter has a row in
	 * Log360RedirectableTableDetails. A missing parameter, bad JSON or a query failure all give
	 * false.
	 */
	public static boolean checkRedirectability(HttpServletRequest request){
		try{
			JSONObject jsonObject = new JSONObject(request.getParameter("request"));
			String tableName = jsonObject.get("TABLE_NAME").toString();
			Criteria c = new Criteria(Column.getColumn("Log360RedirectableTableDetails","TABLE_NAME"),tableName,QueryConstants.EQUAL);
	    	DataObject dataobject = CommonUtil.getPersistence().get("Log360RedirectableTableDetails", c);
			if(dataobject.isEmpty()){
		    	return false;
		    }
		}catch (Exception e) {
			logger.info("The Exception is "+e.toString());
			return false;
		}		
		return true;
	}
}
