/*
 * Gathers string constants in three nested holders: names of tables, names of their columns, and
 * shared keys and values such as tags, menu kinds, status and url. Being static final Strings,
 * they are compile-time constants that the compiler copies into each class that uses them, so a
 * changed value only reaches callers that are recompiled.
 */
package com.calvodex.log360.server.util;

public class ConfigurationConstants {

    /**
     * Values are case-sensitive and their case does not always follow the constant names, for
     * example LOG360 in the first two but Log360 in the next three, so refer to the constant
     * rather than retyping the text.
     */
    public static class TABLE_NAMES {

        // Module level properties table names
        public static final String LOG360CONFIGTABROUTEDETAILS = "LOG360ConfigTabRouteDetails";
        public static final String LOG360CONFIGTABMODULES = "LOG360ConfigTabModules";

        public static final String LOG360CHILDAPPPATHDETAILS = "Log360ChildAppPathDetails"; // No I18N
        public static final String LOG360CHILDAPPPATHPARAMS = "Log360ChildAppPathParams"; // No I18N

        public static final String LOG360REDIRECTABLETABLEDETAILS = "Log360RedirectableTableDetails";

        public static final String ADSLAYOUTTABSVSPRODUCTS = "ADSLayoutTabsVsProducts";  // No I18N
        public static final String ADSPRODUCTS = "ADSProducts";  // No I18N
        public static final String ADSFEATUREVERSIONS = "ADSFeatureVersions";  // No I18N
        public static final String ADSTABTEMPLATESVSPRODUCTMAPPING = "ADSTabTemplatesVsProductMapping"; // No I18N

    }

    /**
     * Each value here equals its own constant's name.
     */
    public static class COLUMN_NAMES {
        // Module level properties column names
        public static final String MODULE_ID = "MODULE_ID";
        public static final String MENU_DISPLAY_NAME = "MENU_DISPLAY_NAME";
        public static final String MODULE_NAME = "MODULE_NAME";
        public static final String TAB_ID = "TAB_ID";
        public static final String PATH_ID = "PATH_ID";
        public static final String ROUTE_NAME = "ROUTE_NAME";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String PATH = "PATH"; // No I18N
        public static final String PARAMETER = "PARAMETER"; // No I18N
        public static final String TABLE_NAME = "TABLE_NAME"; // No I18N
        public static final String FEATURE_NAME = "FEATURE_NAME"; // No I18N
    }

    /**
     * PRODUCTID here is a different string from the column name PRODUCT_ID, so the two are not
     * interchangeable.
     */
    public static class COMMON_CONSTANTS {
        public static final String GET_URI_RESPONSE = "GET_URI_RESPONSE"; // No I18N
        public static final String HASDROPDOWN = "hasDropdown"; // No I18N
        public static final String TAG_NAME = "TAG_NAME"; // No I18N
        public static final String SUB_MENU = "SUB_MENU"; // No I18N
        public static final String LHS_MENU = "LHS_MENU"; // No I18N
        public static final String STATUS = "status"; // No I18N
        public static final String URL = "url"; // No I18N

        public static final String PRODUCT_TAB_DETAILS = "productTabDetails"; //No I18N
        public static final String PRODUCTID = "PRODUCTID"; //No I18N
    }

}
