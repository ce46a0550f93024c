/*
 * Static helpers that let the on-premise MSSP code talk to a license server and read license data
 * kept in the database and in the license XML. postToLicenseServer builds each request URL from
 * the LICENSE_SERVER_URL parameter plus an action-specific path, both read from the
 * FwMSSPLicenseParams table. For every action except REGISTER it attaches credentials from the
 * cached static token, which createAccessToken renews on demand from a stored unique key. The
 * other methods read client allocations from FwMSSPClientLicenseSummary and component metadata
 * from FwMSSPLicenseComponents, and turn dates into display patterns and expiry warnings.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonLicenseUtils {
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Cached license server token shared by postToLicenseServer, getToken, setToken and
     * createAccessToken; it is null until first created or set, and is replaced whenever it is
     * found invalid.
     */
    private static Token token = null;

    /**
     * Mutates the caller's requestParams in place before sending. For any action other than
     * REGISTER, the token is checked and renewed first, so the refresh and access tokens that get
     * appended are current. Exceptions from createAccessToken propagate to the caller. Returns the
     * response body as a JSON object.
     */
    static JSONObject postToLicenseServer(JSONObject requestParams, int actionType) throws Exception {
        // An unknown actionType makes getLicenseAPIEndPoint throw status code 9002 before anything
        // is sent.
        String requestURL = getLicenseServerURL() + LicenseConstants.LicenseServerAPI.getLicenseAPIEndPoint(actionType);

        if(actionType == LicenseConstants.LicenseActions.REGISTER) { // for registration we ask for scope directly instead of accessToken and LICENSE_SERVER_ACCESS_KEY
            requestParams.put("scope", LicenseConstants.LicenseServerConstants.SCOPE_VALUE);
        }
        else {
            if (token == null || !token.isValid()) {
                createAccessToken();
            }
            // The refresh token travels under UniqueKey; it is the same value that
            // createAccessToken exchanged for the access token.
            requestParams.put("UniqueKey", token.getRefreshToken());
            requestParams.put("accessToken", token.getAccessToken());
        }

        out.log(Level.INFO, "Sending request to license Server - actionType : {0}", actionType);

        JSONObject headers = new JSONObject();
        headers.put("Content-Type", "application/json");

        HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(requestURL, "POST", requestParams.toString(), headers, null, LicenseConstants.LicenseServerConstants.TIMEOUT);

        return response.getContentAsJSONObject();
    }

    static JSONObject getLicenseDetails() {
        return LicenseManager.getLicenseDetails();
    }

    /**
     * Returns one of three types: the string Never when the stored value matches EXPIRY_DATE_NEVER
     * ignoring case, a Date parsed with EXPIRY_DATE_FORMAT, or an empty string when parsing fails.
     * A missing EXPIRY_DATE key throws from getString before the try block is entered.
     */
    static Object getExpiryDate() {
        String dateString = getLicenseDetails().getString(LicenseConstants.EXPIRY_DATE);
        try {
            if (dateString.equalsIgnoreCase(LicenseConstants.EXPIRY_DATE_NEVER)) {
                return "Never";
            }
            // No locale is passed here, so month abbreviations are parsed in the JVM default
            // locale.
            return new SimpleDateFormat(LicenseConstants.EXPIRY_DATE_FORMAT).parse(dateString);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Error Occurred in CommonLicenseUtils.getExpiryDate()", e);
        }
        return "";
    }

    public static JSONObject getLicenseComponentDetails() {
        return getLicenseDetails().getJSONObject(LicenseConstants.COMPONENT_DETAILS);
    }

    /**
     * Reads the license XML under the lib directory, takes the entry for the current product name
     * and parses its LicenseID as a long. A non-numeric ID throws NumberFormatException, and
     * parser failures propagate because the method declares Exception.
     */
    static long getLicenseID() throws Exception {
        File licenseFile = new File(LicenseConstants.DirectoryNameConstants.LIB_DIRECTORY + LicenseConstants.LicenseFileNameConstants.ADVENTNET_LICENSE);
        LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile.getAbsolutePath());
        String componentName = CommonUtil.getProductName();
        JSONObject licenseJSON = xmlParser.getLicenseDetails(componentName);
        return Long.parseLong(licenseJSON.getString(LicenseConstants.LICENSE_ID));
    }

    /**
     * This method will give the license components and their properties that are shown in the UI
     *
     * @return JSONArray of Component Names and their properties
     */

    public static JSONArray getLicenseComponentAndPropertyDetails() {
        JSONArray licenseComponentDetails = new JSONArray();
        JSONObject licensePropertyDetails = new JSONObject();
        // A null iterator from getRows is treated as no rows, which gives an empty array.
        Iterator licensePropertiesItr = DBUtil.getRows("FwMSSPLicenseComponents", (Criteria) null, false);
        while (licensePropertiesItr != null && licensePropertiesItr.hasNext()) {
            Row licensePropertyRow = (Row) licensePropertiesItr.next();
            // Only rows flagged SHOW_IN_UI are emitted; each one becomes a fresh JSONObject with
            // eight columns copied as they are.
            if ((Boolean) licensePropertyRow.get("SHOW_IN_UI")) {
                licensePropertyDetails = new JSONObject();
                licensePropertyDetails.put("COMPONENT_NAME", licensePropertyRow.get("COMPONENT_NAME"));
                licensePropertyDetails.put("PROPERTY_NAME", licensePropertyRow.get("PROPERTY_NAME"));
                licensePropertyDetails.put("DISPLAY_NAME", licensePropertyRow.get("DISPLAY_NAME"));
                licensePropertyDetails.put("INPUT_TYPE", licensePropertyRow.get("INPUT_TYPE"));
                licensePropertyDetails.put("DISPLAY_GROUP_NAME", licensePropertyRow.get("DISPLAY_GROUP_NAME"));
                licensePropertyDetails.put("PRIORITY_ID", licensePropertyRow.get("PRIORITY_ID"));
                licensePropertyDetails.put("GROUP_ID", licensePropertyRow.get("GROUP_ID"));
                licensePropertyDetails.put("PROPERTY_ID", licensePropertyRow.get("PROPERTY_ID"));
                licenseComponentDetails.put(licensePropertyDetails);
            }
        }
        return licenseComponentDetails;
    }

    /**
     * This method will set a value for the given license parameter key
     *
     * @param key   the license parameter name
     * @param value the value to store
     */
    static void setLicenseParamValue(String key, String value) {
        // Upsert keyed by PARAM_NAME: when a matching row exists it is updated through the same
        // criteria, otherwise a new row is inserted.
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseParams", "PARAM_NAME"), key, 0);
        Row row = DBUtil.getFirstRow("FwMSSPLicenseParams", criteria, false);
        JSONObject rowJSON = new JSONObject();
        rowJSON.put("PARAM_NAME", key);
        rowJSON.put("PARAM_VALUE", value);
        if (row != null) {
            DBUtil.updateRow("FwMSSPLicenseParams", criteria, rowJSON);
        } else {
            DBUtil.addRow("FwMSSPLicenseParams", rowJSON);
        }
    }

    /**
     * This method will return the value of for given key for license parameters
     *
     * @param key the license parameter name
     *
     * @return the param value
     */
    public static String getLicenseParamValue(String key) {
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseParams", "PARAM_NAME"), key, 0);
        // The stored value is cast to String; getLicenseServerURL, createAccessToken and
        // getLicenseAPIEndPoint concatenate it into request URLs.
        return (String) DBUtil.getColumnValue("FwMSSPLicenseParams", "PARAM_VALUE", criteria, false);
    }

    /**
     * This method will return the url of the License Server
     *
     * @return the License Server url
     */
    public static String getLicenseServerURL() {
        return getLicenseParamValue(LicenseConstants.LicenseServer.LICENSE_SERVER_URL);
    }

    /**
     * This method will give the allocated component count for the clients
     *
     * @return JSONObject of PropertyID and their allocated count
     */
    static JSONObject getAllocatedComponentCount() {
        // Sums ALLOCATED per PROPERTY_ID over every client row, keyed by the ID as a string.
        // Example: rows (client 1, property 5, 10) and (client 2, property 5, 20) give {"5": 30}.
        JSONObject allocatedComponentCount = new JSONObject();
        Iterator clientLicenseDetailsRows = DBUtil.getRows("FwMSSPClientLicenseSummary", (Criteria) null, false);
        while (clientLicenseDetailsRows != null && clientLicenseDetailsRows.hasNext()) {
            Row clientLicenseDetails = (Row) clientLicenseDetailsRows.next();
            String component = clientLicenseDetails.get("PROPERTY_ID").toString();
            long componentValue = (Long) clientLicenseDetails.get("ALLOCATED");
            long count = allocatedComponentCount.optLong(component, 0);
            allocatedComponentCount.put(component, count + componentValue);
        }
        return allocatedComponentCount;
    }

    /**
     * This method will give the allocated component count for the given client
     *
     * @return JSONObject of PropertyID and their allocated count with expiry_status if required
     */

    static JSONObject getAllocatedComponentCount(int clientID) {
        // Unlike the overload above, this one keeps one client's raw values and does not add them
        // up. DATE-type properties become an object holding a formatted DATE and an EXPIRY_STATUS,
        // and every other property maps straight to its ALLOCATED value.
        JSONObject allocatedComponentCount = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientLicenseSummary", "CLIENT_ID"), clientID, 0);
        Iterator clientLicenseDetailsRows = com.calvodex.ads.fw.common.db.DBUtil.getRows("FwMSSPClientLicenseSummary", criteria, false);
        while (clientLicenseDetailsRows != null && clientLicenseDetailsRows.hasNext()) {
            Row clientLicenseDetails = (Row) clientLicenseDetailsRows.next();
            String component = clientLicenseDetails.get("PROPERTY_ID").toString();
            // Runs one extra query per row to learn the property's input type; DATE is matched
            // ignoring case.
            String inputType = getPropertyInputType(Integer.valueOf(component));
            if (inputType.equalsIgnoreCase("DATE")) {

                try {
                    JSONObject dateInfo = new JSONObject();
                    // An allocation of -1 is shown as never. Putting a null EXPIRY_STATUS leaves
                    // that key out, because org.json removes a key whose value is null.
                    if ((Long) clientLicenseDetails.get("ALLOCATED") == -1) {
                        dateInfo.put("DATE", "never");
                        dateInfo.put("EXPIRY_STATUS", (Object) null);
                    } else {
                        // Any other value is taken as epoch milliseconds and formatted with the
                        // product's date-only pattern and locale.
                        long dateLong = (Long) clientLicenseDetails.get("ALLOCATED");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getDefaultDateFormat(), I18NUtil.getProductLocale());
                        String date = simpleDateFormat.format(new Date(dateLong));
                        dateInfo.put("DATE", date);
                        dateInfo.put("EXPIRY_STATUS", getExpiryStatus(dateLong));
                    }
                    allocatedComponentCount.put(component, dateInfo);
                } catch (Exception e) {
                    out.log(Level.SEVERE, "Invalid Date Format", e);
                }
            } else {
                allocatedComponentCount.put(component, clientLicenseDetails.get("ALLOCATED"));
            }
        }
        return allocatedComponentCount;
    }

    /**
     * This method will check if the expiry date is suitable for display in UI or not , If yes returns the days for which the date has to be displayed
     *
     * @return JSONObject expire status containing days and message
     */
    private static JSONObject getExpiryStatus(Long dateLong) {
        // Maps the day count to a message key: 0 gives expires_today, 1 to 30 gives
        // expires_in_days, a negative count gives expired_ago_days. Anything above 30 returns
        // null, so no warning is shown. DAYS is always the absolute count, so -3 is stored as 3
        // next to the expired message.
        JSONObject expiryStatus = new JSONObject();
        long daysDiff = getDaysToExpire(dateLong);

        expiryStatus.put("DAYS", Math.abs(daysDiff));
        if (daysDiff == 0) {
            expiryStatus.put("MESSAGE", "ads.mssp.integration.manageclientlicense.expires_today");
        } else if (daysDiff > 0 && daysDiff <= 30) {
            expiryStatus.put("MESSAGE", "ads.mssp.integration.manageclientlicense.expires_in_days");
        } else if (daysDiff < 0) {
            expiryStatus.put("MESSAGE", "ads.mssp.integration.manageclientlicense.expired_ago_days");
        } else {
            return null;
        }
        return expiryStatus;
    }

    /**
     * This method will give the days left in date to expire or days elapsed after expiration
     *
     * @return daysDiff Days left to expire or days elapsed after expiration
     */
    public static long getDaysToExpire(long dateLong) {
        // Truncates the absolute gap to whole days; a past date then subtracts one more, so any
        // past instant counts as at least one day ago. Example: 36 hours ahead gives 1, 12 hours
        // ahead gives 0 (today), 12 hours ago gives -1, and 36 hours ago gives -2.
        Long timeStampDiff = dateLong - System.currentTimeMillis();
        Long daysDiff = TimeUnit.DAYS.convert(Math.abs(timeStampDiff), TimeUnit.MILLISECONDS);
        daysDiff = timeStampDiff < 0 ? -(daysDiff + 1) : daysDiff;
        return daysDiff;
    }

    /**
     * This method will give the input type for the given property
     *
     * @return inputType of the given propertyID
     */
    public static String getPropertyInputType(int propertyID) {
        // Uses the first matching row. String.valueOf turns a null INPUT_TYPE into the text null,
        // which never equals DATE.
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPLicenseComponents", "PROPERTY_ID"), propertyID, 0);
        Row row = DBUtil.getFirstRow("FwMSSPLicenseComponents", criteria, false);
        return String.valueOf(row.get("INPUT_TYPE"));
    }

    /**
     * This is for getting the DataObject of the component details of the given client
     *
     * @param clientID
     *
     * @return DataObject clientComponentsDataObject
     */
    public static DataObject getClientComponentsDataObject(long clientID) throws DataAccessException {
        // Joins the client's component rows to ADSProducts on PRODUCT_ID and selects all columns,
        // restricted to the given CLIENT_ID; the returned DataObject carries rows from both
        // tables.
        SelectQuery clientComponentLicenseStatusQuery = new SelectQueryImpl(Table.getTable("FwMSSPCLIENTCOMPONENTDETAILS"));
        Join join = new Join(Table.getTable("FwMSSPCLIENTCOMPONENTDETAILS"), Table.getTable("ADSProducts"), new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1);
        clientComponentLicenseStatusQuery.addJoin(join);
        clientComponentLicenseStatusQuery.addSelectColumn(Column.getColumn(null, "*"));
        clientComponentLicenseStatusQuery.setCriteria(new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientID, 0));
        return DataAccess.get(clientComponentLicenseStatusQuery);
    }

    /**
     * This method will give the date format except time
     *
     * @return default product format
     */
    public static String getDefaultDateFormat() {
        // Derives a date-only pattern from the personalized DATE_TIME_FORMAT by deleting each time
        // token in turn and then trimming. Example: dd/MM/yyyy HH:mm:ss first becomes dd/MM/yyyy
        // :: as HH, mm and ss go, then the colons go, and trimming the trailing space leaves
        // dd/MM/yyyy.
        String dateFormat = PersonalizeUtil.getDefaultSettings().optString("DATE_TIME_FORMAT");
        String[] toBeReplaced = {"HH", "hh", "mm", "ss", "a", "z", ":"};
        for (int i = 0; i < toBeReplaced.length; i++) {
            // replaceAll treats each entry as a regular expression; none of these entries contains
            // a metacharacter, so each one matches literally.
            dateFormat = dateFormat.replaceAll(toBeReplaced[i], "");
        }
        return dateFormat.trim();
    }

    /**
     * This method will give the date format with time
     *
     * @return default product format
     */
    public static String getDefaultDateTimeFormat() {
        String dateFormat = PersonalizeUtil.getDefaultSettings().optString("DATE_TIME_FORMAT");
        return dateFormat;
    }

    /**
     * Exchanges a refresh token for an access token and replaces the cached token. The refresh
     * token comes from the current token when it has one; otherwise it is the unique key stored
     * through LicenseCredentialHandler.setUniqueKey.
     */
    private static void createAccessToken() throws Exception {
        try {
            // Unlike postToLicenseServer, the token endpoint path is read directly as a parameter
            // value and does not go through getLicenseAPIEndPoint.
            String requestURL = getLicenseServerURL() + getLicenseParamValue(LicenseConstants.LicenseServerAPI.GET_ACCESS_TOKEN_API);

            JSONObject requestJSON = new JSONObject();
            String refreshToken;
            if (token != null && token.getRefreshToken() != null) {
                refreshToken = token.getRefreshToken();
            } else {
                refreshToken = LicenseCredentialHandler.getUniqueKey();
            }

            // getLicenseID parses the license XML on every call, and it runs a second time in the
            // failure log below.
            requestJSON.put(LicenseConstants.LICENSE_ID, getLicenseID());
            requestJSON.put(LicenseConstants.LicenseServerConstants.SCOPE, LicenseConstants.LicenseServerConstants.SCOPE_VALUE);
            requestJSON.put(LicenseConstants.LicenseServerConstants.REFRESH_TOKEN, refreshToken);

            out.log(Level.FINE, "Creating access token for License server, RequestURL: {0}", new Object[]{requestURL});

            JSONObject headers = new JSONObject();
            headers.put("Content-Type", "application/json");

            HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(requestURL, "POST", requestJSON.toString(), headers, null, LicenseConstants.LicenseServerConstants.TIMEOUT);
            // Any status other than 200 is logged and turned into status code 70009; the catch
            // below logs it once more and rethrows it.
            if (response.getStatus() != 200) {
                out.log(Level.SEVERE, "CommonLicenseUtils.createAccessToken() - Failed to create access token, LICENSE_ID: {0}, Response: {1}",
                        new Object[]{getLicenseID(), response.toString()});
                throw BaseStatusCode.getBaseStatusCode(70009);
            }

            // The raw response content is used as the access token
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("refresh_token", refreshToken);
            responseJSON.put("access_token", response.getContent());
            // The lifetime is a fixed expires_in of 1800000 and is not taken from the response.
            responseJSON.put("expires_in", 1800000L);

            // The new Token keeps the same refresh token, so later renewals reuse it through the
            // first branch above.
            token = new Token(responseJSON);
        } catch (Exception exception) {
            out.log(Level.SEVERE, "Exception Occurred in CommonLicenseUtils.createAccessToken(): ", exception);
            throw exception;
        }
    }

    /**
     * Creates or renews the cached token only when it is missing or invalid; exceptions from
     * createAccessToken propagate.
     */
    public static Token getToken() throws Exception {
        if (token == null || !token.isValid()) {
            createAccessToken();
        }
        return token;
    }

    /**
     * Replaces the shared cache. Passing null makes the next getToken call, or the next
     * non-REGISTER post, create a new token from the stored unique key.
     */
    public static void setToken(Token licenseServerToken) {
        token = licenseServerToken;
    }

    public static void removeComponentsFromLicense(LicenseXMLParser licenseXMLParser, JSONArray componentsToBeRemoved) {
        // Removes the components one by one in array order. When one removal fails, the error is
        // logged with its exception and the remaining components are still tried.
        componentsToBeRemoved.forEach(component -> {
            try {
                licenseXMLParser.removeComponentLicense(component.toString());
                out.log(Level.INFO, "CommonLicenseUtils.removeComponentsFromLicense() - Removed component from license, COMPONENT_NAME: {0}", new Object[]{component});
            } catch (Exception e) {
                OnPremMSSPUtil.log(Level.SEVERE, "CommonLicenseUtils.removeComponentsFromLicense() - Failed to remove component from license, COMPONENT_NAME: {0}", new Object[]{component}, e);
            }
        });
    }
}
