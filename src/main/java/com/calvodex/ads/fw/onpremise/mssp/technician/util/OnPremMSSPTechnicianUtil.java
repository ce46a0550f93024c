/*
 * Keeps the on-premise MSSP links between technicians, client organisations and each client's
 * product components in step with what the product and its components report. Client access is
 * stored in FwMSSPClientTechnicianMapping, where a row with a null CLIENT_ID grants every client.
 * Per-component sync state is stored in FwMSSPClientComponentTechnicianDetails as a STATUS code
 * plus an IS_ENABLED flag. updateClientTechnicianMappingDetails rewrites client access, while
 * updateClientTechnicianSyncStatus turns product responses into status codes through
 * getProcessedStatusCode and applies them row by row; getComponentStatusMessage turns a stored row
 * back into a UI message. Two static caches, the default-role map and a snapshot of the
 * component-technician table, are filled on first read.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.mssp.util.MSSPClientUtil;
import com.calvodex.ads.fw.common.mssp.util.MSSPTechnicianUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.license.MSSPLicenseUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the two caches below are shared by every caller in the JVM.
 */
public class OnPremMSSPTechnicianUtil {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Product id to default role name, filled by initDefaultRoleForComponentTechnician. The whole
     * map is built first and then assigned, so a reader sees either null or a complete map, never
     * a partly filled one.
     */
    private static volatile HashMap<Long, String> msspClientTechnicianDefaultRoleMap = null;
    /**
     * Snapshot of the whole FwMSSPClientComponentTechnicianDetails table. It is replaced only by
     * loadClientComponentTechnicianDetails, so readers of getClientComponentTechnicianDetailsDO
     * see the data as of the last load.
     */
    private static DataObject clientComponentTechnicianDetails = null;


    /**
     * Fetch Technician mapping details based on User Id from
     * <code>FwMSSPClientComponentTechnicianDetails</code> table.
     *
     * @param technicianId{@link Long}
     * @return Returns {@link DataObject}
     * @throws DataAccessException
     */
    public static DataObject getMSSPTechnicianAllocationDataObject(Long technicianId) throws DataAccessException {
        // Starts from AaaLogin and left-joins down through component-technician rows and component
        // details to the client, so one read returns the user with every client and component it
        // is tied to.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        selectQuery.addJoin(new Join("AaaLogin", "FwMSSPClientComponentTechnicianDetails", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwMSSPClientComponentTechnicianDetails", "FwMSSPCLIENTCOMPONENTDETAILS", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("FwMSSPCLIENTCOMPONENTDETAILS", "FwMSSPClients", new String[]{"CLIENT_ID"}, new String[]{"CLIENT_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianId, QueryConstants.EQUAL);
        // This condition is on a left-joined table, so SQL drops rows whose STATUS is null. A user
        // with no component row in status 0 or 9500 therefore comes back with no rows at all, not
        // even the AaaLogin row.
        criteria = criteria.and(new Criteria(new Column("FwMSSPClientComponentTechnicianDetails", "STATUS"), new Integer[]{0, 9500}, QueryConstants.IN));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Check whether the given technicianID has access to all clients or not.
     *
     * @param userId{@link Long}
     * @return Returns {@link Boolean}
     * @throws DataAccessException
     */
    public static boolean hasAllClientsAccess(Long userId) throws DataAccessException {
        // A mapping row with a null CLIENT_ID is the all-clients marker;
        // updateClientTechnicianMappingDetails writes it when every client is selected.
        Criteria criteria = new Criteria(new Column("FwMSSPClientTechnicianMapping", "USER_ID"), userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("FwMSSPClientTechnicianMapping", "CLIENT_ID"), null, QueryConstants.EQUAL));
        DataObject dataObject = CommonUtil.getPersistenceLite().get("FwMSSPClientTechnicianMapping", criteria);
        return !dataObject.isEmpty();
    }

