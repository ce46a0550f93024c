/*
 * String keys, file names, formats and numeric codes shared by the MSSP license code, grouped into
 * nested classes by purpose. Most strings are names: JSON fields, XML attributes, or PARAM_NAME
 * keys in FwMSSPLicenseParams, whose stored values hold the license server URL and its endpoint
 * paths. LicenseServerAPI maps a LicenseActions code to its endpoint by reading those parameters
 * through CommonLicenseUtils.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.File;

public class LicenseConstants {
    static final String LICENSE_DETAILS = "LicenseDetails";
    /**
     * JSON key read from LicenseManager's details by getExpiryDate; the value EXPIRY_DATE_NEVER
     * below is compared against it ignoring case.
     */
    static final String EXPIRY_DATE = "EXPIRY_DATE";
    static final String EXPIRY_DATE_NEVER = "Never";
    static final String COMPONENT_DETAILS = "COMPONENT_DETAILS";
    /**
     * Used both as the attribute read from the license XML by getLicenseID and as the field name
     * sent to the token endpoint.
     */
    static final String LICENSE_ID = "LicenseID";
    static final String CUSTOMER_ID = "CustomerID";
    static final String FILE_ENCRYPT_DECRYPT = "FILE_ENCRYPT_DECRYPT";
    static final String NON_ALLOCATED_COMPONENTS = "NON_ALLOCATED_COMPONENTS";
    /**
     * SimpleDateFormat pattern that getExpiryDate uses with the JVM default locale, so month
     * abbreviations in the stored value must match that locale.
     */
    static final String EXPIRY_DATE_FORMAT = "MMM dd, yyyy";
    static final String LOCALE = "LOCALE";
    public static final String CLIENT_LICENSE_DETAILS = "CLIENT_LICENSE_DETAILS";
    static final String STATUS = "STATUS";
    static final String SUCCESS = "SUCCESS";

    /**
     * This class will have constants for DirectoryNames referred
     */
    public static class DirectoryNameConstants {
        /**
         * Both paths are computed once, at class initialisation, from the server.home system
         * property. Each ends with a separator, so a file name can be appended directly, as
         * getLicenseID does.
         */
        public static final String LIB_DIRECTORY = System.getProperty("server.home") + File.separator + "lib" + File.separator;
        public static final String BIN_DIRECTORY = System.getProperty("server.home") + File.separator + "bin" + File.separator;
    }

    /**
     * This class will have constants for license file names
     */
    public static class LicenseFileNameConstants {
        public static final String ADVENTNET_LICENSE = "AdventNetLicense.xml";
        public static final String CLIENT_FREE_LICENSE = "ClientFreeLicense.xml";
        public static final String FREE_LICENSE = "Free.xml";
        public static final String TEMP_LICENSE = "TempLicense.xml";
        public static final String GENERATED_CLIENT_LICENSE = "GeneratedClientLicense.xml";
    }

    /**
     * This class will have constants for License Actions related
     */
    public static class LicenseActions {
        /**
         * Action codes passed to postToLicenseServer and resolved by getLicenseAPIEndPoint.
         * REGISTER alone is sent with a scope and without token fields.
         */
        public static final int NEW = 1;
        public static final int UPGRADE = 2;
        public static final int REMOVE = 3;
        public static final int REGISTER = 4;
        public static final int DOWNLOAD = 5;
    }

    /**
     * This class will have constants for License Server params
     */
    public static class LicenseServer {
        public static final String LICENSE_SERVER_URL = "LICENSE_SERVER_URL";
        public static final String UNIQUE_KEY = "LICENSE_SERVER_ACCESS_KEY";
        public static final String SUB_LICENSE_ID = "SubLicenseID";
        public static final String PURCHASED_LICENSE_ID = "PurchasedLicenseID";
        /**
         * PARAM_NAME under which LicenseCredentialHandler records the ID of the credential that
         * holds the unique key.
         */
        public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
        public static final String LICENSE_SERVER_DATE_FORMAT = "yyyy-MM-dd";
        public static final String DEFAULT_DATEPICKER_FORMAT = "dd/MM/yyyy";
        public static final String API_KEY_FROM_DB = "LICENSE_SERVER_API_KEY";
    }

    /**
     * This class will have constants for License Server response
     */
    public static class LicenseServerResponse {
        /**
         * Field names read from license server replies.
         */
        public static final String RESPONSE_CODE = "ResponseCode";
        public static final String UNIQUE_KEY = "UniqueKey";
        public static final String CODE = "Code";
        public static final String EXPIRY_DATE = "ExpiryDate";
        public static final String SUB_LICENSE_ID = "SubLicenseID";
        public static final String NEW_SUB_LICENSE_ID = "NewSubLicenseID";
        public static final String DOWNLOAD_URL = "DownloadUrl";
        public static final String ERROR_MSG = "ErrorMessage";
        public static final String RESULT = "Result";
    }

    /**
     * This class will have constants for License Server response codes
     */
    public static class LicenseServerResponseCodes {
        public static final String LICENSE_REGISTRATION_FAILED = "0";
        public static final String LICENSE_REGISTRATION_SUCCESSFUL = "1";
        public static final String LICENSE_ALREADY_REGISTERED = "3";
    }

    /**
     * This class will have constants for License Server Constants
     */
    public static class LicenseServerConstants {
        /**
         * The same scope is sent both at registration and when exchanging the refresh token for an
         * access token.
         */
        public static final String SCOPE_VALUE = "me.license.sublicense";
        static final String SCOPE = "scope";
        /**
         * JSON field names in the token request body built by createAccessToken.
         */
        static final String REFRESH_TOKEN = "refreshToken";
        static final String ACCESS_TOKEN = "accessToken";
        /**
         * A single timeout value passed to OAuthUtil.handleAPIRequest for registration,
         * sub-license actions and token requests alike.
         */
        static final int TIMEOUT = 180000;
    }

    /**
     * This class will have constants for License Server API
     */
    static class LicenseServerAPI {
        /**
         * Each value is a PARAM_NAME in FwMSSPLicenseParams and not a path; the stored path is
         * appended to the LICENSE_SERVER_URL value.
         */
        public static final String REGISTER_API = "LICENSE_SERVER_REGISTER_API";
        public static final String GET_ACCESS_TOKEN_API = "LICENSE_SERVER_GET_ACCESS_TOKEN_API";
        public static final String GENERATE_SUB_LICENSE_API = "LICENSE_SERVER_GENERATE_SUB_LICENSE_API";
        public static final String UPDATE_SUB_LICENSE_API = "LICENSE_SERVER_UPDATE_SUB_LICENSE_API";
        public static final String REMOVE_SUB_LICENSE_API = "LICENSE_SERVER_REMOVE_SUB_LICENSE_API";
        public static final String GET_SUB_LICENSE_API = "LICENSE_SERVER_GET_SUB_LICENSE_API";

        /**
         * Every call reads the database. Any code outside the five LicenseActions values throws
         * status code 9002.
         */
        static String getLicenseAPIEndPoint(int actionType) throws BaseStatusCode {
            switch (actionType) {
                case LicenseActions.NEW:
                    return CommonLicenseUtils.getLicenseParamValue(LicenseServerAPI.GENERATE_SUB_LICENSE_API);
                case LicenseActions.UPGRADE:
                    return CommonLicenseUtils.getLicenseParamValue(LicenseServerAPI.UPDATE_SUB_LICENSE_API);
                case LicenseActions.REMOVE:
                    return CommonLicenseUtils.getLicenseParamValue(LicenseServerAPI.REMOVE_SUB_LICENSE_API);
                case LicenseActions.REGISTER:
                    return CommonLicenseUtils.getLicenseParamValue(LicenseServerAPI.REGISTER_API);
                case LicenseActions.DOWNLOAD:
                    return CommonLicenseUtils.getLicenseParamValue(LicenseServerAPI.GET_SUB_LICENSE_API);
                default:
                    throw BaseStatusCode.getBaseStatusCode(9002);
            }
        }
    }

    public static class ClientLicenseAPI {
        public static final String APPLY_FREE_CLIENT_LICENSE = "APPLY_FREE_CLIENT_LICENSE";
    }

    public static class ClientComponentsLicenseStatus {
        public static final int TRIAL = 0;
        public static final int EXPIRED = 1;
        public static final int FAILED = 2;
        public static final int APPLIED = 3;
        public static final int REGISTERED = 4;
        public static final int COMPONENT_DOWN = 5;
    }

    public static class LicensePropertyConstants {
        public static final String GROUP_ID = "GroupID";
    }

}
