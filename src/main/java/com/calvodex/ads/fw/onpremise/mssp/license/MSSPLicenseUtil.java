package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.MSSPProductDataProvider;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.startup.util.ServerHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Only static helpers. The logger is the sole field, and all other state lives in the database
 * tables, the token store and the cache.
 */
public class MSSPLicenseUtil {
    /**
     * Used for plain log lines. Failure paths that carry a client ID log through
     * OnPremMSSPUtil.log with a parameter array instead.
     */
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Posts this server's identity to the license server with request type 4: the license ID, the
     * customer ID as UniqueNumber, the local host name, the web port, the protocol (defaulting to
     * "HTTP" when product details lack PROTOCOL), the build number and the raw license XML. Host
     * lookup or posting failures propagate to the caller, and the reply is judged only by
     * processResponse.
     */
    static void registerWithLicenseServer(String licenseID, String customerID, String license) throws Exception {
        JSONObject requestParams = new JSONObject();
        requestParams.put("LicenseID",licenseID);
        requestParams.put("UniqueNumber",customerID);
        requestParams.put("HostName", InetAddress.getLocalHost().getHostName());
        requestParams.put("PortNumber",ServerHandler.getWebServerPort());
        requestParams.put("Protocol",CommonUtil.getADSProductDetails(CommonUtil.getProductName()).optString("PROTOCOL","HTTP"));
        requestParams.put("BuildNumber",CommonUtil.getBuildNumber());
        requestParams.put("xmlstring",license);

        JSONObject response=CommonLicenseUtils.postToLicenseServer(requestParams, 4);
        processResponse(response);
    }

    /**
     * Builds rows for a license usage table, one per property whose input type is neither SELECT
     * nor DATE, each with TEXT, INUSE and PURCHASED. allocatedDetails is keyed by PROPERTY_ID
     * string, as getInUseLicenseDetails returns it. purchasedComponentDetails is keyed by
     * COMPONENT_NAME, and each value is a JSON string of property counts.
     */
    static JSONArray formatComponentDetails(JSONObject allocatedDetails, JSONObject purchasedComponentDetails) {
        JSONArray licenseComponentAndPropertyDetails = CommonLicenseUtils.getLicenseComponentAndPropertyDetails();
        JSONArray componentsDetails = new JSONArray();
        for(Object properties : licenseComponentAndPropertyDetails){
            JSONObject licenseProperty = (JSONObject)properties;
            String inputType = CommonLicenseUtils.getPropertyInputType(licenseProperty.getInt("PROPERTY_ID"));
            if (!inputType.equalsIgnoreCase("SELECT") && !inputType.equalsIgnoreCase("DATE")) {
                JSONObject componentDetails = new JSONObject();
                componentDetails.put("TEXT", licenseProperty.getString("DISPLAY_NAME"));
                // The MSSP component's in-use figure is the used technician count, not a client
                // allocation sum, and only this row gets an INFO tooltip.
                if(licenseProperty.get("COMPONENT_NAME").equals("MSSP")){
                    componentDetails.put("INUSE", OnPremMSSPTechnicianUtil.getUsedTechniciansCount());
                    componentDetails.put("INFO",I18NUtil.getMessage("ads.mssp.manageclientlicense.property_tooltip_text.mssp_info"));
                }
                else{
                    componentDetails.put("INUSE",allocatedDetails.optInt(licenseProperty.get("PROPERTY_ID").toString(),0));
                }
                // A missing component defaults to "{}" and a missing property to 0, so absent data
                // shows PURCHASED 0 instead of throwing. Example: for component C holding
                // "{\"P\":50}" and property P, PURCHASED is 50; if C is absent it is 0.
                String purchasedComponent = purchasedComponentDetails.optString(licenseProperty.getString("COMPONENT_NAME"), "{}");
                int purchasedCount = new JSONObject(purchasedComponent).optInt(licenseProperty.getString("PROPERTY_NAME"), 0);
                componentDetails.put("PURCHASED", purchasedCount);

                componentsDetails.put(componentDetails);
            }
        }
        return componentsDetails;
    }

    /**
     * Reads the "Code" string case-insensitively. "3" logs an already-registered notice and throws
     * status 70017, any value other than "1" throws 70014, and only "1" goes on. On success the
     * returned UniqueKey is saved through LicenseCredentialHandler and wrapped in a new Token set
     * as the current token, which later requests read to fill UniqueKey and accessToken.
     */
    private static void processResponse(JSONObject response) throws BaseStatusCode {
        String statusCode = response.getString("Code");
        if (statusCode.equalsIgnoreCase("3")) {
            out.log(Level.INFO,"MSSPLicenseUtil.processResponse() - License already registered with license server, LICENSE_ID: {0}",response.optString("LicenseID", "0"));
            throw BaseStatusCode.getBaseStatusCode(70017);
        }
        else if(!statusCode.equalsIgnoreCase("1")){
            out.log(Level.SEVERE,"MSSPLicenseUtil.processResponse() - Invalid response from License server. Response : {0}", response.toString());
            throw BaseStatusCode.getBaseStatusCode(70014);
        }
        String uniqueKey = response.getString("UniqueKey");
        LicenseCredentialHandler.setUniqueKey(uniqueKey);
        CommonLicenseUtils.setToken(new Token(null, uniqueKey, 0L));
        out.log(Level.FINE,"License Registered successfully");
    }

