/*
 * Validates, registers and applies MSSP license XML files, and reports the license currently
 * applied. The public applyLicense(JSONObject) runs a fixed sequence: it parses the file with
 * LicenseXMLParser, validates it, registers it with the license server, and then hands the
 * component license to LicenseManager and refreshes the license cache. applyMSSPFreeLicense
 * follows the same path with the bundled Free.xml but skips server registration. getLicenseDetails
 * reshapes LicenseManager's details for callers. Both apply entry points synchronize on the class,
 * so only one license application runs at a time.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSSPLicenseHandler {
    /**
     * Read once when the class loads, and used as the component key for every parser lookup and
     * for the LicenseManager.
     */
    static String componentName = CommonUtil.getProductName();
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Returns normally only when every check passes. A technician excess throws 70016. Every other
     * outcome ends in 70001, including parser exceptions, which are logged and then fall through.
     * The name pattern admits up to 255 letters, digits, dots, hyphens, underscores, spaces,
     * parentheses or @ signs.
     */
    private static void validateLicense(File licenseFile, String name, LicenseXMLParser xmlParser) throws BaseStatusCode {
        out.log(Level.FINE, "Validating the license File");
        try {
            if (FileUtil.validateFileExtension(name, "LICENSE_FILE", "xml", 1000L, new String[] { "xml" }, null,
                            "^[a-zA-Z0-9.\\-_ ()@]{0,255}$") && xmlParser.isComponentPresent(componentName)
                            && xmlParser.getProductType(componentName).equalsIgnoreCase("MSSP")) {
                // Runs only after the file and product type are accepted. For example, 12
                // technicians in use against 10 purchased gives 70016.
                if (OnPremMSSPTechnicianUtil.isTechnicianPricingEnabled() && isExcessTechniciansInUse(licenseFile)) {
                    out.log(Level.INFO, "MSSPLicenseHandler.validateLicense() - Less resources purchased");
                    throw BaseStatusCode.getBaseStatusCode(70016);
                }
                return;
            }
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            out.log(Level.SEVERE, "Error Occurred in MSSPLicenseHandler.validateLicense()", e);
        }
        out.log(Level.INFO, "MSSPLicenseHandler.validateLicense() - Invalid MSSP License File");
        throw BaseStatusCode.getBaseStatusCode(70001);
    }

    /**
     * The IDs are declared outside the try so the failure log can include them; they stay null if
     * reading the details fails first. Status codes from MSSPLicenseUtil pass through unchanged,
     * and any other failure becomes 70014.
     */
    private static void registerWithLicenseServer(LicenseXMLParser xmlParser) throws BaseStatusCode {
        String licenseID = null;
        String customerID = null;
        try {
            JSONObject json = xmlParser.getLicenseDetails(componentName);
            licenseID = json.getString("LicenseID");
            customerID = json.getString("CustomerID");
            String license = xmlParser.getLicense();
            out.log(Level.INFO, "Registering license with License Server, LICENSE_ID: {0}, CustomerID: {1}",
                            new Object[] { licenseID, customerID });
            MSSPLicenseUtil.registerWithLicenseServer(licenseID, customerID, license);
        } catch (BaseStatusCode e) {
            throw e;
        } catch (Exception e) {
            OnPremMSSPUtil.log(Level.SEVERE,
                            "MSSPLicenseHandler.registerWithLicenseServer() - Failed to register MSSP License with License Server, LICENSE_ID: {0}, CUSTOMER_ID: {1}",
                            new Object[] { licenseID, customerID }, e);
            throw BaseStatusCode.getBaseStatusCode(70014);
        }
    }

    /**
     * The cache refresh comes last so it reflects the newly applied license. Any exception in this
     * sequence is reported as 70014.
     */
    private static void applyLicense(LicenseXMLParser xmlParser) throws BaseStatusCode {
        try {
            out.log(Level.FINE, "Going to apply MSSP License");
            String license = xmlParser.getComponentLicense(componentName);
            LicenseManager licenseManager = new LicenseManager(componentName, license);
            licenseManager.isValidateLicense();
            licenseManager.applyLicense();
            MSSPLicenseUtil.refreshLicenseDetailsCache();
        } catch (Exception e) {
            out.log(Level.SEVERE, "MSSPLicenseHandler.applyLicense() - Failed to apply MSSP License", e);
            throw BaseStatusCode.getBaseStatusCode(70014);
        }
    }

    /**
     * Validation precedes registration so a rejected file never reaches the license server, and
     * registration precedes local application. Exceptions other than BaseStatusCode, such as a
     * missing FILE key, are only logged, and the method then returns normally.
     */
    public static synchronized void applyLicense(JSONObject fileJson) throws BaseStatusCode {
        try {
            File licenseFile = (File) fileJson.get("FILE");
            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile.getAbsolutePath());
            validateLicense(licenseFile, fileJson.optString("FILE_NAME"), xmlParser);
            registerWithLicenseServer(xmlParser);
            applyLicense(xmlParser);
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            out.log(Level.SEVERE, "Error Occurred in MSSPLicenseHandler.applyLicense()", e);
        }
    }
    
    /**
     * Technicians are disabled before the free file is validated. Every exception, including
     * status codes, is logged at WARNING and not rethrown.
     */
    public static synchronized void applyMSSPFreeLicense() {
        try {
            if (OnPremMSSPTechnicianUtil.isTechnicianPricingEnabled()) {
                OnPremMSSPTechnicianUtil.disableAllTechnicians();
            }
            File freeLicenseFile = new File(LicenseConstants.DirectoryNameConstants.LIB_DIRECTORY + "Free.xml");
            LicenseXMLParser xmlParser = new LicenseXMLParser(freeLicenseFile.getAbsolutePath());
            validateLicense(freeLicenseFile, freeLicenseFile.getName(), xmlParser);
            applyLicense(xmlParser);
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception occurred in MSSPLicenseHandler.applyFreeLicense", e);
        }
    }

    /**
     * getJSONObject throws if COMPONENT_DETAILS is absent. AMS_EXPIRY_DATE is added only for
     * perpetual licenses. When getAMSExpiryDate returns null, org.json's put removes the key
     * rather than storing a null.
     */
    public static JSONObject getLicenseDetails() {
        JSONObject licenseDetails = new JSONObject();
        JSONObject purchasedLicenseDetails = LicenseManager.getLicenseDetails();
        String expiryDate = purchasedLicenseDetails.optString("EXPIRY_DATE");
        JSONObject allocatedDetails = CommonLicenseUtils.getAllocatedComponentCount();
        licenseDetails.put("COMPONENTS", MSSPLicenseUtil.formatComponentDetails(allocatedDetails, purchasedLicenseDetails.getJSONObject("COMPONENT_DETAILS")));
        licenseDetails.put("LICENSED_TO", purchasedLicenseDetails.optString("LICENSE_TO"));
        licenseDetails.put("EXPIRY_DATE", expiryDate);
        licenseDetails.put("TYPE", purchasedLicenseDetails.optString("LICENSE_TYPE"));
        licenseDetails.put("PRODUCT_VERSION", purchasedLicenseDetails.optString("VERSION"));
        licenseDetails.put("PRODUCT_BUILD_NUMBER", purchasedLicenseDetails.optString("BUILD_NO"));
        if (MSSPLicenseUtil.isPerpertualLicensed(expiryDate)) {
            licenseDetails.put("AMS_EXPIRY_DATE", getAMSExpiryDate(purchasedLicenseDetails));
        }
        return licenseDetails;
    }
    
    /**
     * The AMS entry is stored as a JSON string inside COMPONENT_DETAILS, so it is re-parsed here.
     * Its yyyy-MM-dd Expiry is reformatted as an abbreviated month name, a two-digit day and the
     * year, using the default locale. A missing Expiry returns null, and an unparseable one is
     * logged and also returns null.
     */
    private static String getAMSExpiryDate (JSONObject purchasedLicenseDetails) {
        try {
            String amsExpiryDate = null;
            JSONObject componentDetails = purchasedLicenseDetails.has("COMPONENT_DETAILS") 
                    ? purchasedLicenseDetails.getJSONObject("COMPONENT_DETAILS") : new JSONObject();
            JSONObject amsObject = componentDetails.has("AMS") 
                    ? new JSONObject(componentDetails.optString("AMS", (new JSONObject()).toString())) : new JSONObject();
            amsExpiryDate = amsObject.has("Expiry") ? (String) amsObject.get("Expiry") : null;
            if (amsExpiryDate == null) {
                return null;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date expiryDate = sdf.parse(amsExpiryDate);
            amsExpiryDate = new SimpleDateFormat("MMM dd, yyyy").format(expiryDate.getTime());
            return amsExpiryDate;
        } catch(ParseException e) {
            out.log(Level.SEVERE, "MSSPLicenseHandler.getAMSExpiryDate() - Exception Occurred in Parsing amsExpiryDate ", e);
        }
        return null;
    }

    /**
     * The purchased count arrives as a string; a non-numeric value throws, which validateLicense
     * reports as 70001. The comparison is strictly greater, so 10 technicians in use against 10
     * purchased is not an excess.
     */
    public static boolean isExcessTechniciansInUse(File licenseFile) throws Exception {
        JSONObject componentDetails = MSSPLicenseUtil.getNewLicenseComponentDetails(licenseFile);
        Long purchasedCount = Long.parseLong(componentDetails.getString("NumberOfTechnicians"));
        Long usedTechniciansCount = OnPremMSSPTechnicianUtil.getUsedTechniciansCount();
        return usedTechniciansCount.compareTo(purchasedCount) > 0;
    }
}
