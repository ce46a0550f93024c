/*
 * Builds the JSON rows for the client-management table, showing only the clients delegated to the
 * current user. It queries products joined with their details and client rows, filters each row by
 * delegation, status type and URL text, and adds action flags, the access URL, the mapped user
 * names and a localized health status. The total count comes from a separate count of the user's
 * enabled technician-component rows, not from the rows returned. addSearchCriteria must run before
 * the row loop because it can write CLIENT_SEARCH_URL into the request, and the loop reads that
 * value.
 */
package com.calvodex.ads.fw.onpremise.mssp.manageclients.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.mssp.constants.MSSPClientStatus;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.onpremise.mssp.reverseproxy.MSSPReverseProxyProvider;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableModel extends ClientTableModel {
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder)
			throws IOException, BaseStatusCode {

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(requestHandler.getLocale());
			
			// Paging applies only when both STARTFROM and LIMIT are given; if either is missing,
			// every matching row is fetched.
			Integer startIdx = requestJSON.has("STARTFROM") ? requestJSON.getInt("STARTFROM") : null;
			Integer limit = requestJSON.has("LIMIT") ? requestJSON.getInt("LIMIT") : null;
			
			Boolean isAdmin = requestHandler.getRequest().isUserInRole("Admin");
			Long userId = UserHandler.getUserId();
			// Delegation filtering happens in the loop after the Range is applied, so a page can
			// hold fewer rows than LIMIT.
			List<Long> allowedClients = OnPremMSSPTechnicianUtil.getDelegatedClientsIDList(userId);

			JSONObject retJson = new JSONObject();
			JSONArray objList = new JSONArray();

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
			selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "PRODUCT_ID", "ADSProducts_PRODUCT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("FwMSSPClients", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSProductDetails", "*"));

			// Both joins are inner joins, so a product missing either a details row or a client
			// row is left out.
			Join join1 = new Join("ADSProducts", "ADSProductDetails", new String[] { "PRODUCT_ID" },
					new String[] { "PRODUCT_ID" }, Join.INNER_JOIN);
			Join join2 = new Join("ADSProducts", "FwMSSPClients", new String[] { "PRODUCT_ID" },
					new String[] { "CLIENT_ID" }, Join.INNER_JOIN);

			selectQuery.addJoin(join1);
			selectQuery.addJoin(join2);
			selectQuery.addSortColumn(new SortColumn("FwMSSPClients", "NAME", true));
			this.addSearchCriteria(selectQuery, requestJSON);
			if(startIdx!=null && limit!=null)
			{
				selectQuery.setRange(new Range(startIdx, limit));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			Iterator<Row> iterator = dataObject.getRows("ADSProducts");

			while (iterator.hasNext()) {
				JSONObject userObject = new JSONObject();
				Row row = iterator.next();
				Long productId = (Long) row.get("PRODUCT_ID");
				
				if (!allowedClients.contains(productId)) {
					continue;
				}
				
				// The client and details rows are looked up in the fetched DataObject by product
				// id, which join2 maps to FwMSSPClients.CLIENT_ID.
				Criteria clientCriteria = new Criteria(Column.getColumn("FwMSSPClients", "CLIENT_ID"), productId,
						QueryConstants.EQUAL);
				Row clientRow = dataObject.getRow("FwMSSPClients", clientCriteria);

				Criteria productDetailsCriteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"),
						productId, QueryConstants.EQUAL);
				Row productDetailsRow = dataObject.getRow("ADSProductDetails", productDetailsCriteria);
				
				// CLIENT_STATUS_TYPE excludes the clients whose stored STATUS equals it, ignoring
				// case; it does not select them.
				if (requestJSON.has("CLIENT_STATUS_TYPE") && requestJSON.getString("CLIENT_STATUS_TYPE").equalsIgnoreCase((String) clientRow.get("STATUS"))) {
					continue;
				}
			
				userObject.put("FwMSSPClients_PRODUCT_ID", productId.toString());
				userObject.put("FwMSSPClients_NAME", clientRow.get("NAME"));
				userObject.put("FwMSSPClients_MAIL", clientRow.get("EMAIL"));
				userObject.put("FwMSSPClients_ACTIONS", this.getActionDetails(isAdmin,
						OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled(userId, productId)));
				JSONObject urlObject = getProductURL(productId, requestHandler.getRequest());
				// The URL is not a query column, so the URL search is applied here on the displayed URL text.
				if(requestJSON.has("CLIENT_SEARCH_URL") && !(requestJSON.getString("CLIENT_SEARCH_URL").equalsIgnoreCase("")) && !(urlObject.optString("TEXT").contains(requestJSON.getString("CLIENT_SEARCH_URL")))) {
					continue;
				}
				userObject.put("FwMSSPClients_URL",  urlObject);
				userObject.put("FwMSSPClients_Users", getUsersData(productId));
				userObject.put("FwMSSPClients_STATUS", getFormattedStatus(productId, 
						OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled(userId, productId), rb));
				
      			userObject.put("FwMSSPClients_SERVER_NAME", productDetailsRow.get("HOST"));
				userObject.put("FwMSSPClients_PORT", productDetailsRow.get("PORT"));
				userObject.put("FwMSSPClients_PROTOCOL", productDetailsRow.get("PROTOCOL"));

				objList.put(userObject);
			}

			retJson.put("POLICY_LIST", objList);

			responseBuilder.setResponse(retJson.getJSONArray("POLICY_LIST"));
			// The total count is the number of enabled, non-failed delegations for the current
			// user across this product's client components, so it can differ from the number of
			// rows in the response.
			responseBuilder.setTotalCount(getUserDelegatedClientsCount());
		}
		catch (Exception e) {
			// Any failure is only logged, so the response may be left without rows or a count.
			LOGGER.log(Level.INFO, "Exception occurred in TableModel.execute().", e);
		}

	}
	
	/**
	 * Counts the current user's technician-component rows that belong to this product's client
	 * components, whose STATUS is not a failed technician status, and that are enabled.
	 */
	public static long getUserDelegatedClientsCount() {
		Criteria criteria = new Criteria(
				Column.getColumn("FwMSSPClientComponentTechnicianDetails", "USER_ID"),
				UserHandler.getUserId(), QueryConstants.EQUAL);
		criteria = criteria.and(
				new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "COMPONENT_ID"),
						getClientComponentIds().toArray(), QueryConstants.IN));
		long[] nonDelegatedStatus = OnPremMSSPTechnicianUtil.getFailedTechnicianStatusCodes();
		criteria = criteria.and(
				new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "STATUS"),
						nonDelegatedStatus, QueryConstants.NOT_IN));
		criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "IS_ENABLED"), true, QueryConstants.EQUAL));
		return DBUtil.getCount("FwMSSPClientComponentTechnicianDetails", criteria);
	}
	
	/**
	 * Collects the COMPONENT_ID values of the component rows for CommonUtil.getProductId(); a null
	 * iterator gives an empty list.
	 */
	private static List<Long> getClientComponentIds() {
		List<Long> componentIds = new ArrayList<>();
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"),
				CommonUtil.getProductId(), QueryConstants.EQUAL);
		Iterator<?> iterator = DBUtil.getRows("FwMSSPCLIENTCOMPONENTDETAILS", criteria);
		while (iterator != null && iterator.hasNext()) {
			Row componentRow = (Row) iterator.next();
			componentIds.add(((Long) componentRow.get("COMPONENT_ID")));
		}
		return componentIds;
	}

	
	/**
	 * Runs only when IS_SEARCH_REQUEST is true. Each SEARCH_DATA entry is matched by ID, the
	 * resulting criteria are ANDed, and unknown IDs are ignored. For example, a name entry "acme"
	 * and a mail entry "corp" become PRODUCT_NAME contains "acme" AND EMAIL contains "corp".
	 */
	private void addSearchCriteria(SelectQuery selectQuery, JSONObject requestJSON) {
		
		Criteria criteria = null;

		if (requestJSON.has ("IS_SEARCH_REQUEST")&& requestJSON.getBoolean("IS_SEARCH_REQUEST")) {
			
			JSONArray searchArray = requestJSON.getJSONObject("SEARCH").getJSONArray("SEARCH_DATA");
			
			for(Object o : searchArray) {
				
				JSONObject searchData = (JSONObject) o;
				String searchValue = searchData.getString("VALUE");
				Criteria searchCriteria = null;
				
				switch(searchData.getString("ID")) {
					// A name search matches ADSProducts.PRODUCT_NAME, not the FwMSSPClients NAME
					// that is shown and sorted on.
					case "FwMSSPClients_NAME":
						searchCriteria = new Criteria(new Column("ADSProducts", "PRODUCT_NAME"), (Object)
								searchValue, QueryConstants.CONTAINS); 
						break;
					case "FwMSSPClients_MAIL":
						searchCriteria = new Criteria(new Column("FwMSSPClients", "EMAIL"), (Object)
								searchValue, QueryConstants.CONTAINS); 
						break;
					case "FwMSSPClients_STATUS": 
						searchCriteria = getStatusFilterCriteria(searchValue);
						break; 
					// The URL is not a query column, so its value is stored in the request for
					// execute's loop and adds no criterion.
					case "FwMSSPClients_URL":
						requestJSON.put("CLIENT_SEARCH_URL", searchValue);
						break;
				}
	
				if(searchCriteria != null) {
					if (criteria == null) {
						criteria = searchCriteria;
					}
					else criteria = criteria.and(searchCriteria);
					
				}
			}
		}
	
		// With no usable search entries, no criteria are set and the query keeps all joined rows.
		if(criteria != null)selectQuery.setCriteria(criteria);

	}
	
	/**
	 * Parses the value as an integer status code and matches every STATUS_ID mapped to it. A
	 * non-numeric value is logged and returns null, so that filter is dropped instead of failing
	 * the search.
	 */
	private Criteria getStatusFilterCriteria(String searchValue) {
		try {
			return new Criteria(new Column("FwMSSPClients", "STATUS_ID"), 
						MSSPClientStatus.getStatusIdsByStatusCode(Integer.parseInt(searchValue)).toArray(), QueryConstants.IN);
		} 
		catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occured at TableModel.getStatusFilterCriteria():");
		}
		return null;
	}
	
	
	/**
	 * Edit needs both an admin role and delegation, and delete is also open to the default admin.
	 * Monitoring needs only delegation, and the sheet also needs a purchased license. For example,
	 * a default admin who is not delegated gets only DELETE_ENABLED true.
	 */
	public JSONObject getActionDetails(boolean isAdmin, boolean isUserDelegated) throws Exception {
		return new JSONObject()
				.put("EDIT_ENABLED", isAdmin && isUserDelegated)
				.put("DELETE_ENABLED", UserHandler.isDefaultAdmin() || (isAdmin && isUserDelegated))
				.put("MONITOR_ENABLED", isUserDelegated)
				.put("SHEET_ENABLED",  LicenseHandler.isLicensePurchased() && isUserDelegated);
	}
	
	/**
	 * TEXT is always the plain product URL, while TEXT_LINK is the reverse-proxy URL. If the proxy
	 * lookup throws, the link falls back to the plain URL and the exception message becomes
	 * ON_HOVER; otherwise errorMsg stays null, and org.json's put drops the ON_HOVER key.
	 */
	public JSONObject getProductURL(Long productId, HttpServletRequest request) throws Exception{
		JSONObject urlObject = new JSONObject();
		String errorMsg = null;
		String displayUrl = CommonUtil.getProductURL(productId);
		String accessUrl;
		try {
			accessUrl = MSSPReverseProxyProvider.getClientUrl(productId, request);
		}
		catch(Exception exception) {
			accessUrl = displayUrl;
			errorMsg = exception.getMessage();
		}
		urlObject.put("TEXT", displayUrl);
		urlObject.put("ON_HOVER", errorMsg);
		urlObject.put("TEXT_LINK", accessUrl);
		return urlObject;
	}
	
	
	/**
	 * Takes login rows mapped to this client or mapped with a null CLIENT_ID, then keeps only the
	 * users delegated and enabled for this product. TEXT is the count of kept names, and the
	 * dropdown shows only when at least one name remains. On an error, the names gathered so far
	 * are still returned.
	 */
	public JSONObject getUsersData(Long productId) {
		JSONObject usersData = new JSONObject();
		JSONArray list = new JSONArray();
		try {			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sql.addSelectColumn(Column.getColumn("FwMSSPClientTechnicianMapping", "*"));
			Join join1 = new Join("AaaLogin","FwMSSPClientTechnicianMapping",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN);
			sql.addJoin(join1);
			Criteria c = new Criteria(Column.getColumn("FwMSSPClientTechnicianMapping","CLIENT_ID"),productId,QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("FwMSSPClientTechnicianMapping","CLIENT_ID"),null,QueryConstants.EQUAL);
			c = c.or(c2);
			sql.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sql);
			if(!dataObject.isEmpty()) {
				Iterator iter = dataObject.getRows("AaaLogin");
				while(iter.hasNext()) {
					Row userRow = (Row) iter.next();
					if (OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled((Long) userRow.get("USER_ID"), productId)) {
						String userName = (String) userRow.get("NAME");
						list.put(userName);
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred in TableModel.getUsersData()", e);
		}
		usersData.put("TEXT", list.length());
		usersData.put("DATA", list);
		usersData.put("showDropDown", !list.isEmpty());
		return usersData;
	}
		
	
	/**
	 * A non-delegated user gets only a not-synced message with STATUS_CODE 1, and no sync button
	 * or STATUS_TYPE.
	 */
	public static JSONObject getFormattedStatus(Long productId, boolean isUserDelegated, ADSResourceBundle rb) throws DataAccessException {
		JSONObject statusData = new JSONObject();

		if (!isUserDelegated) {
			statusData.put("STATUS_MSG", rb.getString("ads.mssp.integration.manageclients.status.technician_not_synced"));
			statusData.put("STATUS_CODE", 1);
			return statusData;
		}
		
		statusData.put("BUTTON_TEXT", rb.getString("ads.admin.integration_settings.button.sync_now"));
		statusData.put("BUTTON_ACTION", "syncNow");
		
		try {
			// Health data is read from the first element of the returned array and keyed by the
			// product id as a string; a missing key gives a null array to getClientStatus.
			JSONObject healthData = HealthDataStore.getInstance().getProductHealthData(productId).getJSONObject(0);
			JSONArray healthDataArray = healthData.optJSONArray(productId.toString());
			
			String clientStatus = OnPremMSSPClientUtil.getClientStatus(productId, healthDataArray);
	
			switch (clientStatus) {
				case "INCOMPATIBLE":
					statusData.put("STATUS_MSG", rb.handleGetObject("ads.mssp.integration.manageclients.status.incompatible", new String[] { CommonUtil.getProductTagName(productId) }));
					break;
				case "PARTIALLY_REACHABLE":
					// The second argument is the array length minus one. For example, a 5-element
					// health array with 2 unreachable components gives arguments "2" and "4".
					statusData.put("STATUS_MSG", rb.handleGetObject("ads.mssp.integration.manageclients.status.partial_down", 
							new String[] {String.valueOf(OnPremMSSPClientUtil.getUnreachableComponentsCount(healthDataArray)),String.valueOf(healthDataArray.length()-1)}));
					break;
				case "UNREACHABLE":
					statusData.put("STATUS_MSG", rb.getString("ads.mssp.integration.manageclients.status.unreachable"));
					break;
				// SUCCESS and any status not listed both show the success message.
				case "SUCCESS":	
				default:
					statusData.put("STATUS_MSG", rb.getString("ads.mssp.integration.manageclients.status.success"));
					break;
			}
	
			statusData.put("STATUS_TYPE", MSSPClientStatus.getStatusCode(clientStatus));
		} 
		catch (Exception exception) {
			statusData.put("STATUS_MSG", rb.getString("ads.mssp.integration.manageclients.status.unreachable"));
			LOGGER.log(Level.SEVERE, "Exception occured at TableModel.getFormattedStatus(). ", exception);
		}
		
		return statusData;
	}

}
