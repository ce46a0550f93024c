/*
 * Handles per-client sub-licenses. It checks whether the requested resources are available, asks
 * the license server for a sub-license and stores its ID and expiry. It then downloads that
 * license, strips components with nothing allocated to the client, applies it and records the
 * status. A bundled free license, minus the given components, can also be applied through the
 * shared upgrade routine, and its outcome is turned into a localized status message. Failures
 * while generating a sub-license are turned into status code 70007. The free-license path returns
 * null or a parsed error object instead of throwing.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLicenseHandler {
    private static Logger out = Logger.getLogger("ADSLogger");

    /* Checks client's license availability by the help of Available License Details and required license details */
    public static JSONObject checkAvailability(int clientID, JSONObject requestParams) {
        JSONObject requirementDetailsJSON = requestParams.getJSONObject("propertyDetails");
        JSONObject response = new JSONObject();
        JSONObject componentsAvailable = MSSPLicenseUtil.getAvailableResourcesCount(clientID, requirementDetailsJSON);
        if (!componentsAvailable.getBoolean("isAvailable")) {
            // The missing-resource array goes out under requiredCount so the caller can see what
            // is short; 70006 signals that every requested resource is available.
            response.put("BaseStatusCode", 70005);
            response.put("requiredCount", componentsAvailable.getJSONArray("missingResourceDetails"));
        } else {
            response.put("BaseStatusCode", 70006);
        }
        return response;
    }

    /* Assigns resources to client by communicating with license server */
    static void generateClientLicense(int clientID, JSONObject requestParams) throws BaseStatusCode {
        try {
            out.log(Level.FINE, "ClientLicenseHandler.generateClientLicense() - Going to generate sub-license for clientID : {0}", clientID);
            JSONObject requirementDetailsJSON = requestParams.getJSONObject("propertyDetails");

            // A client whose sub-license has expired is always sent action type 1, whatever
            // licenseType was requested; processResponse reads SubLicenseID for type 1 and
            // NewSubLicenseID for type 2.
            int actionType = MSSPLicenseUtil.isSubLicenseExpiredForClient(clientID) ? 1 : requestParams.getInt("licenseType");

            // Generating Request Parameters
            JSONObject licenseRequestParams = MSSPLicenseUtil.generateLicenseRequestParams(clientID, requirementDetailsJSON, actionType);

            JSONObject response = CommonLicenseUtils.postToLicenseServer(licenseRequestParams, actionType);
            // Only ResponseCode 1 counts as success; a missing code or any other value is logged
            // with the raw response and fails with 70007.
            if (!response.has("ResponseCode") || response.optInt("ResponseCode") != 1){
                out.log(Level.INFO, "ClientLicenseHandler.generateClientLicense() - Invalid response from License Server, CLIENT_ID: {0}, RESPONSE : {1}", new Object[]{clientID, response.toString()});
                throw BaseStatusCode.getBaseStatusCode(70007);
            }
            // The stored expiry comes from the request, not the server response: the yyyy-MM-dd
            // string is parsed as midnight in the JVM default time zone and kept as epoch
            // milliseconds. A missing ExpiryDate gives an empty string, which fails to parse and
            // ends in the generic 70007 below.
            response.put("ExpiryDate", new SimpleDateFormat("yyyy-MM-dd").parse(licenseRequestParams.optString("ExpiryDate")).getTime());
            // processResponse needs the ExpiryDate added on the line above, so this order must
            // stay.
            processResponse(clientID, response, actionType);
            MSSPLicenseUtil.updateClientLicenseSummary(clientID, requirementDetailsJSON);
            MSSPLicenseUtil.updateClientLicenseAudit(clientID, actionType);
        } catch (BaseStatusCode e) {
            // Rethrown unchanged so a specific status code is not replaced by the generic 70007 in
            // the next catch.
            throw e;
        } catch (Exception e) {
            OnPremMSSPUtil.log(Level.SEVERE, "ClientLicenseHandler.generateClientLicense() - Failed to Generate Sub-License, CLIENT_ID : {0}", new Object[]{clientID}, e);
            throw BaseStatusCode.getBaseStatusCode(70007);
        }
    }

    /**
     * Writes the downloaded license to a fixed file in the bin directory so the XML parser can
     * read it. It then removes each component, other than the product's own, for which every
     * license property of its group has a zero-allocated summary row for this client. Finally it
     * applies the trimmed license and returns the updated status.
     */
    static JSONObject applyGeneratedClientLicense(long clientID) throws Exception {
        String license = MSSPLicenseUtil.downloadClientLicense(clientID);
        File clientLicense = new File(LicenseConstants.DirectoryNameConstants.BIN_DIRECTORY + "GeneratedClientLicense.xml");
        Files.write(clientLicense.toPath(), license.getBytes());
        LicenseXMLParser licenseXMLParser = new LicenseXMLParser(clientLicense.getAbsolutePath());

        JSONArray componentNames = licenseXMLParser.getAllComponentNames();
        JSONArray componentsToBeRemoved = new JSONArray();
        componentNames.forEach(componentName -> {
            if (!componentName.toString().equals(CommonUtil.getProductName())) {
                int productID = Objects.requireNonNull(CommonUtil.getProductId(componentName.toString())).intValue();
                // Only the first group returned for the product is used.
                int groupID = MSSPLicenseUtil.getGroupDetailsJSON(productID).getJSONObject(0).getInt("GroupID");
                JSONObject licensePropertyDetails = MSSPLicenseUtil.getGroupLicensePropertyDetails(groupID, true);

                // Selects this client's summary rows whose property is one of the group's
                // properties and whose ALLOCATED value is 0.
                Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "PROPERTY_ID"), licensePropertyDetails.keySet().toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "ALLOCATED"), 0, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "CLIENT_ID"), clientID, 0));
                // The component is removed only when that count equals the number of properties;
                // for example, a group with 3 properties but only 2 zero rows keeps its component.
                if (DBUtil.getCount("FwMSSPClientLicenseSummary", criteria) == licensePropertyDetails.keySet().size()) {
                    componentsToBeRemoved.put(componentName);
                }
            }
        });
        CommonLicenseUtils.removeComponentsFromLicense(licenseXMLParser, componentsToBeRemoved);
        // The file can be deleted here because the parser already holds the license and
        // getLicense() is read from it afterwards.
        if (clientLicense.exists()) {
            clientLicense.delete();
        }
        JSONArray computedResponse = MSSPLicenseUtil.applyClientLicense(clientID, licenseXMLParser.getLicense());
        return MSSPLicenseUtil.updateClientLicenseStatus(clientID, computedResponse);
    }

    /**
     * Stores the license details the client reports through the same status update used after
     * applying a license. Any failure is only logged, so a caller looping over many clients
     * carries on.
     */
    public static void getAndUpdateLicenseDetailsFromClient(long clientID) {
        try {
            JSONArray clientLicenseDetails = MSSPLicenseUtil.getLicenseDetailsFromClient(clientID);
            MSSPLicenseUtil.updateClientLicenseStatus(clientID, clientLicenseDetails);
        } catch (Exception exception) {
            OnPremMSSPUtil.log (Level.SEVERE, "ClientLicenseHandler.getAndUpdateLicenseDetailsFromClient() - Failed to update Client License Details, CLIENT_ID: {0}", new Object[] {clientID}, exception);
        }
    }

    /* Stores the license server response details (expiry date and sub-license ID) for the client */
    private static void processResponse(int clientID, JSONObject response, int actionType) {
        JSONObject clientLicenseDetailsRowJSON = new JSONObject();
        clientLicenseDetailsRowJSON.put("CLIENT_ID", clientID);
        clientLicenseDetailsRowJSON.put("EXPIRY_DATE", response.getLong("ExpiryDate"));
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseDetails", "CLIENT_ID"), clientID, 0);
        // Any other action type leaves LICENSE_ID out, so only CLIENT_ID and EXPIRY_DATE are
        // written.
        switch (actionType) {
            case 1 -> clientLicenseDetailsRowJSON.put("LICENSE_ID", response.getString("SubLicenseID"));
            case 2 -> clientLicenseDetailsRowJSON.put("LICENSE_ID", response.getString("NewSubLicenseID"));
        }
        DBUtil.updateRow("FwMSSPClientLicenseDetails", criteria, clientLicenseDetailsRowJSON);
    }

    public static Object applyFreeLicense() {
        // Applies the whole free license with no components removed.
        return applyFreeLicense(new JSONArray());
    }

    /* Applies the free license on the client for all components except the given non-allocated ones and returns its status */
    public static Object applyFreeLicense(JSONArray nonAllocatedComponents) {

        out.log(Level.FINE, "ClientLicenseHandler.applyFreeLicense() - Going to apply free license, nonAllocatedComponents : {0}", nonAllocatedComponents.toString());
        Object response = null;
        try {
            String freeLicense = LicenseConstants.DirectoryNameConstants.LIB_DIRECTORY + "ClientFreeLicense.xml";
            String tempLicense = LicenseConstants.DirectoryNameConstants.BIN_DIRECTORY + "TempLicense.xml";
            Path tempLicensePath = Paths.get(tempLicense);
            LicenseXMLParser licenseXMLParser = new LicenseXMLParser(freeLicense);

            CommonLicenseUtils.removeComponentsFromLicense(licenseXMLParser, nonAllocatedComponents);
            // If removal leaves no components, nothing is written or upgraded and the method
            // returns null.
            if (!licenseXMLParser.getAllComponentNames().isEmpty()) {
                Files.write(tempLicensePath, licenseXMLParser.getLicense().getBytes());
                JSONObject licenseFile = new JSONObject();
                licenseFile.put("FILE", new File(tempLicense));
                licenseFile.put("FILE_NAME", tempLicense);
                licenseFile.put("FILE_SIZE", Files.size(tempLicensePath));
                // The temp file is passed to the shared upgrade routine as FILE, FILE_NAME and
                // FILE_SIZE; a non-null result string is parsed as a JSON array of applied
                // components.
                String freeLicenseResponse = LicenseHandler.upgrade(licenseFile);
                if (freeLicenseResponse != null) {
                    response = new JSONArray(freeLicenseResponse);
                }
            }

        } catch (Exception exception) {
            out.log(Level.SEVERE, "ClientLicenseHandler.applyFreeLicense() - Exception occurred in applying Free License", exception);
            try {
                // An exception whose message is a JSON object is returned as that object, the form
                // handleFreeLicenseResponse expects to hold SUCCESS_COMPONENTS and
                // FAILED_COMPONENTS; any other message leaves the result null.
                response = new JSONObject(exception.getMessage());
            } catch (JSONException jsonException) {
                out.log(Level.SEVERE, "ClientLicenseHandler.applyFreeLicense() - License file is invalid", jsonException);
            }
        }
        return response;
    }

    /* Handles free License response */
    public static JSONObject handleFreeLicenseResponse(Object freeLicenseResponse) throws Exception {
        // A null result, meaning nothing was applied, gives an empty object with no status key.
        if (freeLicenseResponse == null) {
            return new JSONObject();
        }
        JSONObject freeLicenseResponseJSON = new JSONObject();
        if (freeLicenseResponse instanceof JSONObject) {
            freeLicenseResponseJSON = (JSONObject) freeLicenseResponse;
            //for success components
            JSONArray successComponents = freeLicenseResponseJSON.getJSONArray("SUCCESS_COMPONENTS");
            successComponents = OnPremMSSPUtil.convertProductIDToTagName(successComponents);
            freeLicenseResponseJSON.put("SUCCESS_COMPONENTS", successComponents);

            //for failed components
            JSONArray failedComponents = freeLicenseResponseJSON.getJSONArray("FAILED_COMPONENTS");
            failedComponents = OnPremMSSPUtil.convertProductIDToTagName(failedComponents);
            freeLicenseResponseJSON.put("FAILED_COMPONENTS", failedComponents);
        } else if (freeLicenseResponse instanceof JSONArray) {
            // An array result lists only successes, so the sSTATUS branch below is always taken.
            freeLicenseResponseJSON = new JSONObject();
            freeLicenseResponseJSON.put("SUCCESS_COMPONENTS", OnPremMSSPUtil.convertProductIDToTagName((JSONArray) freeLicenseResponse));
        }
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        // The status key carries the severity. sSTATUS means nothing failed, wSTATUS means some
        // components succeeded and some failed, and eSTATUS means all failed; for example, 2
        // successes and 1 failure give wSTATUS.
        if (!freeLicenseResponseJSON.has("FAILED_COMPONENTS") || freeLicenseResponseJSON.getJSONArray("FAILED_COMPONENTS").isEmpty()) {
            freeLicenseResponseJSON.put("sSTATUS", rb.getString("ads.header.tab_component.license.upgraded_success"));
        } else if (!freeLicenseResponseJSON.getJSONArray("SUCCESS_COMPONENTS").isEmpty()) {
            freeLicenseResponseJSON.put("wSTATUS", rb.getString("ads.header.tab_component.license.partially_applied_lic"));
        } else {
            freeLicenseResponseJSON.put("eSTATUS", rb.getString("ads.header.tab_component.license.failed_alert_msg"));
        }
        return freeLicenseResponseJSON;
    }

}