    /**
     * Check whether the given technicianID has access to all clients or not.
     *
     * @param userId{@link Long}
     * @param dataObject
     * @return Returns {@link Boolean}
     * @throws DataAccessException
     */
    public static boolean hasAllClientsAccess(Long userId, DataObject dataObject) throws DataAccessException {
        // Same check as the one-argument form, but it reads the rows already in the given
        // DataObject and makes no database call. The caller must have loaded that user's mapping
        // rows into it, or the result is false.
        Criteria criteria = new Criteria(new Column("FwMSSPClientTechnicianMapping", "USER_ID"), userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("FwMSSPClientTechnicianMapping", "CLIENT_ID"), null, QueryConstants.EQUAL));
        Row row = dataObject.getRow("FwMSSPClientTechnicianMapping", criteria);
        return row != null;
    }

    /**
     * To get the List of Delegated Client ID for the given Technician ID.
     *
     * @param userId{@link Long}
     * @return Returns {@link List<Long> } Delegated Client's ID list
     * @throws Exception
     */
    public static List<Long> getDelegatedClientsIDList(Long userId) throws Exception {
        List<Long> allocatedClients = new ArrayList<>();
        // Reads every mapping row for the user; no rows gives an empty list.
        DataObject dataObject = CommonUtil.getPersistence().get("FwMSSPClientTechnicianMapping", new Criteria(new Column("FwMSSPClientTechnicianMapping", "USER_ID"), userId, QueryConstants.EQUAL));
        Iterator<Row> clientIterator = dataObject.getRows("FwMSSPClientTechnicianMapping");
        while (clientIterator.hasNext()) {
            Row clientRow = clientIterator.next();
            // The all-clients marker wins: the method returns the full client list at once and
            // discards any ids it has already collected. For example, rows {5, null} give every
            // client id, not [5].
            if (clientRow.get("CLIENT_ID") == null) {
                return MSSPClientUtil.getClientsIDList();
            }
            Long clientId = (Long) clientRow.get("CLIENT_ID");
            allocatedClients.add(clientId);
        }
        return allocatedClients;
    }

    /**
     * To get the List of Delegated Client ID for the given Technician ID.
     *
     * @param userId     {@link Long}
     * @param dataObject
     * @return Returns {@link List<Long> } Delegated Client's ID list
     * @throws Exception
     */
    public static List<Long> getDelegatedClientsIDList(Long userId, DataObject dataObject) throws Exception {
        List<Long> allocatedClients = new ArrayList<>();
        // Filters by USER_ID inside the given DataObject, so rows for other users loaded with it
        // are ignored. Otherwise it follows the same rules as the query form, including the early
        // return of all clients on a null CLIENT_ID.
        Iterator<Row> clientIterator = dataObject.getRows("FwMSSPClientTechnicianMapping", new Criteria(new Column("FwMSSPClientTechnicianMapping", "USER_ID"), userId, QueryConstants.EQUAL));
        while (clientIterator.hasNext()) {
            Row clientRow = clientIterator.next();
            if (clientRow.get("CLIENT_ID") == null) {
                return MSSPClientUtil.getClientsIDList();
            }
            Long clientId = (Long) clientRow.get("CLIENT_ID");
            allocatedClients.add(clientId);
        }
        return allocatedClients;
    }

    /**
     * To get the client's allocated Technician list
     *
     * @param clientId
     * @return list
     */
    public static List<String> getDelegatedTechniciansForClient(Long clientId) throws Exception {
        List<String> allocatedUsers = new ArrayList<>();
        Criteria criteria = new Criteria(new Column("FwMSSPClientTechnicianMapping", "CLIENT_ID"), clientId, QueryConstants.EQUAL);
        // The OR brings in technicians with all-clients access, so they are counted as delegated
        // to every client, including ones with no explicit mapping row.
        criteria = criteria.or(new Criteria(new Column("FwMSSPClientTechnicianMapping", "CLIENT_ID"), null, QueryConstants.EQUAL));
        DataObject dataObject = CommonUtil.getPersistence().get("FwMSSPClientTechnicianMapping", criteria);
        Iterator<Row> clientTechnicianMappingIterator = dataObject.getRows("FwMSSPClientTechnicianMapping");
        while (clientTechnicianMappingIterator.hasNext()) {
            Row clientTechnicianMappingRow = clientTechnicianMappingIterator.next();
            // USER_ID is returned as a String; the contains check drops duplicates, since a user
            // can match both the client row and the null row.
            String technicianId = clientTechnicianMappingRow.get("USER_ID").toString();
            if (!allocatedUsers.contains(technicianId)) {
                allocatedUsers.add(technicianId);
            }
        }
        return allocatedUsers;
    }

    /**
     * To update the Technician's Client Mapping Details in DB based on the client list selected at UI.
     *
     * @param userDetailsList
     * @param clientDelegationsList
     */
    public static void updateClientTechnicianMappingDetails(JSONArray userDetailsList, JSONArray clientDelegationsList, ArrayList<Long> failedClients, boolean isAllClientsSelected, String operation) {
        // Each element holds a domainName and a userList of user names. Each user is handled on
        // its own, so one failure is logged and the next user still runs.
        for (Object obj : userDetailsList) {
            JSONObject userdataJSON = (JSONObject) obj;
            JSONArray userList = userdataJSON.getJSONArray("userList");
			for (int k = 0; k < userList.length(); k++) {
				try {
					String userName = userList.getString(k);
					String domainName = userdataJSON.getString("domainName");
					// The product's built-in authentication is given under either label and stands
					// for the application's own domain when the user id is looked up.
					if (domainName.equalsIgnoreCase("Product Authentication") || domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION")) {
						domainName = CommonUtil.getApplicationDomainName();
					}
					Long userId = AuthUtil.getUserId(userName, domainName);
					Criteria userCriteria = new Criteria(new Column("FwMSSPClientTechnicianMapping", "USER_ID"), userId, QueryConstants.EQUAL);
					// The user's current mapping rows are loaded once and shared by the two
					// in-memory checks below, which avoids re-querying and keeps the checks
					// consistent with what is later updated.
					DataObject clientTechnicianMappingDataObject = CommonUtil.getPersistence().get("FwMSSPClientTechnicianMapping", userCriteria);
					boolean hasAllClientAccess = hasAllClientsAccess(userId, clientTechnicianMappingDataObject);
					List<Long> allocatedClients = getDelegatedClientsIDList(userId, clientTechnicianMappingDataObject);
					if(isAllClientsSelected){
						// Selecting all clients replaces every explicit row with the single
						// null-client marker in one update.
						clientTechnicianMappingDataObject.deleteRows("FwMSSPClientTechnicianMapping", userCriteria);
						Row row = new Row("FwMSSPClientTechnicianMapping");
						row.set("USER_ID", userId);
						row.set("CLIENT_ID", null);
						clientTechnicianMappingDataObject.addRow(row);
						CommonUtil.getPersistenceLite().update(clientTechnicianMappingDataObject);
					} else{
						/*
						 * Compute the clients allocated and clients removed instead of deleting and creating the entire row.
						 */
						HashSet<Long> deletedClientList = new HashSet<>();
						HashSet<Long> newClientList = new HashSet<>();
						// A whole-technician DELETE drops every currently allocated client.
						// Clients listed in failedClients keep their allocation, so a product
						// failure leaves the mapping as it was.
						if (operation.equalsIgnoreCase("DELETE")) {
							for (Long clientId : allocatedClients) {
								//If the client addition is failed we won't remove the allocation
								//We need to consider only success response cases only
								if (failedClients != null && failedClients.contains(clientId)) {
									continue;
								}
								deletedClientList.add(clientId);
							}
						} else {
							for (int j = 0; j < clientDelegationsList.length(); j++) {
								JSONObject clientDelegation = clientDelegationsList.getJSONObject(j);
								String clientOperation = clientDelegation.getString("OPERATION");
								long clientID = clientDelegation.getLong("CLIENT_ID");
								// Per-client entries: a DELETE is applied only when that client
								// did not fail, and an ADD is skipped for a client the user
								// already has, so only real changes reach modifyClientsMapping.
								if (clientOperation.equalsIgnoreCase("DELETE") && (failedClients == null || !failedClients.contains(clientID))) {
									deletedClientList.add(clientID);
								} else if (clientOperation.equalsIgnoreCase("ADD") && !allocatedClients.contains(clientID)) {
									newClientList.add(clientID);
								}
							}
						}
						// When the user had all-clients access, allocatedClients already holds
						// every client id. The marker row is removed and the access is rewritten
						// as an explicit list of every client minus the deleted ones. For example,
						// all clients {1,2,3} with client 2 deleted gives new {1,3} and deleted
						// {}. ADD entries collected above are replaced here, since every client is
						// already in the list.
						if (hasAllClientAccess) {
							//To remove all clients access we need to delete the null clientID row from DB. Since, we are going to allocate exact clients.
							Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientTechnicianMapping", "USER_ID"), userId, QueryConstants.EQUAL);
							criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientTechnicianMapping", "CLIENT_ID"), null, QueryConstants.EQUAL));
							clientTechnicianMappingDataObject.deleteRows("FwMSSPClientTechnicianMapping", criteria);
							CommonUtil.getPersistenceLite().update(clientTechnicianMappingDataObject);
							newClientList = new HashSet<>(allocatedClients);
							newClientList.removeAll(deletedClientList);
							deletedClientList = new HashSet<>();
						}
						// The id sets are passed as JSON arrays; either may be empty.
						MSSPTechnicianUtil.modifyClientsMapping(userId, new JSONArray(deletedClientList), new JSONArray(newClientList));
					}
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception occurred while saving technician mapping details", e.getMessage());
				}
			}
        }
    }

	/**
	 * Keeps the old signature and always allows component rows to be removed on a successful
	 * delete.
	 */
	public static void updateClientTechnicianSyncStatus(JSONArray userDetailsList, JSONObject productResponseArray) throws DataAccessException {
		OnPremMSSPTechnicianUtil.updateClientTechnicianSyncStatus(userDetailsList, productResponseArray, true);
	}

    /**
     * To update the status of user sync component for each technician in DB.
     *
     * @param userDetailsList
     * @param productResponseArray: [clientName,[sync->{}]]
     */
    public static void updateClientTechnicianSyncStatus(JSONArray userDetailsList, JSONObject productResponseArray, boolean canRemoveClientAllocation) throws DataAccessException {
        // For each user, every client in the response is applied to one DataObject, which is
        // written back once at the end of that user's loop.
        for (Object obj : userDetailsList) {
            JSONObject userDetails = (JSONObject) obj;
            for (Object name : userDetails.getJSONArray("userList")) {
            String userName = (String) name;
            String domainName = userDetails.getString("domainName");
            if (domainName.equalsIgnoreCase("Product Authentication") || domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION")) {
                domainName = CommonUtil.getApplicationDomainName();
            }
            Long technicianID = AuthUtil.getUserId(userName, domainName);
            JSONObject operationResponse;
            // The whole component-technician table, joined to component details, is loaded again
            // for each user. OnPremMSSPUtil.getComponentID can then resolve component ids from the
            // same DataObject that receives the changes.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwMSSPClientComponentTechnicianDetails"));
            selectQuery.addJoin(new Join("FwMSSPClientComponentTechnicianDetails", "FwMSSPCLIENTCOMPONENTDETAILS", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject clientComponentTechnicianDetailDO = CommonUtil.getPersistence().get(selectQuery);
            // Each key is a client name, and its value has an OPERATION and a RESPONSE. The
            // product id looked up by that name is then used as the client id in the component
            // criteria below.
            Iterator<String> iterator = productResponseArray.keys();
            while (iterator.hasNext()) {
                try {
                    String clientName = iterator.next();
                    Long clientProductID = CommonUtil.getProductId(clientName);
                    JSONObject clientResponseJSON = productResponseArray.getJSONObject(clientName);
                    // A SYNC response nests one response per operation under RESPONSE.RESPONSE.
                    // Any other operation is wrapped into the same map shape, so the loop below
                    // handles both alike.
                    if (clientResponseJSON.getString("OPERATION").equalsIgnoreCase("SYNC")) {
                        operationResponse = clientResponseJSON.getJSONObject("RESPONSE").getJSONObject("RESPONSE");
                    } else {
                        operationResponse = new JSONObject();
                        operationResponse.put(clientResponseJSON.getString("OPERATION"), clientResponseJSON.getJSONObject("RESPONSE"));
                    }
                    for (String operation : operationResponse.keySet()) {
                        JSONObject clientResponse = operationResponse.getJSONObject(operation);
                        JSONObject clientComponentResponse = clientResponse.has("COMPONENT_RESPONSE") ? clientResponse.getJSONObject("COMPONENT_RESPONSE") : new JSONObject();
                        // For the main product the operation name is passed as parentStatus, which
                        // lets a DELETE keep the raw status code instead of mapping it to success.
                        Long status = (long) getProcessedStatusCode(CommonUtil.getProductName(), operation, clientResponse);
                        boolean isEnabled = true;
                        // IS_ENABLED only changes on a successful enable or disable. Every other
                        // case passes true, which updateClientComponentTechnicianDetailsInDO
                        // ignores for non enable/disable operations.
                        if ((operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("disable")) && status == 0) {
                            isEnabled = operation.equalsIgnoreCase("enable");
                        }
                        updateClientComponentTechnicianDetailsInDO(clientComponentTechnicianDetailDO, technicianID, CommonUtil.getProductId(), clientProductID, status, null, isEnabled, operation, canRemoveClientAllocation);
                        // The client's other components are selected by excluding the main product
                        // and keeping only products that support product authentication. Each one
                        // gets its own status from its entry in COMPONENT_RESPONSE.
                        Criteria clientComponentsCriteria = new Criteria(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientProductID, QueryConstants.EQUAL);
                        clientComponentsCriteria = clientComponentsCriteria.and(new Criteria(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL));
                        clientComponentsCriteria = clientComponentsCriteria.and(new Criteria(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), TechnicianUtil.getProductAuthenticationAvailableProducts().toArray(), QueryConstants.IN));
                        Iterator<Row> clientComponentsIterator = CommonUtil.getPersistence().get("FwMSSPCLIENTCOMPONENTDETAILS", clientComponentsCriteria).getRows("FwMSSPCLIENTCOMPONENTDETAILS");
                        while (clientComponentsIterator.hasNext()) {
                            Row clientComponentRow = clientComponentsIterator.next();
                            Long childComponentId = (Long) clientComponentRow.get("PRODUCT_ID");
                            String childComponentName = CommonUtil.getProductName(childComponentId);
                            JSONObject componentResponse = clientComponentResponse.has(childComponentName) ? clientComponentResponse.getJSONObject(childComponentName) : new JSONObject();
                            // Child component names differ from the main product name, so
                            // getProcessedStatusCode takes its component branch, and the
                            // parentStatus string built from the number goes unused there. A
                            // component missing from COMPONENT_RESPONSE yields an empty object and
                            // so the status 7431.
                            long componentStatus = getProcessedStatusCode(childComponentName, String.valueOf(status), componentResponse.isEmpty() ? new JSONObject() : componentResponse.getJSONObject("RESPONSE"));
                            try {
                                isEnabled = true;
                                // A component's own OPERATION overrides the parent's operation
                                // when it has a response entry. A JSON error here skips only that
                                // component.
                                String componentOperation = componentResponse.isEmpty() ? operation : componentResponse.getString("OPERATION");
                                if ((componentOperation.equalsIgnoreCase("enable") || componentOperation.equalsIgnoreCase("disable")) && (componentStatus == 0)) {
                                    isEnabled = componentOperation.equalsIgnoreCase("enable");
                                }
                                // The parent's numeric status is passed so that a component delete
                                // can see whether the main product delete succeeded.
                                updateClientComponentTechnicianDetailsInDO(clientComponentTechnicianDetailDO, technicianID, childComponentId, clientProductID, componentStatus, status, isEnabled, componentOperation, canRemoveClientAllocation);
                            } catch (JSONException e) {
                                LOGGER.log(Level.INFO, "Error parsing client component response", e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Error parsing client response", e.getMessage());
                }
            }
            // Persists all inserts, updates and deletes gathered for this user across every client
            // in one call.
            DataAccess.update(clientComponentTechnicianDetailDO);
            }
        }
    }

    /**
     * Applies one status result to the in-memory row for (technician, component). Nothing is
     * written to the database here; the caller persists the DataObject.
     */
    private static void updateClientComponentTechnicianDetailsInDO(DataObject clientComponentTechnicianDetailDO, Long technicianID, Long productId, Long parentProductId, Long status, Long parentStatus, Boolean isEnabled, String operation, boolean canRemoveClientAllocation) throws DataAccessException {
        Long componentId = OnPremMSSPUtil.getComponentID(productId, parentProductId, clientComponentTechnicianDetailDO);
        Criteria criteria = new Criteria(new Column("FwMSSPClientComponentTechnicianDetails", "USER_ID"), technicianID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("FwMSSPClientComponentTechnicianDetails", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
        Row clientComponentTechnicianRow = clientComponentTechnicianDetailDO.getRow("FwMSSPClientComponentTechnicianDetails", criteria);
        // No existing row: every operation except DELETE inserts one with the new status and
        // IS_ENABLED true. A DELETE for an unknown row does nothing.
        if (clientComponentTechnicianRow == null) {
            if (!operation.equalsIgnoreCase("DELETE")) {
                clientComponentTechnicianRow = new Row("FwMSSPClientComponentTechnicianDetails");
                clientComponentTechnicianRow.set("USER_ID", technicianID);
                clientComponentTechnicianRow.set("COMPONENT_ID", componentId);
                clientComponentTechnicianRow.set("STATUS", status);
                clientComponentTechnicianRow.set("IS_ENABLED", true);
                clientComponentTechnicianDetailDO.addRow(clientComponentTechnicianRow);
            }
        } else {
            long previousStatus = (long) clientComponentTechnicianRow.get("STATUS");
            // ADD and UPDATE overwrite the status only when the stored status is not 0, so a row
            // already in status 0 is never downgraded by a later result.
            if (operation.equalsIgnoreCase("ADD") && previousStatus != 0) {
                clientComponentTechnicianRow.set("STATUS", status);
                clientComponentTechnicianDetailDO.updateRow(clientComponentTechnicianRow);
            } else if (operation.equalsIgnoreCase("UPDATE") && status != 7428 && status != 7431 && previousStatus != 0) {
                clientComponentTechnicianRow.set("STATUS", status);
                clientComponentTechnicianDetailDO.updateRow(clientComponentTechnicianRow);
            } else if ((operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("disable")) && status == 0) {
                clientComponentTechnicianRow.set("IS_ENABLED", isEnabled);
                clientComponentTechnicianDetailDO.updateRow(clientComponentTechnicianRow);
            } else if (operation.equalsIgnoreCase("DELETE") && (status == 0 || previousStatus == 7431L || previousStatus == 7428L)) {
                // The row is kept and marked 9501 when a child component's parent product delete
                // did not return 0, or when the caller forbids removal. Otherwise it is deleted.
                // For example, a child component delete whose parent status is 7428 leaves the row
                // in 9501.
                if ((!Objects.equals(productId, CommonUtil.getProductId()) && parentStatus != 0) || !canRemoveClientAllocation) {
                    clientComponentTechnicianRow.set("STATUS", 9501);
                    clientComponentTechnicianDetailDO.updateRow(clientComponentTechnicianRow);
                } else {
                    clientComponentTechnicianDetailDO.deleteRow(clientComponentTechnicianRow);
                }
            }
        }
    }

    /**
     * Turns one response into a stored status code; 9002 is the result whenever no rule below
     * matches or parsing throws.
     */
    private static int getProcessedStatusCode(String productName, String parentStatus, JSONObject productResponse) {
        int status = 9002;
        try {
            if (Objects.equals(productName, CommonUtil.getProductName())) {
                // Main-product branch: a STATUS_CODE is parsed as a hexadecimal string, so "10"
                // becomes 16. An empty response, or one with STATUS but no STATUS_CODE, becomes
                // 7428.
                if (!productResponse.isEmpty() && (!productResponse.has("STATUS") || productResponse.has("STATUS_CODE"))) {
                    int responseStatus = Integer.parseInt(productResponse.getString("STATUS_CODE"), 16);
                    // 7425 counts as success (0) except when the operation is DELETE, where it is
                    // kept as 7425.
                    if (responseStatus == 7425 && !parentStatus.equalsIgnoreCase("DELETE")) {
                        status = 0;
                    } else {
                        status = responseStatus;
                    }
                } else {
                    status = 7428;
                }
            } else {
                // Component branch: SUCCESS gives 0, a missing entry gives 7431, and FAILED
                // without ERROR_CODE gives 7428. An ERROR_CODE of HDT001 gives 2002; any other
                // code keeps 9002.
                if (productResponse.has("STATUS") && productResponse.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
                    status = 0;
                } else if (productResponse.isEmpty()) {
                    //operation is not added in response of respective component
                    status = 7431;
                } else if (productResponse.has("STATUS") && productResponse.getString("STATUS").equalsIgnoreCase("FAILED") && !productResponse.has("ERROR_CODE")) {
                    status = 7428; //update status code to Connection_Error
                } else {
                    // A response with no STATUS and no ERROR_CODE throws here and falls back to
                    // 9002 through the catch.
                    String componentErrorCode = productResponse.getString("ERROR_CODE");
                    if (componentErrorCode.equalsIgnoreCase("HDT001")) {
                        //ALREADY_EXIST
                        status = 2002;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while processing status code", e.getMessage());
        }
        return status;
    }

    /**
     * Reduces a component reply to the shape getProcessedStatusCode reads. Successes are returned
     * unchanged; a failure becomes STATUS FAILED, with an ERROR_CODE when one can be found.
     */
    public static JSONObject parseComponentResponse(JSONObject responseJSON) {
        JSONObject parsedResponse = new JSONObject();
        parsedResponse.put("STATUS", "FAILED");
        try {
            if (!responseJSON.isEmpty() && responseJSON.has("STATUS")) {
                if (responseJSON.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
                    return responseJSON;
                }
                // The error code is taken from the first entry of the first MESSAGE group. If that
                // path is missing, the catch returns the bare FAILED object with no ERROR_CODE.
                JSONArray messageJSON = responseJSON.getJSONArray("MESSAGE").getJSONObject(0).getJSONArray("MESSAGE");
                String errorCode = messageJSON.getJSONObject(0).getString("ERROR_CODE");
                parsedResponse.put("ERROR_CODE", errorCode);
            } else if (!responseJSON.isEmpty() && responseJSON.has("STATUS_CODE")) {
                // The STATUS_CODE form is compared as the string "0".
                if (responseJSON.getString("STATUS_CODE").equalsIgnoreCase("0")) {
                    return responseJSON;
                }
                // For a non-zero STATUS_CODE, STATUS is set on the input object itself, and that
                // same object is returned.
                parsedResponse = responseJSON.put("STATUS", "FAILED");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error parsing component response", e.getMessage());
        }
        return parsedResponse;
    }

    /**
     * On input, ROWS holds a map from user name to product name to a map with MESSAGE and STATUS.
     * It is replaced in place by a JSON array of table rows, one per product. TITLE is overwritten
     * for each user, so it ends up holding the last user name in the map's iteration order.
     */
    public static void formatUIErrorResponse(JSONObject response) throws JSONException {
        HashMap<String, HashMap<String, HashMap<String, String>>> errorStatusMap = (HashMap) response.get("ROWS");
        JSONArray rows = new JSONArray();
        response.put("ROWS", rows);
        for (String userName : errorStatusMap.keySet()) {
            response.put("TITLE", userName);
            JSONArray firstCell = new JSONArray();
            HashMap<String, HashMap<String, String>> productErrorMap = errorStatusMap.get(userName);
            for (String productName : productErrorMap.keySet()) {
                // Each product gets its own CELLS array: firstCell is used only while it is empty,
                // which is only for the first product.
                JSONArray cells = firstCell.length() == 0 ? firstCell : new JSONArray();
                rows.put(new JSONObject().put("CELLS", cells));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("NAME", productName);
                cells.put(jsonObject);
                jsonObject = new JSONObject();
                jsonObject.put("NAME", productErrorMap.get(productName).get("MESSAGE"));
                // The status chooses the icon class; a STATUS other than these three leaves the
                // message cell with no icon.
                switch (productErrorMap.get(productName).get("STATUS")) {
                    case "SUCCESS":
                        jsonObject.put("PREFIX_ICON", "fw-icn-tick-circle-sm");
                        break;
                    case "WARNING":
                        jsonObject.put("PREFIX_ICON", "fw-icn-warning-info-sm");
                        break;
                    case "FAILED":
                        jsonObject.put("PREFIX_ICON", "fw-icn-error-circle-sm");
                        break;
                }
                cells.put(jsonObject);
            }
        }
    }

    /**
     * Adds, but does not persist, component-technician rows for a newly created component. For
     * components that support product authentication, every technician delegated to the client
     * gets a row, including those with all-clients access. Any other component gets a row only for
     * the default admin.
     */
    public static void createComponentTechnicianAllocation(Long componentId, Long clientId, Long childComponentId, DataObject clientComponentDetailsDO) {
        try {
            if (TechnicianUtil.getProductAuthenticationAvailableProducts().contains(childComponentId)) {
                List<String> allocatedUsers = getDelegatedTechniciansForClient(clientId);
                for (String allocatedUser : allocatedUsers) {
                    // Non-admin technicians start in 9502, which getComponentStatusMessage shows
                    // as a new-component warning. The default admin starts at 0, matched by
                    // comparing its id as a string.
                    int status = 9502;
                    if (allocatedUser.equalsIgnoreCase(TechnicianUtil.getDefaultAdminuserId().toString())) {
                        status = 0;
                    }
                    clientComponentDetailsDO.addRow(getClientTechnicianComponentRow(Long.parseLong(allocatedUser), componentId, status));
                }
            } else {
                // component technician association
                clientComponentDetailsDO.addRow(getClientTechnicianComponentRow(TechnicianUtil.getDefaultAdminuserId(), componentId, 0));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while saving component technician allocation status", e.getMessage());
        }
    }

    /**
     * New rows always start enabled.
     */
    private static Row getClientTechnicianComponentRow(Long userId, Long componentId, int status) {
        Row clientTechnicianComponentRow = new Row("FwMSSPClientComponentTechnicianDetails");
        clientTechnicianComponentRow.set("USER_ID", userId);
        clientTechnicianComponentRow.set("COMPONENT_ID", componentId);
        clientTechnicianComponentRow.set("IS_ENABLED", true);
        clientTechnicianComponentRow.set("STATUS", status);
        return clientTechnicianComponentRow;
    }

    /**
     * Maps an operation to the resource key of its failure message. Matching is exact and
     * case-sensitive; any other value returns null, and a null operation throws from the String
     * switch.
     */
    public static String getCustomErrorMessage(String operation) {
        switch (operation) {
            case "ADD":
                return "ads.mssp.technician.status.failed_to_add";
            case "UPDATE":
                return "ads.mssp.technician.status.failed_to_update";
            case "DELETE":
                return "ads.mssp.technician.status.failed_to_delete";
            case "ACTIVE":
                return "ads.mssp.technician.status.failed_to_enable";
            case "DISABLED":
                return "ads.mssp.technician.status.failed_to_disable";
            case "SYNC_TECHNICIAN":
                return "ads.mssp.technician.status.failed_to_sync";
            default:
                return null;
        }
    }

    /**
     * Same operation keys as getCustomErrorMessage, each mapped to the key of its note text, with
     * null for unknown operations.
     */
    public static String getNoteMsg(String operation) {
        switch (operation) {
            case "ADD":
                return "ads.mssp.technician.status.failed_to_add.note";
            case "UPDATE":
                return "ads.mssp.technician.status.failed_to_update.note";
            case "DELETE":
                return "ads.mssp.technician.status.failed_to_delete.note";
            case "ACTIVE":
                return "ads.mssp.technician.status.failed_to_enable.note";
            case "DISABLED":
                return "ads.mssp.technician.status.failed_to_disable.note";
            case "SYNC_TECHNICIAN":
                return "ads.mssp.technician.status.failed_to_sync.note";
            default:
                return null;
        }
    }

    /**
     * Builds the UI status for one component-technician row: STATUS picks the message key and its
     * severity, and the key is then resolved through the resource bundle. Codes not listed fall to
     * the generic failure message.
     */
    public static JSONObject getComponentStatusMessage(Row componentTechnicianDetailRow, boolean isTechnicianEnabled, ADSResourceBundle resourceBundle) throws DataAccessException {
        JSONObject status = new JSONObject();
        int statusCode = Integer.parseInt(componentTechnicianDetailRow.get("STATUS").toString());
        boolean isEnabled = (boolean) componentTechnicianDetailRow.get("IS_ENABLED");
        String status_msg, statusType;
        switch (statusCode) {
            case 0:
                // Success case
                status_msg = "ads.statuscode.displaytext.success";
                statusType = "SUCCESS";
                break;
            case 9500:
                status_msg = "ads.mssp.technician.component.sync_status.modified_role";
                statusType = "WARNING";
                break;
            case 9501:
                status_msg = "ads.mssp.technician.component.sync_status.technician_not_found";
                statusType = "FAILED";
                break;
            case 9503:
                status_msg = "ads.mssp.technician.component.sync_status.new delegation";
                statusType = "WARNING";
                break;
            case 7428:
                status_msg = "ads.centralised_technician.connection_error";
                statusType = "FAILED";
                break;
            case 9002:
                status_msg = "ads.statuscode.displaytext.unknown_error";
                statusType = "FAILED";
                break;
            case 2000:
            case 2002:
                status_msg = "ads.mssp.technician.component.sync_status.technician_already_exists";
                statusType = "WARNING";
                break;
            case 9502:
                status_msg = "ads.mssp.technician.component.sync_status.new_component";
                statusType = "WARNING";
                break;
            default:
                // Failed case
                status_msg = "ads.statuscode.displaytext.failed";
                statusType = "FAILED";
                break;
        }
        // Only rows in status 0 or 9500 are checked for an enabled-state mismatch. For example,
        // status 0 with the technician enabled but IS_ENABLED false becomes the
        // disabled-technician warning, and the reverse case becomes the enabled-technician
        // warning.
        if (statusCode == 0 || statusCode == 9500) {
            if (isTechnicianEnabled && !isEnabled) {
                status_msg = "ads.mssp.technician.component.sync_status.disabled_technician";
                statusType = "WARNING";
            } else if (!isTechnicianEnabled && isEnabled) {
                status_msg = "ads.mssp.technician.component.sync_status.enabled_technician";
                statusType = "WARNING";
            }
        }
        status.put("STATUS_MSG", resourceBundle.getString(status_msg));
        status.put("STATUS", statusType);
        return status;
    }

    /**
     * Reads the whole default-role table into a new map keyed by PRODUCT_ID. A later row for the
     * same product replaces an earlier one.
     */
    private static void initDefaultRoleForComponentTechnician() throws DataAccessException {
        HashMap<Long, String> roleMap = new HashMap<>();
        DataObject dataObject = CommonUtil.getPersistence().get("FwMSSPClientTechnicianDefaultRole", (Criteria) null);
        for (Iterator iter = dataObject.getRows("FwMSSPClientTechnicianDefaultRole"); iter.hasNext(); ) {
            Row row = (Row) iter.next();
            Long productID = (Long) row.get("PRODUCT_ID");
            String msspDefaultRole = (String) row.get("MSSP_DEFAULT_ROLE");
            roleMap.put(productID, msspDefaultRole);
        }
        msspClientTechnicianDefaultRoleMap = roleMap;
    }

    public static String getDefaultRoleForComponentTechnician(long productId) throws DataAccessException {
        // An empty map is treated like an unloaded one, so an empty table is re-read on every
        // call. A product with no row returns null.
        if (msspClientTechnicianDefaultRoleMap == null || msspClientTechnicianDefaultRoleMap.size() == 0) {
            initDefaultRoleForComponentTechnician();
        }
        return msspClientTechnicianDefaultRoleMap.get(productId);
    }

    public static Long getUsedTechniciansCount() {
        // Counts every AaaUserStatus row with STATUS ACTIVE, across all users.
        Criteria criteria=new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        return DBUtil.getCount("AaaUserStatus",criteria);
    }

    public static boolean isPurchasedTechniciansExhausted() {
        Long purchasedTechniciansCount = MSSPLicenseUtil.getPurchasedTechniciansCount();
        Long usedTechniciansCount = getUsedTechniciansCount();
        // Reaching the purchased count counts as exhausted. For example, 5 purchased and 5 active
        // returns true.
        return usedTechniciansCount >= purchasedTechniciansCount;
    }

    public static void loadClientComponentTechnicianDetails() throws DataAccessException {
        // Loads the full table with no criteria and replaces the shared snapshot.
        clientComponentTechnicianDetails = CommonUtil.getPersistence().get("FwMSSPClientComponentTechnicianDetails", (Criteria) null);
    }

    public static DataObject getClientComponentTechnicianDetailsDO() throws DataAccessException {
        // Loads only on the first call; later changes to the table are seen only after
        // loadClientComponentTechnicianDetails is called again.
        if (clientComponentTechnicianDetails == null) {
            loadClientComponentTechnicianDetails();
        }
        return clientComponentTechnicianDetails;
    }

    public static long[] getFailedTechnicianStatusCodes() {
        // A new array is built on each call, so callers cannot change the shared set of codes.
        return new long[]{-1, 7428, 9501, 9502, 2000, 2002, 7431};
    }

    /**
     * True only when the user's row for the client's main-product component exists, is enabled,
     * and has a status outside the failed codes. It reads the cached snapshot rather than the
     * database, and any error yields false.
     */
    public static Boolean isUserDelegatedAndEnabled(long userId, long clientID) {
        boolean isDelegatedAndEnabled = false;
        try {
            long componentId = OnPremMSSPUtil.getComponentID(CommonUtil.getProductId(), clientID);
            Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "USER_ID"), userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
            //verify if status belongs to technician failed cases
            criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "STATUS"), getFailedTechnicianStatusCodes(), QueryConstants.NOT_IN));
            criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "IS_ENABLED"), true, QueryConstants.EQUAL));
            Row row = getClientComponentTechnicianDetailsDO().getRow("FwMSSPClientComponentTechnicianDetails", criteria);
            isDelegatedAndEnabled = row != null;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting componentId", e.getMessage());
        }
        return isDelegatedAndEnabled;
    }

    public static void disableAllTechnicians() throws DataAccessException {
        JSONArray technicianIds = new JSONArray();
        // Collects the USER_ID of each row that DBUtil.getDataObject returns for these arguments,
        // then sets all of them to DISABLED in one call.
        DataObject dataObject = DBUtil.getDataObject("AaaUserStatus", "USER_ID", TechnicianUtil.getDefaultAdminuserId(), 1);
        for (Iterator<?> iterator = dataObject.getRows("AaaUserStatus"); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            technicianIds.put(row.get("USER_ID"));
        }
        TechnicianHandler.updateTechnicianStatus("DISABLED", JSONUtil.toLongArray(technicianIds));
    }

    public static List<Long> getTechnicianDelegatedAndEnabledClientIdList(long userId) throws Exception {
        List<Long> clientIds = new ArrayList<>();
        // Starts from every delegated client, which is all clients for a user with the all-clients
        // marker, and keeps those where the main-product component is delegated and enabled.
        for (Long clientId : getDelegatedClientsIDList(userId)) {
            if (isUserDelegatedAndEnabled(userId, clientId)) {
                clientIds.add(clientId);
            }
        }
        return clientIds;
    }

    public static boolean isTechnicianPricingEnabled() {
        // Pricing by technician count is on when the license components exist and contain
        // NumberOfTechnicians.
        return (MSSPLicenseUtil.getMSSPLicenseComponents() != null && MSSPLicenseUtil.getMSSPLicenseComponents().has("NumberOfTechnicians"));
    }

}
