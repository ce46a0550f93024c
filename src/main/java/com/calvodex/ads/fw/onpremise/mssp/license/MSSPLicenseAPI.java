package com.calvodex.ads.fw.onpremise.mssp.license;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.mssp.util.MSSPProductDataProvider;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holding the MSSP license endpoints. Each endpoint writes its own response, so status
 * codes are never thrown back to the servlet caller.
 */
public class MSSPLicenseAPI {
    /**
     * Declared volatile so the double-checked lock in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile MSSPLicenseAPI instance = null;
    private static Logger out = Logger.getLogger("ADSLogger");

    public static MSSPLicenseAPI getInstance(){
        // The unlocked first check keeps the common path free of locking. The second check inside
        // the lock stops two threads that both saw null from each creating an instance.
        if(instance == null){
            synchronized (MSSPLicenseAPI.class) { 
               if (instance == null) { 
                   instance = new MSSPLicenseAPI();
               } 
           } 
        } 
        return instance;
    }
    
    /**
     * Register and apply the license.
     * <p>
     * </p>
     * <p>
     * <b>Request Parameters</b>
     * </p>
     * <dl>
     * <dt>LICENSE_FILE</dt>
     * <dd>A XML file that contains the license details for MSSP</dd>
     * <b>Successful Response</b>
     * <dl>
     * <p>
     * Returns standard success response.
     * </p>
     * <b>Error Response</b>
     * <dl>
     * <dt>70001 - Invalid MSSP License File</dt>
     * <dd>The file is not a valid MSSP License file</dd>
     * 
     * <dt>70011 - Test Connection Failed</dt>
     * <dd>The ADSelfService Plus server is unable connect with License server</dd>
     * 
     * <dt>70014 - Failed to apply License</dt>
     * <dd>Unable to Register or failed to apply License</dd>
     * 
     * <dt>70016 - Registered more licenses</dt>
     * <dd>The number of current user/technicians are more than purchased.</dd>
     * 
     * <dt>5000 - File Not Found</dt>
     * <dd>License file is not selected in the request payload</dd>
     * <p/>
     * 
     * @param request
     *            which contains the request information<br>
     * @param response
     *            which contains response status to reach to the client.<br>
     * @throws IOException
     *             Thrown when an error occurs while writing a response data to the response stream .<br>
     */
    public void registerAndApplyLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Status 0 is the default, so success is reported unless a later step replaces it.
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        try {
            // The license server is checked before the upload is read, because registration later
            // needs it. If it is unreachable, 70011 is returned and no file is parsed.
            if (!JumpToHandler.testConnection(CommonLicenseUtils.getLicenseServerURL())) {
                throw BaseStatusCode.getBaseStatusCode(70011);
            }
            JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
            JSONObject fileJson;
            // For requests already parsed into REQUEST_ITEMS, the LICENSE_FILE part is taken from
            // those items. Otherwise it is read straight from the request.
            if (requestParams.has("REQUEST_ITEMS")) {
                fileJson = com.calvodex.ads.fw.onpremise.util.FileUtil.getFileFromMultipartRequest(
                                (List) requestParams.get("REQUEST_ITEMS"), "LICENSE_FILE");
            } else {
                fileJson = FileUtil.getFileFromRequest(request, "LICENSE_FILE");
            }
            // With no FILE entry, nothing is applied and 5000 is reported.
            if (fileJson.has("FILE")) {
                out.log(Level.FINE, "Going to apply MSSP license");
                MSSPLicenseHandler.applyLicense(fileJson);
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(5000));
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        }
        CommonUtil.setResponseText(response, responseBuilder.getResponse());
    }

    /**
     * Returns the MSSP license details.
     * 
     * @param request
     *            which contains the request information <br>
     * @param response
     *            which contains response status to reach to the client.<br>
     * @throws IOException
     *             Thrown when an error occurs while writing a response data to the response stream.<br>
     * @see MSSPLicenseHandler
     */

    public void getLicenseDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject licenseDetails = new JSONObject();
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject licenseDetailsJson = MSSPLicenseHandler.getLicenseDetails();
        licenseDetails.put("LICENSE_DETAILS", licenseDetailsJson);
        // A license counts as expired only when it is not perpetual and the days left are below
        // zero. Zero days left still reads as not expired.
        licenseDetails.put("isMSSPLicenseExpired", 
                (!MSSPLicenseUtil.isPerpertualLicensed(licenseDetailsJson.optString("EXPIRY_DATE")) 
                        && LicenseManager.getLicenseDetails().getInt("DAYS_TO_EXPIRE") < 0));
        licenseDetails.put("IS_PRODUCT_LICENSED", LicenseHandler.isLicensePurchased());
        responseBuilder.setResponse(licenseDetails);
        CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
    }
    
    public void getLicenseComponentAndPropertyDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONArray licenseComponentAndPropertyDetails = new JSONArray();
        try {
            // If the configured provider is not an MSSPProductDataProvider, the cast fails. The
            // catch below logs it and an empty array is returned.
            MSSPProductDataProvider productDataProvider = 
                    (MSSPProductDataProvider) ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            // A null provider leaves the array empty.
            if (productDataProvider != null) {
                licenseComponentAndPropertyDetails = productDataProvider.addAdditionalLicensePropertyOptions();                
            }
        } catch (Exception exception) {
            out.log(Level.SEVERE, "Exception occurred in MSSPLicenseAPI.getLicenseComponentAndPropertyDetails()", exception);
        }
        responseBuilder.setResponse(licenseComponentAndPropertyDetails);
        CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
    }
}
