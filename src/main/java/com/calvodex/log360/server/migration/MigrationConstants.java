/*
 * Holds the string keys and names shared by the migration classes. DATA_KEY is the wrapper key
 * under which several of them return their exported settings.
 */
package com.calvodex.log360.server.migration;

public class MigrationConstants {
    /**
     * The mail, port, privacy, notification and proxy migrations put their payload under this
     * constant. RebrandingMigration writes the same text "DATA" as a literal, so changing this
     * value alters those five outputs but not the rebranding one.
     */
    public static final String DATA_KEY = "DATA";
    public static final String TIME_FORMAT_KEY = "TIME_FORMAT";
    public static final String ADS_FEATURES_DATA_KEY = "ADS_FEATURES_DATA";
    public static final String USER_NAME_KEY = "USER_NAME";
    public static final String LOCALE_KEY = "LOCALE";
    public static final String AUTHORIZED_ROLE_KEY = "AUTHORIZED_ROLE";
    public static final String PRODUCT_DELEGATION_DETAILS_KEY = "PRODUCT_DELEGATION_DETAILS";
    public static final String DELEGATION_VS_ROLE_MAP_KEY = "DELEGATION_VS_ROLE_MAP";
    public static final String ROLE_LIST_KEY = "ROLE_LIST";
    public static final String ADS_FEATURES_TABLE = "ADSFeatures";
    public static final String ADS_FEATURES_PRODUCT_ID = "PRODUCT_ID" ;
    public static final String PRODUCT_TAG_NAME_KEY = "PRODUCT_TAG_NAME";
    public static final String FEATURE_NAME_KEY = "FEATURE_NAME";
    public static final String DB_SYNC_MODULE_NAME_KEY = "DB_SYNC_MODULE_NAME";
    public static final String IS_DB_SYNC_ENABLED_KEY = "IS_DB_SYNC_ENABLED";
    public static final String CENTRALISED_TECHNICIAN_FEATURE_NAME = "CENTRALISED_TECHNICIAN_FEATURE";
    public static final String CENTRALISED_TECHNICIAN_FEATURE_LIMITED_NAME = "CENTRALISED_TECHNICIAN_FEATURE_LIMITED";
    public static final String ALL_DELEGATIONS_DATA_KEY = "ALL_DELEGATIONS_DATA";
    public static final String ALL_COMPONENT_ROLES_DATA_KEY = "ALL_COMPONENT_ROLES_DATA";
    public static final String ELA_PRODUCT_TAG = "ELA";
}