    /**
     * Sums ALLOCATED per PROPERTY_ID string across summary rows. With a null clientID every row
     * counts. Example: rows (client 1, property 5, 10) and (client 2, property 5, 4) give
     * {"5":14}, and passing 2 gives {"5":10}.
     */
    public static JSONObject getInUseLicenseDetails(Integer clientID) {
        JSONObject allocatedComponentCount = new JSONObject();
        // With a client ID, only the allocations of all other clients are counted
        Criteria criteria = clientID == null ? null : new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "CLIENT_ID"), clientID, 1);
        Iterator clientLicenseDetailsRows = DBUtil.getRows("FwMSSPClientLicenseSummary", criteria,false);
        // The null check treats a missing iterator as no rows, so an empty object is returned.
        while (clientLicenseDetailsRows != null && clientLicenseDetailsRows.hasNext()) {
            Row clientLicenseDetails = (Row) clientLicenseDetailsRows.next();
            String component = clientLicenseDetails.get("PROPERTY_ID").toString();
            // ALLOCATED is unboxed through a Long cast, so a null value in that column throws
            // NullPointerException.
            long componentValue = (Long) clientLicenseDetails.get("ALLOCATED");
            long count = allocatedComponentCount.optInt(component, 0);
            allocatedComponentCount.put(component, count + componentValue);
        }
        return allocatedComponentCount;
    }

    /**
     * Builds the allocation request sent to the license server. It includes the expiry as
     * yyyy-MM-dd, the purchased license ID, the GroupDetails from getGroupDetail, and then any
     * fields the product data provider adds in place. componentRequirementDetails maps PROPERTY_ID
     * strings to requested values. actionType 2 also adds the client's existing SubLicenseID,
     * while 1 and every other value leave the request unchanged.
     */
    static JSONObject generateLicenseRequestParams(int clientID, JSONObject componentRequirementDetails, int actionType) throws Exception{
        JSONObject requestJSON = new JSONObject();
        String expiryDate = getExpiryDateFromRequest(componentRequirementDetails);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CommonLicenseUtils.getDefaultDateFormat());
        SimpleDateFormat simpleDateFormatToLicenseServer = new SimpleDateFormat("yyyy-MM-dd", I18NUtil.getProductLocale());
        // The expiry is parsed with the default license format and no explicit locale, then
        // re-emitted in the product locale. A string that doesn't match the default format throws
        // ParseException to the caller.
        requestJSON.put("ExpiryDate", simpleDateFormatToLicenseServer.format(simpleDateFormat.parse(expiryDate)));
        requestJSON.put("PurchasedLicenseID",CommonLicenseUtils.getLicenseID());
        requestJSON.put("GroupDetails",getGroupDetail(clientID, componentRequirementDetails));
        // The cast requires an MSSPProductDataProvider implementation; any other provider type
        // throws ClassCastException here.
        MSSPProductDataProvider impl = (MSSPProductDataProvider) ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        impl.generateNewLicenseRequestParams(requestJSON, clientID);
        switch (actionType) {
            case 1:
                break;
            case 2:
                requestJSON=generateUpdateLicenseRequestParams(clientID,requestJSON);
                break;
            default:
                break;
        }
        return requestJSON;
    }

    /**
     * Returns the requested value of the first property named ExpiryDate found in the product's
     * license groups. The request must contain that property ID, since get throws JSONException
     * otherwise. If no group defines ExpiryDate, the purchased license expiry is used instead.
     */
    private static String getExpiryDateFromRequest(JSONObject componentRequirementDetails) {
        JSONArray groupDetails = getGroupDetailsJSON(CommonUtil.getProductId().intValue());
        for (Object object : groupDetails) {
            JSONObject groupDetail = (JSONObject) object;
            JSONObject groupPropertyDetails = getGroupLicensePropertyDetails(groupDetail.getInt("GroupID"));


            // Group property details are keyed by PROPERTY_ID string, the same keys the request
            // JSON uses, so componentID indexes both.
            for (String componentID : groupPropertyDetails.keySet()) {
                if (groupPropertyDetails.getJSONObject(componentID).getString("PROPERTY_NAME").equals("ExpiryDate")) {
                    return String.valueOf(componentRequirementDetails.get(componentID));
                }

            }

        }
        // The purchased expiry may come back as a Date or already as text, and only a Date is
        // formatted with the default format and product locale.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat(CommonLicenseUtils.getDefaultDateFormat(), I18NUtil.getProductLocale());
        Object dateObject = CommonLicenseUtils.getExpiryDate();
        if(dateObject instanceof  Date)
            dateObject = simpleDateFormat.format(dateObject);
        return dateObject.toString();
    }


    /**
     * For each group row the query returns, lists the non-SELECT properties as name/value pairs,
     * and lets a SELECT property override LicenseCategory. A group is added only if some
     * non-SELECT property is requested with a positive value or already has a positive ALLOCATED
     * for this client. Groups the client neither requests nor holds are therefore left out of the
     * request.
     */
    private static JSONArray getGroupDetail(int clientID, JSONObject componentRequirementDetails) throws Exception {
        JSONArray groupDetailsArray = new JSONArray();

        // One query loads groups, their components and the joined summary rows. Later lookups
        // filter that in-memory DataObject instead of querying again.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwMSSPLicenseGroupDetails"));
        selectQuery.addJoin(new Join(Table.getTable("FwMSSPLicenseGroupDetails"),Table.getTable("FwMSSPLicenseComponents"),new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},2));
        selectQuery.addJoin(new Join(Table.getTable("FwMSSPLicenseComponents"),Table.getTable("FwMSSPClientLicenseSummary"),new String[]{"PROPERTY_ID"},new String[]{"PROPERTY_ID"},1));
        selectQuery.addSelectColumn(Column.getColumn("FwMSSPLicenseGroupDetails","*"));
        selectQuery.addSelectColumn(Column.getColumn("FwMSSPLicenseComponents","*"));
        selectQuery.addSelectColumn(Column.getColumn("FwMSSPClientLicenseSummary","*"));
        Criteria criteria=new Criteria(Column.getColumn("FwMSSPLicenseGroupDetails","PRODUCT_ID"),CommonUtil.getProductId(),1);
        selectQuery.setCriteria(criteria);
        DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);

        for(Iterator iterator=dataObject.getRows("FwMSSPLicenseGroupDetails"); iterator.hasNext(); ) {
            Row row=(Row)iterator.next();

            JSONObject groupDetail = new JSONObject();
            groupDetail.put("GroupID", row.get("GROUP_ID"));
            groupDetail.put("LicenseType", row.get("LICENSE_TYPE"));
            groupDetail.put("LicenseCategory", row.get("CATEGORY"));

            boolean includeProduct = false;

            JSONArray propertyRequirementDetails = new JSONArray();

            // GROUP_ID is cast to int and then used to pick this group's component rows from the
            // loaded result.
            int groupID = (int) row.get("GROUP_ID");

            criteria = new Criteria(Column.getColumn("FwMSSPLicenseComponents", "GROUP_ID"), groupID, 0);

            for (Iterator componentsIterator = dataObject.getRows("FwMSSPLicenseComponents", criteria); componentsIterator.hasNext(); ) {
                Row componentRow = (Row) componentsIterator.next();
                String inputType = (String) componentRow.get("INPUT_TYPE");
                int propertyID = (int) componentRow.get("PROPERTY_ID");
                // A property missing from the request counts as 0. That both keeps it from
                // including the group and sends "0", or "false" for BOOLEAN.
                int requirementCount = componentRequirementDetails.optInt(String.valueOf(propertyID), 0);
                criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "CLIENT_ID"), clientID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "PROPERTY_ID"), propertyID, 0));
                // Summary rows are narrowed in memory to this client and property. The result is
                // null when the client has none, and then only the requested count decides
                // inclusion.
                Row propertyRow = dataObject.getRow("FwMSSPClientLicenseSummary", criteria);
                if (!inputType.equalsIgnoreCase("SELECT")) {
                    // Only non-SELECT properties decide whether the group is sent. A SELECT value
                    // alone never includes a group.
                    if (requirementCount > 0 || (propertyRow != null && (long) propertyRow.get("ALLOCATED") > 0)) {
                        includeProduct = true;
                    }
                }
                if (inputType.equalsIgnoreCase("SELECT")) {
                    // The requested number is compared with each option's SERVER_VALUE, and a
                    // match replaces LicenseCategory with that option's CLIENT_VALUE, so the last
                    // match wins. With a null provider the category stays as read from the group
                    // row.
                    MSSPProductDataProvider productDataProvider = (MSSPProductDataProvider) ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                    if (productDataProvider != null) {
                        JSONArray licenseComponentAndPropertyDetails = productDataProvider.addAdditionalLicensePropertyOptions();
                        JSONArray options = licenseComponentAndPropertyDetails.optJSONObject(propertyID).optJSONArray("OPTIONS");
                        for (int i = 0; i < options.length(); i++) {
                            JSONObject option = options.getJSONObject(i);
                            if (option.getInt("SERVER_VALUE") == requirementCount) {
                                groupDetail.put("LicenseCategory", option.getString("CLIENT_VALUE"));
                            }
                        }
                    }
                } else {
                    JSONObject propertyRequirementDetail = new JSONObject();
                    // Names are sent as COMPONENT_NAME+PROPERTY_NAME, e.g. component C and
                    // property P give "C+P".
                    String propertyName = componentRow.get("COMPONENT_NAME").toString() + "+" + componentRow.get("PROPERTY_NAME").toString();
                    propertyRequirementDetail.put("PropertyName", propertyName);
                   // BOOLEAN properties send "true" only for a requested value of exactly 1, so 0
                   // or 2 both send "false". Other types send the number as text, e.g. 25 gives
                   // "25".
                   if(inputType.equalsIgnoreCase("BOOLEAN")) {
                       propertyRequirementDetail.put("PropertyValue", String.valueOf(requirementCount == 1));
                   }else {
                       propertyRequirementDetail.put("PropertyValue", String.valueOf(requirementCount));
                   }
                    propertyRequirementDetails.put(propertyRequirementDetail);
                }
            }

            // PropertyDetails is always set, but the whole group is dropped unless includeProduct
            // was set by some property.
            groupDetail.put("PropertyDetails", propertyRequirementDetails);
            if (includeProduct) {
                groupDetailsArray.put(groupDetail);
            }
        }

        return groupDetailsArray;
    }

    /**
     * Lists a product's license groups with GroupID as a string. getExpiryDateFromRequest reads it
     * back with getInt, which accepts a numeric string.
     */
    static JSONArray getGroupDetailsJSON(int productID){

        Criteria criteria=new Criteria(Column.getColumn("FwMSSPLicenseGroupDetails","PRODUCT_ID"), productID,0);

        JSONArray groupDetails=new JSONArray();
        for(Iterator iterator=DBUtil.getRows("FwMSSPLicenseGroupDetails",criteria,false); iterator.hasNext(); ){
            Row row=(Row)iterator.next();
            JSONObject groupDetail=new JSONObject();
            // A null row still appends an empty object, keeping one entry per iterated row.
            if(row!=null){
                groupDetail.put("GroupID",String.valueOf(row.get("GROUP_ID")));
                groupDetail.put("LicenseType",row.get("LICENSE_TYPE"));
                groupDetail.put("LicenseCategory",row.get("CATEGORY"));
            }
            groupDetails.put(groupDetail);
        }
        return groupDetails;
    }

    /**
     * Includes components hidden from the UI.
     */
    public static JSONObject getGroupLicensePropertyDetails(int groupID){
        return getGroupLicensePropertyDetails(groupID,false);
    }

    /**
     * Maps each component row of the group by its PROPERTY_ID string to COMPONENT_NAME,
     * PROPERTY_NAME and DISPLAY_NAME. With excludeUIDisabledComponents, rows must also have
     * SHOW_IN_UI true. No matching rows give an empty object.
     */
    public static JSONObject getGroupLicensePropertyDetails(int groupID,boolean excludeUIDisabledComponents){
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseComponents", "GROUP_ID"), groupID, 0);
        if(excludeUIDisabledComponents){
            criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPLicenseComponents", "SHOW_IN_UI"), true, 0));
        }
        Iterator componentsRows = DBUtil.getRows("FwMSSPLicenseComponents", criteria);
        JSONObject subComponentDetails = new JSONObject();
        while (componentsRows != null && componentsRows.hasNext()) {
            Row componentRow = (Row) componentsRows.next();
            JSONObject propertyDetails = new JSONObject();
            propertyDetails.put("COMPONENT_NAME", componentRow.get("COMPONENT_NAME"));
            propertyDetails.put("PROPERTY_NAME", componentRow.get("PROPERTY_NAME"));
            propertyDetails.put("DISPLAY_NAME", componentRow.get("DISPLAY_NAME"));
            subComponentDetails.put(String.valueOf(componentRow.get("PROPERTY_ID")), propertyDetails);
        }
        return subComponentDetails;
    }

    /**
     * Adds the client's existing sub-license ID for an update request. Lookup errors are logged
     * and swallowed, leaving licenseId null. Because org.json's put with a null value removes the
     * key, the request then goes out without SubLicenseID.
     */
    private static JSONObject generateUpdateLicenseRequestParams(int clientID, JSONObject requestJSON) {

        Long licenseId=null;
        try {
             licenseId = getClientLicenseID(clientID);
        }catch(Exception e){
            OnPremMSSPUtil.log(Level.SEVERE, "MSSPLicenseUtil.generateUpdateLicenseRequestParams() - Error in getting SUB_LICENSE_ID from DB, CLIENT_ID: {0}", new Object[]{clientID}, e);
        }
        requestJSON.put("SubLicenseID", licenseId);
        return requestJSON;
    }

    /**
     * LICENSE_ID is stored as text. Null, or the "-" placeholder that getLicenseDetailsFromClient
     * sets and updateClientLicenseStatus stores, yields null. Any other value must be a numeric
     * String, or parseLong or the cast throws.
     */
    private static Long getClientLicenseID(int clientID){

        Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseDetails", "CLIENT_ID"), clientID, 0);

        Object subLicenseId = DBUtil.getColumnValue("FwMSSPClientLicenseDetails", "LICENSE_ID", criteria, false);
        return subLicenseId != null && !String.valueOf(subLicenseId).equalsIgnoreCase("-") ? Long.parseLong((String) subLicenseId) : null;
    }

    /**
     * Downloads the sub-license text for a client. It posts the current token and purchased
     * license ID to endpoint 5 with SubLicenseID in the query string. No
     * FwMSSPClientLicenseDetails row means no request and a null return. Any failure, including a
     * non-numeric LICENSE_ID, sets every component of the client to status 2 and throws status
     * 70008.
     */
    static String downloadClientLicense(long clientID) throws BaseStatusCode, DataAccessException {

        String license=null;
        JSONObject requestJSON=new JSONObject();
                Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseDetails","CLIENT_ID"),clientID,0);
                Row row=DBUtil.getFirstRow("FwMSSPClientLicenseDetails",criteria,false);
                if(row != null) {
                    long licenseID =0L;
                    try {
                        licenseID =Long.parseLong((String)row.get("LICENSE_ID"));
                        out.log(Level.INFO, "Going to download generated sub-license, CLIENT_ID: {0}, SUB_LICENSE_ID : {1}", new Object[]{clientID, licenseID});
                        String requestURL = CommonLicenseUtils.getLicenseServerURL() + LicenseConstants.LicenseServerAPI.getLicenseAPIEndPoint(5) + "?" +
                                "SubLicenseID" + "=" + licenseID;
                        Token token = CommonLicenseUtils.getToken();
                        requestJSON.put("UniqueKey", token.getRefreshToken());
                        requestJSON.put("accessToken", token.getAccessToken());
                        requestJSON.put("PurchasedLicenseID", CommonLicenseUtils.getLicenseID());
                        JSONObject headers = new JSONObject();
                        headers.put("Content-Type", "application/json");
                        // 180000 ms is a three-minute timeout. The response body is returned as
                        // the license without checking the HTTP status here.
                        HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(requestURL, "POST", requestJSON.toString(), headers, null, 180000);
                        license = response.getContent();
                    } catch (Exception e) {
                        OnPremMSSPUtil.log(Level.SEVERE, "MSSPLicenseUtil.downloadClientLicense() - Failed to download sub-license, CLIENT_ID: {0}, SUB_LICENSE_ID: {1}",
                                new Object[]{clientID, licenseID}, e);
                        // Status 2 maps to the failed-to-allocate message key, so the client's
                        // components show as failed after a download error.
                        updateClientLicenseStatus(clientID, 2);
                        throw BaseStatusCode.getBaseStatusCode(70008);
                    }
                }
        return license;
    }

    /**
     * The license text is encrypted into the ENCRYPTED_LICENSE header and sent through the
     * client's APPLY_MSSP_CLIENT_LICENSE API. The reply and the component names read from the
     * license become PRODUCT_ID/LICENSE_STATUS entries in the shape
     * updateClientLicenseStatus(long, JSONArray) reads. Any exception, including an empty result
     * from handleApplyLicenseResponse, sets all components to status 2 and throws status 70009.
     */
    public static JSONArray applyClientLicense(long clientID, String license) throws Exception {
        try {
            out.log(Level.FINE,"Going to apply sub-license for client, CLIENT_ID: ",clientID);
            Properties headerParams = new Properties();
            headerParams.put("ENCRYPTED_LICENSE",CryptoUtil.encrypt(license,"FILE_ENCRYPT_DECRYPT"));
            // The free license is applied before the paid one. That method logs and swallows its
            // own errors, so it never stops this apply.
            applyFreeLicenseForClient(clientID);
            RestAPI restAPI = new RestAPI();
            restAPI.execute(clientID, "APPLY_MSSP_CLIENT_LICENSE", headerParams);
            JSONArray licensingComponents = getComponentsFromLicenseString(license);
            return handleApplyLicenseResponse(clientID,restAPI.getResponseJSON(), licensingComponents);
        } catch (Exception e) {
          OnPremMSSPUtil.log(Level.SEVERE, "MSSPLicenseUtil.applyClientLicense() - Error while applying sub-license, CLIENT_ID: {0}",
                  new Object[]{clientID}, e);
            updateClientLicenseStatus(clientID, 2);
            throw BaseStatusCode.getBaseStatusCode(70009);
        }
    }
   /**
    * Reads component names from license XML text. The text is written with the platform default
    * charset to TempLicense.xml in the bin directory, parsed from that path, and then deleted.
    * Errors are logged and give an empty array, so handleApplyLicenseResponse's sSTATUS branch
    * then matches nothing.
    */
   private static   JSONArray getComponentsFromLicenseString(String license){
        JSONArray licensingComponents = new JSONArray();
       try {
           // The license parser reads from a file, so the license is written to a temporary one
           File tempFile = new File(LicenseConstants.DirectoryNameConstants.BIN_DIRECTORY + "TempLicense.xml");
           Files.write(tempFile.toPath(), license.getBytes());
           LicenseXMLParser xmlParser = new LicenseXMLParser(tempFile.getAbsolutePath());
           licensingComponents = xmlParser.getAllComponentNames();
           if (Files.exists(tempFile.toPath())) {
               Files.delete(tempFile.toPath());
           }
       }catch(Exception e){
           out.log(Level.WARNING,"MSSPLicenseUtil.getComponentsFromLicenseString() - Exception Occurred while fetching Licensing Components",e);
       }
       return licensingComponents;

    }

    /**
     * Loads the client's component rows whose LICENSE_STATUS fits the criteria built from {3,2},
     * joined to ADSProducts. The two methods below read only the ADSProducts rows of this result.
     */
    private static  DataObject getNonAllocatedComponentsDO(long clientID) throws DataAccessException{
        SelectQuery nonAllocatedComponentsQuery = new SelectQueryImpl(Table.getTable("FwMSSPCLIENTCOMPONENTDETAILS"));
        nonAllocatedComponentsQuery.addJoin(new Join(Table.getTable("FwMSSPCLIENTCOMPONENTDETAILS"), Table.getTable("ADSProducts"), new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
        nonAllocatedComponentsQuery.addSelectColumn(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "COMPONENT_ID"));
        nonAllocatedComponentsQuery.addSelectColumn(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"));
        nonAllocatedComponentsQuery.addSelectColumn(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"));
        nonAllocatedComponentsQuery.addSelectColumn(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "LICENSE_STATUS"));
        nonAllocatedComponentsQuery.addSelectColumn(new Column("ADSProducts", "PRODUCT_ID"));
        nonAllocatedComponentsQuery.addSelectColumn(new Column("ADSProducts", "PRODUCT_NAME"));
        int[] appliedLicenseStatus={3,2};
        Criteria nonAllocatedComponentsCriteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientID, 0);
        nonAllocatedComponentsCriteria = nonAllocatedComponentsCriteria.and(new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "LICENSE_STATUS"), appliedLicenseStatus, 9));
        nonAllocatedComponentsQuery.setCriteria(nonAllocatedComponentsCriteria);
        return   CommonUtil.getPersistence().get(nonAllocatedComponentsQuery);
    }

    /**
     * Same query as getNonAllocatedComponentNames, returning PRODUCT_ID values.
     */
    private static JSONArray getNonAllocatedComponents(long clientID) throws DataAccessException {
        JSONArray nonAllocatedComponents = new JSONArray();
        Iterator<Row> nonAllocatedComponentsIterator = getNonAllocatedComponentsDO(clientID).getRows("ADSProducts");
        if (nonAllocatedComponentsIterator != null) {
            while (nonAllocatedComponentsIterator.hasNext()) {
                Row row = nonAllocatedComponentsIterator.next();
                nonAllocatedComponents.put(row.get("PRODUCT_ID"));
            }
        }
        return nonAllocatedComponents;
    }
    /**
     * Returns PRODUCT_NAME values. applyFreeLicenseForClient checks them for the current product
     * name and sends them to the client.
     */
    private static JSONArray getNonAllocatedComponentNames(long clientID) throws DataAccessException {
        JSONArray nonAllocatedComponents = new JSONArray();
        Iterator<Row> nonAllocatedComponentsIterator = getNonAllocatedComponentsDO(clientID).getRows("ADSProducts");
        if (nonAllocatedComponentsIterator != null) {
            while (nonAllocatedComponentsIterator.hasNext()) {
                Row row = nonAllocatedComponentsIterator.next();
                nonAllocatedComponents.put(row.get("PRODUCT_NAME"));
            }
        }
        return nonAllocatedComponents;
    }


    /**
     * Three independent branches add to one array. With sSTATUS, each stored component of the
     * client whose product name is among the license's components gets status 3. Each
     * SUCCESS_COMPONENTS name gets 3, and each LICENSE_NOT_APPLIED entry gets 2. Names resolve by
     * ADSProducts DISPLAY_NAME, else by the current product's tag name, and unresolved names are
     * dropped. An empty result throws.
     */
    private static JSONArray handleApplyLicenseResponse(Long clientID, JSONObject apiResponse,JSONArray licensingComponents) throws Exception {

        JSONArray clientLicenseDetails = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientID, 0);
        if(apiResponse.has("sSTATUS")){
            DataObject dataObject = DataAccess.get("FwMSSPCLIENTCOMPONENTDETAILS", criteria);
            for(Iterator it = dataObject.getRows("FwMSSPCLIENTCOMPONENTDETAILS"); it.hasNext();)
            {
                Row row = (Row)it.next();
                row.getValues();
                String productID=String.valueOf(row.get("PRODUCT_ID"));
                // licensingComponents holds names from the license XML, so product IDs are turned
                // into names before matching.
                if(licensingComponents.toList().contains(CommonUtil.getProductName(productID))){
                    JSONObject clientComponentLicenseDetails = new JSONObject();
                    clientComponentLicenseDetails.put("PRODUCT_ID", productID);
                    clientComponentLicenseDetails.put("LICENSE_STATUS", 3);
                    clientLicenseDetails.put(clientComponentLicenseDetails);
                }
            }
        }
        if (apiResponse.has("SUCCESS_COMPONENTS")) {
            JSONArray successComponents = apiResponse.getJSONArray("SUCCESS_COMPONENTS");
           for (int i = 0; i < successComponents.length(); i++) {
               JSONObject clientComponentLicenseDetails = new JSONObject();
               String successComponent = successComponents.getString(i);
               Criteria displayNameCriteria = new Criteria(Column.getColumn("ADSProducts", "DISPLAY_NAME"), successComponent, 0);
               Row adsProductRow = DBUtil.getFirstRow("ADSProducts", displayNameCriteria, false);
               if (adsProductRow != null) {
                   clientComponentLicenseDetails.put("PRODUCT_ID", adsProductRow.get("PRODUCT_ID"));
                   clientComponentLicenseDetails.put("LICENSE_STATUS", 3);
                   clientLicenseDetails.put(clientComponentLicenseDetails);
               } else if (successComponent.equalsIgnoreCase(CommonUtil.getProductTagName(CommonUtil.getProductId()))) {
                   clientComponentLicenseDetails.put("PRODUCT_ID", CommonUtil.getProductId());
                   clientComponentLicenseDetails.put("LICENSE_STATUS", 3);
                   clientLicenseDetails.put(clientComponentLicenseDetails);
               }

            }
        }
        if(apiResponse.has("LICENSE_NOT_APPLIED")){
            JSONArray failedComponents = apiResponse.getJSONArray("LICENSE_NOT_APPLIED");
            for (int i = 0; i < failedComponents.length(); i++) {
                JSONObject clientComponentLicenseDetails = new JSONObject();
                JSONObject failedComponentStatus = failedComponents.getJSONObject(i);
                // Each failed entry is an object whose first key is the component name, and its
                // value is not read. Example: {"X":"reason"} resolves X.
                String failedComponent = failedComponentStatus.keys().next();
                Criteria displayNameCriteria = new Criteria(Column.getColumn("ADSProducts", "DISPLAY_NAME"), failedComponent, 0);
                Row adsProductRow = DBUtil.getFirstRow("ADSProducts", displayNameCriteria, false);
                if(adsProductRow != null) {
                    clientComponentLicenseDetails.put("PRODUCT_ID", adsProductRow.get("PRODUCT_ID"));
                    clientComponentLicenseDetails.put("LICENSE_STATUS", 2);
                    clientLicenseDetails.put(clientComponentLicenseDetails);
                }else if (failedComponent.equalsIgnoreCase(CommonUtil.getProductTagName(CommonUtil.getProductId()))) {
                    clientComponentLicenseDetails.put("PRODUCT_ID", CommonUtil.getProductId());
                    clientComponentLicenseDetails.put("LICENSE_STATUS", 2);
                    clientLicenseDetails.put(clientComponentLicenseDetails);
                }
            }
        }
        if(clientLicenseDetails.isEmpty()){
            throw new Exception("Invalid response received from client, Response : "+apiResponse);
        }
        return clientLicenseDetails;
    }

    /**
     * Upserts one summary row per licenseDetails key (a numeric PROPERTY_ID string) for the
     * client, then saves all changes in one DataAccess.update. Keys that aren't numeric throw
     * NumberFormatException. DATE properties are converted to epoch millis first, replacing the
     * value inside licenseDetails itself. An unparseable date is logged and only that key is
     * skipped.
     */
    public static void updateClientLicenseSummary(int clientID,JSONObject licenseDetails) throws DataAccessException {
        DataObject clientLicenseSummaryDO = DBUtil.getDataObject("FwMSSPClientLicenseSummary", "CLIENT_ID",clientID, 0);
        // With no existing rows the fetched DataObject lacks the table, so a new writable one is
        // used and every row is added rather than updated.
        if (!clientLicenseSummaryDO.containsTable("FwMSSPClientLicenseSummary")) {
            clientLicenseSummaryDO = new WritableDataObject();
        }
        for (String key : licenseDetails.keySet()) {
            Row propertyRow = clientLicenseSummaryDO.containsTable("FwMSSPClientLicenseSummary") ? clientLicenseSummaryDO.getRow("FwMSSPClientLicenseSummary", new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "PROPERTY_ID"), key, 0)) : null;
            boolean isRowPresent = propertyRow != null;

            if (CommonLicenseUtils.getPropertyInputType(Integer.valueOf(key)).equalsIgnoreCase("DATE")) {
                try {
                    // Parsed with the default license format, so a DATE value must match it
                    // exactly. The millisecond result overwrites the string in licenseDetails
                    // before ALLOCATED is read below.
                    long longDate = new SimpleDateFormat(CommonLicenseUtils.getDefaultDateFormat()).parse(licenseDetails.optString(key, "0")).getTime();
                    licenseDetails.put(key, longDate);
                } catch (ParseException e) {
                 OnPremMSSPUtil.log(Level.WARNING, "MSSPLicenseUtil.updateClientLicenseSummary() - Failed to parse date, DATE: {0}, CLIENT_ID: {1}",
                         new Object[]{licenseDetails.optString(key, "0"), clientID}, e);
                    continue;
                }
            }

            Row clientLicensePropertyRow = isRowPresent ? propertyRow : new Row("FwMSSPClientLicenseSummary");
            clientLicensePropertyRow.set("CLIENT_ID", clientID);
            clientLicensePropertyRow.set("PROPERTY_ID", Integer.parseInt(key));
            // ALLOCATED is set from optString, so counts and converted dates are passed as text,
            // and a missing key gives "0".
            clientLicensePropertyRow.set("ALLOCATED", licenseDetails.optString(key, "0"));

            if (isRowPresent) {
                clientLicenseSummaryDO.updateRow(clientLicensePropertyRow);
            } else {
                clientLicenseSummaryDO.addRow(clientLicensePropertyRow);
            }

        }

        DataAccess.update(clientLicenseSummaryDO);
    }


    /**
     * Inserts one audit row with the client, the current user's ID, the action type, an empty
     * CHANGE and the current time. Insert errors are logged, not thrown. Getting the user
     * credential happens before the try, so an error there propagates.
     */
    public static void updateClientLicenseAudit(int clientID,int actionType){
        Row clientLicenseAuditRow=new Row("FwMSSPClientLicenseAudit");
        clientLicenseAuditRow.set("CLIENT_ID",clientID);
        clientLicenseAuditRow.set("USER_ID", AuthUtil.getUserCredential().getUserId());
        clientLicenseAuditRow.set("CHANGE","");
        clientLicenseAuditRow.set("UPDATED_DATE",System.currentTimeMillis());
        clientLicenseAuditRow.set("ACTION_TYPE",actionType);
        try {
            DataObject client = new WritableDataObject();
            client.addRow(clientLicenseAuditRow);
            DataAccess.add(client);
        }catch(DataAccessException e){
         OnPremMSSPUtil.log(Level.WARNING, "Error Occurred in MSSPLicenseUtil.updateClientLicenseAudit(), CLIENT_ID: {0}",
                 new Object[]{clientID}, e);
        }
    }

    /**
     * For each entry with a non-zero PRODUCT_ID: an existing component row only gets its
     * LICENSE_STATUS updated. Otherwise a new row is added with EXPIRY_DATE, a technician
     * allocation is created, and for the current product a FwMSSPClientLicenseDetails row holding
     * LicenseID. Entries with a missing or zero PRODUCT_ID are not stored but are still reported.
     * The return is a COMPONENT_STATUS array of name, message key and status per entry.
     */
    static JSONObject updateClientLicenseStatus(long clientID, JSONArray computedResponse) throws DataAccessException {
        DataObject clientComponentLicenseStatus = DBUtil.getDataObject("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID", clientID);
        DataObject clientComponentTechnicianStatus = new WritableDataObject();
        JSONArray updatedComponentsStatus= new JSONArray();
        for(int i=0;i<computedResponse.length();i++){
            JSONObject updatedComponents = new JSONObject();
            Row componentLicenseStatusRow = new Row("FwMSSPCLIENTCOMPONENTDETAILS");
            JSONObject componentLicenseStatus = computedResponse.getJSONObject(i);
            long productID = componentLicenseStatus.optLong("PRODUCT_ID", 0);
            if (productID != 0) {
                Criteria criteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), productID, 0);
                if (clientComponentLicenseStatus.containsTable("FwMSSPCLIENTCOMPONENTDETAILS") && clientComponentLicenseStatus.getRow("FwMSSPCLIENTCOMPONENTDETAILS", criteria) != null) {
                    componentLicenseStatusRow = clientComponentLicenseStatus.getRow("FwMSSPCLIENTCOMPONENTDETAILS", criteria);
                    componentLicenseStatusRow.set("LICENSE_STATUS", componentLicenseStatus.get("LICENSE_STATUS"));
                    clientComponentLicenseStatus.updateRow(componentLicenseStatusRow);
                } else {
                    // CommonUtil.getProductId() is compared with the boxed productID, so only the
                    // current product also gets a FwMSSPClientLicenseDetails row.
                    if (CommonUtil.getProductId().equals(productID)) {
                        Row clientLicenseDetailsRow = new Row("FwMSSPClientLicenseDetails");
                        // A non-empty EXPIRY_DATE requires a Locale object under LOCALE, as
                        // getLicenseDetailsFromClient supplies. Entries without it, such as those
                        // from handleApplyLicenseResponse, get the current time.
                        if (componentLicenseStatus.has("EXPIRY_DATE") && !componentLicenseStatus.getString("EXPIRY_DATE").equalsIgnoreCase("")) {
                            clientLicenseDetailsRow.set("EXPIRY_DATE", getExpiryDate(componentLicenseStatus, (Locale) componentLicenseStatus.get("LOCALE")));
                        } else {
                            clientLicenseDetailsRow.set("EXPIRY_DATE", new Date().getTime());
                        }
                        clientLicenseDetailsRow.set("CLIENT_ID", clientID);
                        clientLicenseDetailsRow.set("LICENSE_ID", String.valueOf(componentLicenseStatus.get("LicenseID")));
                        clientComponentLicenseStatus.addRow(clientLicenseDetailsRow);
                    }
                    componentLicenseStatusRow.set("CLIENT_ID", clientID);
                    componentLicenseStatusRow.set("PRODUCT_ID", productID);
                    if (componentLicenseStatus.has("EXPIRY_DATE") && !componentLicenseStatus.getString("EXPIRY_DATE").equalsIgnoreCase("")) {
                        componentLicenseStatusRow.set("EXPIRY_DATE", getExpiryDate(componentLicenseStatus, (Locale) componentLicenseStatus.get("LOCALE")));
                    } else {
                        componentLicenseStatusRow.set("EXPIRY_DATE", new Date().getTime());
                    }
                    componentLicenseStatusRow.set("LICENSE_STATUS", componentLicenseStatus.get("LICENSE_STATUS"));
                    // COMPONENT_ID is filled in before the row is saved, because the technician
                    // allocation below reads it right away.
                    DataAccess.generateValues(componentLicenseStatusRow);
                    clientComponentLicenseStatus.addRow(componentLicenseStatusRow);
                    OnPremMSSPTechnicianUtil.createComponentTechnicianAllocation((Long) componentLicenseStatusRow.get("COMPONENT_ID"), clientID, productID, clientComponentTechnicianStatus);
                }
            }
            // The current product is named by tag name and others by display name, matching how
            // handleApplyLicenseResponse resolves names.
            updatedComponents.put("COMPONENT_NAME", CommonUtil.getProductId().equals(Long.valueOf(productID)) ? CommonUtil.getProductTagName(Long.valueOf(productID)) : CommonUtil.getProductDisplayName(Long.valueOf(productID)));
            updatedComponents.put("STATUS_MSG", getLicenseStatusMessage(componentLicenseStatus.getInt("LICENSE_STATUS")));
            updatedComponents.put("STATUS", componentLicenseStatus.getInt("LICENSE_STATUS"));
            updatedComponentsStatus.put(updatedComponents);
        }
        // Component and license rows are saved in one update and technician allocations in a
        // second, so the first can succeed while the second fails.
        CommonUtil.getPersistence().update(clientComponentLicenseStatus);
        CommonUtil.getPersistence().update(clientComponentTechnicianStatus);
        JSONObject response = new JSONObject();
        response.put("COMPONENT_STATUS", updatedComponentsStatus);
        return response;
    }

    /**
     * Sets every component row of the client to one status, which the failure paths call with 2.
     * Returns PRODUCT_ID string to message key. A client with no rows returns an empty object.
     */
    static JSONObject updateClientLicenseStatus(long clientID, int status) throws DataAccessException {
        DataObject clientComponentDetails = DBUtil.getDataObject("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID", clientID);
        Iterator clientComponentDetailsRows = clientComponentDetails.getRows("FwMSSPCLIENTCOMPONENTDETAILS");
        JSONObject componentsLicenseStatus = new JSONObject();
        while(clientComponentDetailsRows.hasNext()){
            Row componentLicenseStatusRow=(Row)clientComponentDetailsRows.next();
            componentLicenseStatusRow.set("LICENSE_STATUS",status);
            clientComponentDetails.updateRow(componentLicenseStatusRow);
            componentsLicenseStatus.put(String.valueOf(componentLicenseStatusRow.get("PRODUCT_ID")),getLicenseStatusMessage(status));
        }
        DataAccess.update(clientComponentDetails);
        return componentsLicenseStatus;
    }

    /**
     * Maps status codes to i18n keys: 1 expired, 2 failed to allocate, 3 success, 4 registered, 5
     * component down. 0, which getLicenseStatus returns for trial code "T", and any other value
     * fall through to trial.
     */
    private static String getLicenseStatusMessage(int license_type){
        switch(license_type){

            case 1:
                return "ads.mssp.integration.manageclientlicense.status.expired";
            case 2:
                return "ads.mssp.integration.manageclientlicense.status.failed_to_allocate";
            case 3:
                return "ads.common.text.success";
            case 4:
                return "ads.mssp.integration.manageclientlicense.status.registered";
            case 5:
                return "ads.mssp.integration.manageclientlicense.status.component_down";
            default:
                return "ads.mssp.integration.manageclientlicense.status.trial";
        }
    }


    private static JSONObject generateComponentsStatusMessage(DataObject clientComponentLicenseStatus, JSONObject componentsStatusMessage) throws DataAccessException{

        Set<String> productIDs = new HashSet<>();
        componentsStatusMessage.keySet();
        Iterator clientComponents = clientComponentLicenseStatus.getRows("FwMSSPCLIENTCOMPONENTDETAILS",new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"),productIDs.toArray(), 9));

        JSONArray componentsStatus = new JSONArray();
        while(clientComponents.hasNext()){
            Row row=(Row)clientComponents.next();
            JSONObject componentStatusMessage = new JSONObject();
            componentStatusMessage.put("COMPONENT_NAME", CommonUtil.getProductTagName((Long) row.get("PRODUCT_ID")));
            componentStatusMessage.put("STATUS_MSG",getLicenseStatusMessage(0));
            componentStatusMessage.put("STATUS", 0);
            componentsStatus.put(componentStatusMessage);
        }
        componentsStatusMessage.put("COMPONENT_STATUS",componentsStatus);
        return componentsStatusMessage;
    }

    /**
     * Checks a requested allocation against the purchased license. For counted properties,
     * remaining = purchased − (requested + allocated to other clients); a negative result adds a
     * missingResourceDetails entry and sets isAvailable false. Example: purchased 10, others 6,
     * requested 5 gives −1, so missing 1 with status 1; requested 8 gives −4 with status 2. Each
     * PROPERTY_ID key holds the absolute result.
     */
    public static JSONObject getAvailableResourcesCount(Integer clientID, JSONObject requirement) {
        // Purchased counts come from the cached component details, refreshed at most daily unless
        // refreshLicenseDetailsCache runs.
        JSONObject licenseComponentDetails = licenseDetailsCache();
        JSONObject allocatedCount = getInUseLicenseDetails(clientID);
        JSONObject availabilityDetails = new JSONObject();
        availabilityDetails.put("isAvailable", true);
        JSONObject availableCount = new JSONObject();
        JSONArray missingResourceDetails = new JSONArray();
        JSONArray licenseComponentAndPropertyDetails = CommonLicenseUtils.getLicenseComponentAndPropertyDetails();
        for(Object property : licenseComponentAndPropertyDetails){
            JSONObject licenseProperty = (JSONObject)property;
            String propertyID = licenseProperty.get("PROPERTY_ID").toString();
            // The expiry check runs only when the license expiry is a Date. A requested date after
            // it is reported with status 2, an empty request uses now, and parse errors are logged
            // and treated as available.
            if (licenseProperty.get("INPUT_TYPE").equals("DATE")) {
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat(CommonLicenseUtils.getDefaultDateFormat(), I18NUtil.getProductLocale());
                Object dateObject = CommonLicenseUtils.getExpiryDate();
                if (dateObject instanceof Date) {
                    dateObject = simpleDateFormat.format(dateObject);
                    Date msspExpiryDate;
                    try {
                        msspExpiryDate = simpleDateFormat.parse(String.valueOf(dateObject));
                        String dateObj = requirement.optString(propertyID);
                        Date expiryDate = dateObj.isEmpty() ? new Date() : simpleDateFormat.parse(dateObj);
                        if (expiryDate.after(msspExpiryDate)) {
                            JSONObject missingResource = new JSONObject();
                            missingResource.put("DISPLAY_NAME", licenseProperty.optString("DISPLAY_NAME"));
                            missingResource.put("MISSING_COMPONENT", simpleDateFormat.format(expiryDate));
                            missingResource.put("status",2);
                            missingResourceDetails.put(missingResource);
                            availabilityDetails.put("isAvailable", false);
                        }
                    } catch (ParseException parseException) {
                        OnPremMSSPUtil.log(Level.WARNING,"MSSPLicenseUtil.getAvailableResourcesCount() - Exception occurred in parsing Date, DATE: {0}",new Object[] {String.valueOf(dateObject)},parseException);
                    }
                }
                // The stored value is the MSSP expiry, formatted when it was a Date, not the
                // requested date.
                availabilityDetails.put(propertyID, dateObject);
            } else {
                int requiredComponentCount = requirement.optInt(propertyID, 0);

                String rootComponent = licenseProperty.optString("COMPONENT_NAME");
                JSONObject componentDetails = new JSONObject();
                if (licenseComponentDetails.has(rootComponent))
                    componentDetails = new JSONObject(licenseComponentDetails.getString(rootComponent));

                // A property missing from the purchased component gives 0, so the whole
                // requirement plus existing allocations shows as missing.
                int purchasedComponentCount = componentDetails.optInt(licenseProperty.getString("PROPERTY_NAME"));
                int postAllocationCount = purchasedComponentCount - (requiredComponentCount + allocatedCount.optInt(propertyID, 0));
                availableCount.put(licenseProperty.getString("PROPERTY_NAME"), postAllocationCount);
                if (postAllocationCount < 0) {
                    JSONObject missingResource = new JSONObject();
                    missingResource.put("DISPLAY_NAME", licenseProperty.optString("DISPLAY_NAME"));
                    missingResource.put("MISSING_COMPONENT", Math.abs(postAllocationCount));

                    if (postAllocationCount == -1)
                        missingResource.put("status", 1);
                    else
                        missingResource.put("status", 2);
                    missingResourceDetails.put(missingResource);
                    availabilityDetails.put("isAvailable", false);
                }
                // Math.abs makes a surplus of 3 and a shortfall of 3 both store 3. Only
                // isAvailable and missingResourceDetails tell them apart.
                availabilityDetails.put(propertyID, Math.abs(postAllocationCount));
            }
        }
        availabilityDetails.put("missingResourceDetails", missingResourceDetails);
        return availabilityDetails;
    }

    /**
     * Asks the client for its license details through GET_COLLECTIVE_LICENSE_DETAILS and builds
     * entries in the shape updateClientLicenseStatus reads. There is one entry for the client's
     * own product, with LicenseID "-" and treated as running, and one per integrated component
     * that has IS_INTEGRATED and a LICENSE_TYPE_CODE. A missing RUNNING_STATUS counts as not
     * running, giving status 5.
     */
    public static JSONArray getLicenseDetailsFromClient(long clientID) throws Exception{
        JSONArray clientLicenseDetails = new JSONArray();
        RestAPI restAPI = new RestAPI();
        Properties requestParams = new Properties();
        requestParams.setProperty("GET_COMPONENTS_LICENSE_DETAILS","TRUE");
        restAPI.execute(clientID, "GET_COLLECTIVE_LICENSE_DETAILS", requestParams);
        JSONObject licenseDetails = restAPI.getResponseJSON();
        JSONObject childComponentLicenseDetails = new JSONObject();
        // A supplied LOCALE must be language_country such as "en_US", giving new
        // Locale("en","US"). A value without an underscore throws ArrayIndexOutOfBoundsException.
        Locale locale =  Locale.getDefault(Locale.Category.FORMAT);
        if(licenseDetails.has("LOCALE")){
            String localeString = licenseDetails.getString("LOCALE");
            String[] localeParams = localeString.split("_");
            locale = new Locale(localeParams[0],localeParams[1]);
        }
        // The expiry is computed once from the client's own license and reused for every
        // integrated component.
        Long expiryDate = getExpiryDate(licenseDetails.optJSONObject("CLIENT_LICENSE_DETAILS"),locale);
        if(licenseDetails.has("CLIENT_LICENSE_DETAILS")){
            JSONObject fetchedClientLicenseDetails = licenseDetails.getJSONObject("CLIENT_LICENSE_DETAILS");
            childComponentLicenseDetails.put("EXPIRY_DATE",fetchedClientLicenseDetails.optString("EXPIRY_DATE"));
            childComponentLicenseDetails.put("LOCALE",locale);
            childComponentLicenseDetails.put("LicenseID","-");
            Long productID = CommonUtil.getProductId(fetchedClientLicenseDetails.optString("PRODUCT_NAME"));
            childComponentLicenseDetails.put("PRODUCT_ID",productID);
            childComponentLicenseDetails.put("LICENSE_STATUS",getLicenseStatus(fetchedClientLicenseDetails, expiryDate, true));
            clientLicenseDetails.put(childComponentLicenseDetails);
        }
        if(licenseDetails.has("INTEGRATED_COMPONENTS_LICENSE_DETAILS")){
            JSONObject integratedComponentLicenseDetails = licenseDetails.getJSONObject("INTEGRATED_COMPONENTS_LICENSE_DETAILS");
            for(String componentName : integratedComponentLicenseDetails.keySet()){
                JSONObject componentLicenseDetails = integratedComponentLicenseDetails.getJSONObject(componentName);
                childComponentLicenseDetails = new JSONObject();
                if(componentLicenseDetails.getBoolean("IS_INTEGRATED") && componentLicenseDetails.has("LICENSE_TYPE_CODE")) {
                    childComponentLicenseDetails.put("EXPIRY_DATE", licenseDetails.optJSONObject("CLIENT_LICENSE_DETAILS").optString("EXPIRY_DATE"));
                    childComponentLicenseDetails.put("LOCALE",locale);
                    Long productID = CommonUtil.getADSProductDetails("COMPONENT_NAME",componentName).optLong("PRODUCT_ID");
                   // A free ("F") client license forces each integrated component to F, which
                   // getLicenseStatus maps to 1.
                   if(licenseDetails.optJSONObject("CLIENT_LICENSE_DETAILS").optString("LICENSE_TYPE_CODE").equalsIgnoreCase("F")){
                       componentLicenseDetails.put("LICENSE_TYPE_CODE","F");
                   }
                    childComponentLicenseDetails.put("PRODUCT_ID", productID);
                    childComponentLicenseDetails.put("LICENSE_STATUS",getLicenseStatus(componentLicenseDetails, expiryDate, componentLicenseDetails.optBoolean("RUNNING_STATUS", false)));
                    clientLicenseDetails.put(childComponentLicenseDetails);
                }
            }
        }
        return clientLicenseDetails;
    }

    /**
     * Parses EXPIRY_DATE as "MMM dd, yyyy" in the given locale to epoch millis. "Never" in any
     * case gives −1, a parse failure is logged and gives null, and a null object or missing key
     * gives null. Example: "Jan 05, 2030" with an English locale gives midnight of that day in the
     * JVM time zone.
     */
    private static Long getExpiryDate(JSONObject licenseDetails,Locale locale) {
        if (licenseDetails != null && licenseDetails.has("EXPIRY_DATE")) {
            Long expiryDateInMillis = null;
            String expiryDate = licenseDetails.getString("EXPIRY_DATE");
            try {
                if(isPerpertualLicensed(expiryDate))
                    expiryDateInMillis = -1L;
                else {
                    expiryDateInMillis = new SimpleDateFormat("MMM dd, yyyy",locale).parse(expiryDate).getTime();
                }
            } catch (ParseException e) {
               OnPremMSSPUtil.log(Level.WARNING, "MSSPLicenseUtil.getExpiryDate() - Error while parsing Expiry Date, DATE: {0}, LOCALE: {1}",
                       new Object[]{expiryDate, locale.toString()}, e);
            }
            return expiryDateInMillis;
        }
        return null;
    }

    /**
     * Not running always gives 5. Otherwise the remaining time and whether the component is
     * licensed to the same LICENSE_TO as this server are worked out, and the latter is checked
     * only when both codes are "R". A missing LICENSE_TYPE_CODE counts as "T".
     */
    private static int getLicenseStatus(JSONObject componentLicenseDetails, Long expiryDate,Boolean isRunning){
        if(!isRunning){
           return 5;
        }
        // Null or −1 (perpetual) expiries give 0, so they are never treated as expired.
        long timeStampDiff = expiryDate == null || expiryDate == -1L ? 0L : expiryDate - System.currentTimeMillis();
        String msspLicensedTo = LicenseManager.getLicenseDetails().optString("LICENSE_TO");
        boolean isMSSPLicensed = false;
        if (LicenseManager.getLicenseCode().equalsIgnoreCase("R") && componentLicenseDetails.optString("LICENSE_TYPE_CODE").equalsIgnoreCase("R")) {
            String licensedTo = componentLicenseDetails.optString("LICENSE_TO");
            isMSSPLicensed = licensedTo.equalsIgnoreCase(msspLicensedTo);
        }
        return getLicenseStatus(timeStampDiff,isMSSPLicensed,componentLicenseDetails.optString("LICENSE_TYPE_CODE", "T"));
    }

    /**
     * For "R", a negative diff gives 1, a matching licensee gives 3, and anything else gives 4.
     * "T" gives 0, "F" gives 1, and other codes give 4. Example: "R" with diff −1000 gives 1
     * regardless of licensee.
     */
    private static int getLicenseStatus(long timeStampDiff, boolean isMSSPLicensed, String license_type_code){
        switch (license_type_code){
            case "R":
               if(timeStampDiff < 0)
                   return 1;
               else if(isMSSPLicensed)
                   return 3;
               else
                   return 4;
            case "T":
                return 0;
            case "F":
                return 1;
            default:
                return 4;
        }
    }
    /**
     * Asks the license server, at endpoint 3, to disable the client's sub-license. Returns true
     * when the client has no sub-license ID or when the reply's Code is 1. Any other code, or any
     * exception after logging, gives false. clientID goes through an int parse, so a value beyond
     * int range throws and returns false.
     */
    public static boolean disableLicense(long clientID){
        Long subLicenseID = 0L;
        try {
            subLicenseID = getClientLicenseID(Integer.parseInt(String.valueOf(clientID)));
            if(subLicenseID == null){
                out.log(Level.INFO,"Skip disabling Sub-License because no resources was allocated to the client, CLIENT_ID: {0}",clientID);
                return true;
            }
            String requestURL = CommonLicenseUtils.getLicenseServerURL() + LicenseConstants.LicenseServerAPI.getLicenseAPIEndPoint(3);
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("SubLicenseID", subLicenseID);
            requestJSON.put("PurchasedLicenseID", CommonLicenseUtils.getLicenseID());
            Token token = CommonLicenseUtils.getToken();
            requestJSON.put("UniqueKey", token.getRefreshToken());
            requestJSON.put("accessToken",token.getAccessToken());
            JSONObject headers = new JSONObject();
            headers.put("Content-Type", "application/json");
            HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(requestURL, "POST", requestJSON.toString(), headers, null,180000);
            JSONObject responseJSON = response.getContentAsJSONObject();
            return responseJSON.optInt("Code") == 1;
        }
        catch(Exception exception){
            OnPremMSSPUtil.log(Level.SEVERE,"MSSPLicenseUtil.disableLicense() - Exception while calling disable subLicense, SUB_LICENSE_ID:{0}, CLIENT_ID: {1}",new Object[]{subLicenseID,clientID},exception);
            return false;
        }
    }

    /**
     * Caches the license's COMPONENT_DETAILS as a JSON string for 86400000 ms (one day).
     * getAvailableResourcesCount reads purchased counts from it, so license changes can lag until
     * the entry expires or this runs.
     */
    public static void refreshLicenseDetailsCache(){
        JSONObject licenseDetails = LicenseHandler.getLicenseDetails().getJSONObject("COMPONENT_DETAILS");
        // one day in milliseconds
        long expiresIn = 86400000L;
        CacheHandler.put("LICENSE_DETAILS",licenseDetails.toString(),expiresIn);
    }
    /**
     * On a cache miss the cache is refilled once and read again before parsing.
     */
    private static JSONObject licenseDetailsCache(){
        String licenseDetails = (String)CacheHandler.get("LICENSE_DETAILS");
        if (licenseDetails == null) {
            refreshLicenseDetailsCache();
            licenseDetails = (String)CacheHandler.get("LICENSE_DETAILS");
        }
        return new JSONObject(licenseDetails);
    }

    /**
     * Returns the Name to Value attribute pairs of every Properties element in the license file,
     * with later duplicate names overwriting earlier ones. An element missing either attribute
     * throws NullPointerException.
     */
    public static JSONObject getNewLicenseComponentDetails(File licenseFile) throws Exception {

        DocumentBuilder docB= SecurityUtil.getDocumentBuilder();
        Document doc = docB.parse(licenseFile);
        doc.getDocumentElement().normalize();
        NodeList nodeList = doc.getElementsByTagName("Properties");
        JSONObject jsonObject = new JSONObject();
        for(int i=0;i<nodeList.getLength();i++)
        {
            NamedNodeMap nodeDetails = nodeList.item(i).getAttributes();
            jsonObject.put(nodeDetails.getNamedItem("Name").getNodeValue(),nodeDetails.getNamedItem("Value").getNodeValue());
        }
        return jsonObject;
    }

    /**
     * Reads NumberOfTechnicians from the MSSP component. It throws if the component is absent or
     * the count isn't a numeric string.
     */
    public static Long getPurchasedTechniciansCount(){
        JSONObject licenseDetails=LicenseManager.getComponentDetails();
        JSONObject componentDetails=new JSONObject(licenseDetails.getString("MSSP"));
        return Long.parseLong(componentDetails.getString("NumberOfTechnicians"));
    }

    /**
     * Only the text "Never", in any case, marks a perpetual license, and null gives false.
     */
    public static boolean isPerpertualLicensed(String expiryDate){
        return expiryDate != null && expiryDate.equalsIgnoreCase("Never");
    }

    /**
     * Returns null when the license has no MSSP component, otherwise its details parsed from the
     * stored JSON string.
     */
    public static JSONObject getMSSPLicenseComponents(){
        if(CommonLicenseUtils.getLicenseComponentDetails().has("MSSP")){
            return new JSONObject(CommonLicenseUtils.getLicenseComponentDetails().getString("MSSP"));
        }
        return null;
    }

     /**
      * Applies a free license to the client's components through APPLY_FREE_CLIENT_LICENSE,
      * sending the names from getNonAllocatedComponentNames. It skips everything when the current
      * product name is among them. Returned tag names are mapped to product IDs: successes are set
      * to LICENSE_STATUS 1 and failures to 2, within this client's rows that also match the
      * criteria on status 4. Every error, including an empty reply, is logged and never thrown.
      */
     public static void applyFreeLicenseForClient(Long clientID){

        try {
        JSONArray nonAllocatedComponentNames = getNonAllocatedComponentNames(clientID);
        if (nonAllocatedComponentNames.toList().contains(CommonUtil.getProductName())){
            out.log(Level.FINER,"Skipping apply free license action as License not applied for this client by MSSP");
            return;
        }
        Properties parameters = new Properties();
        parameters.put("NON_ALLOCATED_COMPONENTS", nonAllocatedComponentNames);
        RestAPI restAPI = new RestAPI();
        restAPI.execute(clientID, "APPLY_FREE_CLIENT_LICENSE", parameters);
        JSONObject response = restAPI.getResponseJSON();
        if(response.isEmpty()){
            throw  new Exception("Exception occurred while applying free license to client");
        }

            // SUCCESS_COMPONENTS is required. Without it getJSONArray throws, the catch logs it,
            // and failed components are not updated either.
            JSONArray successComponentsArray = response.getJSONArray("SUCCESS_COMPONENTS");
            Criteria criteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "LICENSE_STATUS"), 4, 1));
            List<Object> successComponents = new ArrayList<>();
            successComponentsArray.forEach((component) -> {successComponents.add(CommonUtil.getProductIdByTagName(component.toString()));});
            Criteria successCriteria = criteria.and(new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), successComponents.toArray(), 8));
            // The status is passed as the string "1", and the failed branch below passes "2".
            DBUtil.updateRows("FwMSSPCLIENTCOMPONENTDETAILS", successCriteria, "LICENSE_STATUS", String.valueOf(1));
        if(response.has("FAILED_COMPONENTS")) {
            JSONArray failedComponentsArray = new JSONArray();
            failedComponentsArray = response.getJSONArray("FAILED_COMPONENTS");
            List<Object> failedComponents = new ArrayList<>();
            failedComponentsArray.forEach((component) -> {failedComponents.add(CommonUtil.getProductIdByTagName(component.toString()));});
            Criteria failedCriteria = criteria.and(new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), failedComponents.toArray(), 8));
            DBUtil.updateRows("FwMSSPCLIENTCOMPONENTDETAILS", failedCriteria, "LICENSE_STATUS", String.valueOf(2));
            }
        }catch(Exception e){
            OnPremMSSPUtil.log(Level.WARNING,"MSSPLicenseUtil.applyFreeLicenseForClient() - Unable to apply free license, CLIENT_ID: {0}",new Object[]{clientID},e);
        }
    }

    /**
     * True only when the client's ExpiryDate summary row holds an ALLOCATED timestamp earlier than
     * now. That value is epoch millis, as updateClientLicenseSummary stores for DATE properties.
     * No row or a database error gives false, and only the first row is read.
     */
    public static boolean isSubLicenseExpiredForClient(int clientID){
        boolean isExpired = false;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwMSSPClientLicenseSummary"));
        selectQuery.addJoin(new Join("FwMSSPClientLicenseSummary", "FwMSSPLicenseComponents", new String[]{"PROPERTY_ID"}, new String[]{"PROPERTY_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseComponents","PROPERTY_NAME"),"ExpiryDate",0);
        criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "CLIENT_ID"), clientID, 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("FwMSSPClientLicenseSummary", "CLIENT_ID"));
        selectQuery.addSelectColumn(new Column("FwMSSPClientLicenseSummary", "PROPERTY_ID"));
        selectQuery.addSelectColumn(new Column("FwMSSPClientLicenseSummary", "ALLOCATED"));
        selectQuery.addSelectColumn(new Column("FwMSSPLicenseComponents", "PROPERTY_ID"));
        selectQuery.addSelectColumn(new Column("FwMSSPLicenseComponents", "PROPERTY_NAME"));
        try {

            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            if (dataObject.containsTable("FwMSSPClientLicenseSummary")) {
                long expiryDate = (long) dataObject.getFirstRow("FwMSSPClientLicenseSummary").get("ALLOCATED");
                isExpired= expiryDate < System.currentTimeMillis();
            }

        }
        catch(DataAccessException e){
            OnPremMSSPUtil.log(Level.WARNING,"MSSPLicenseUtil.isSubLicenseExpiredForClient() - Exception occurred while fetching expiry date for client, CLIENT_ID: {0}",new Object[]{clientID},e);
        }
        return isExpired;
    }
}
