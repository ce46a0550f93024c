/*
 * Collects the table names, column and JSON keys, and numeric codes shared by device management:
 * allocation settings, auto-allocation policies, domain, workgroup and OU mappings, and device
 * records. Nested classes group the codes for component type, device source, device type and
 * status. ObjectType converts between the WORKGROUP, OU and DOMAIN strings and their integer
 * codes, falling back to DOMAIN for anything unmatched.
 */
package com.calvodex.log360.server.devicemanagement;

public class DeviceManagementConstants
{
    public static final String DEVICE_MANAGEMENT_API = "DEVICE_MANAGEMENT";

    /**
     * Table names used by device management, grouped ahead of the column and JSON keys below.
     */
    public static final String DEVICE_ALLOCATION_SETTINGS_TABLE = "LOG360DeviceAllocationSettings";
    public static final String PRODUCT_COMPONENTS = "ADSProductComponents";
    public static final String LOG360_COMPONENTS_DETAILS = "LOG360ComponentsDetails";
    public static final String COMP_VS_DOMAIN_TABLE = "LOG360ComponentDomainMapping";
    public static final String AUTO_ALLOCATION_POLICY_TABLE = "LOG360DeviceAutoAllocationPolicy";
    public static final String AA_POLICY_VS_COMPONENT_TABLE = "LOG360AAPolicyVsComponent";
    public static final String AA_POLICY_VS_OBJECT = "LOG360AAPolicyVsObject";
    public static final String ADS_DOMAIN_CONFIGURATION = "ADSDomainConfiguration";
    public static final String WORKGROUP_COMPUTER_DETAILS = "LOG360WorkgroupComputerDetails";
    public static final String OU_CONTAINER_GENERAL_DETAILS = "LOG360OuContainerGeneralDetails";
    public static final String WORKGROUP_CONFIGURATION = "LOG360WorkgroupConfiguration";
    public static final String ADS_PRODUCTS_TABLE = "ADSProducts";
    public static final String ADS_PRODUCT_DETAILS_TABLE = "ADSProductDetails";
    public static final String DEVICES_TABLE = "LOG360Devices";
    public static final String DEVICE_STATUS_TABLE = "LOG360DeviceStatus";
    public static final String DELETED_DEVICE_TABLE = "LOG360DeletedDevices";

    /**
     * Keys for auto-allocation policies and components, where each constant's value equals its own
     * name.
     */
    public static final String POLICY_ID = "POLICY_ID";
    public static final String POLICY_NAME = "POLICY_NAME";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String HAS_CHILD_COMPONENTS = "HAS_CHILD_COMPONENTS";
    public static final String IS_DISTRIBUTED = "IS_DISTRIBUTED";
    public static final String TYPE = "TYPE";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String IS_DEFAULT = "IS_DEFAULT";
    public static final String DEVICE_COUNT_LIMIT = "DEVICE_COUNT_LIMIT";
    public static final String COMP_STORAGE_LIMIT = "COMP_STORAGE_LIMIT";
    public static final String IS_DEVICE_COUNT_ENABLED = "IS_DEVICE_COUNT_ENABLED";
    public static final String IS_MAPPING_ENABLED = "IS_MAPPING_ENABLED";

    /**
     * WORKGROUP, DOMAIN and OU also serve as the string forms that ObjectType.getObjectType
     * matches and returns.
     */
    public static final String WORKGROUP = "WORKGROUP";
    public static final String DOMAIN = "DOMAIN";
    public static final String OU = "OU";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String CATEGORY_NAME = "CATEGORY_NAME";
    public static final String CATEGORY_TYPE = "CATEGORY_TYPE";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    /**
     * This is a table name placed among the keys, and it pairs with WORKGROUP_COMPUTER_DETAILS
     * above.
     */
    public static final String DOMAIN_COMPUTER_DETAILS = "LOG360DomainComputerDetails";
    public static final String NAME = "NAME";
    public static final String DISTINGUISHEDNAME = "DISTINGUISHEDNAME";
    public static final String COMPONENT_ID = "COMPONENT_ID";
    public static final String CHILD_COMPONENT_ID = "CHILD_COMPONENT_ID";
    public static final String DOMAIN_ID = "DOMAIN_ID";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String DOMAIN_FLAT_NAME = "DOMAIN_FLAT_NAME";
    public static final String DOMAIN_DNS_NAME = "DOMAIN_DNS_NAME";
    public static final String DEFAULT_NAMING_CONTEXT = "DEFAULT_NAMING_CONTEXT";

    public static final String DEVICE_COUNT = "DEVICE_COUNT";
    public static final String STORAGE_SIZE_GB = "STORAGE_SIZE_GB";
    /**
     * OPERATINGSYSTEM and OS are separate keys, so using the wrong one reads a different field.
     */
    public static final String OPERATINGSYSTEM = "OPERATINGSYSTEM";
    public static final String OS = "OS";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String PRODUCT_SEQ_NUMBER = "PRODUCT_SEQ_NUMBER";
    public static final String TAG_NAME = "TAG_NAME";
    public static final String IS_INTEGRATED = "IS_INTEGRATED";
    public static final String IS_PARENT_COMPONENT = "IS_PARENT_COMPONENT";
    public static final String STATUS = "STATUS";
    public static final String IS_SUPPORTED = "IS_SUPPORTED";
    public static final String HANDLER_CLASS = "HANDLER_CLASS";

    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String DEVICE_NAME = "DEVICE_NAME";
    public static final String DEVICE_SOURCE_ID = "DEVICE_SOURCE_ID";
    public static final String DNS_NAME = "DNS_NAME";
    /**
     * IPADDRESS, IP_ADDRESS and HOST_IPADDRESS are three distinct keys that differ only in
     * spelling.
     */
    public static final String IPADDRESS = "IPADDRESS";
    public static final String IP_ADDRESS = "IP_ADDRESS";
    public static final String HOST_IPADDRESS = "HOST_IPADDRESS";
    public static final String STATUS_CODE = "STATUS_CODE";
    public static final String IS_AUTOMATIC = "IS_AUTOMATIC";
    
    public static final String WORKGROUP_ID = "WORKGROUP_ID";
    public static final String WORKGROUP_NAME = "WORKGROUP_NAME";
    
    public static final String OBJECTROOT_DN = "OBJECTROOT_DN";
    public static final String OBJECT_LIST = "OBJECT_LIST";
    public static final String OS_TYPE = "OS_TYPE";

    public static final String KEY = "KEY";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String SEVERITY = "SEVERITY";
    public static final String PRIORITY = "PRIORITY";

    public static final String TOTAL_DEVICE_COUNT = "TOTAL_DEVICE_COUNT";

    public static final String DETAILS = "DETAILS";

    /**
     * STORAGE_LIMIT is zero and MAX_DEVICE_COUNT_LIMIT is 1000. Both are longs, so comparisons
     * with int counts widen to long.
     */
    public static final long STORAGE_LIMIT = 0l;
    public static final long MAX_DEVICE_COUNT_LIMIT = 1000l;

    /**
     * The fully qualified name of the default auto-allocation handler is kept as a string. Moving
     * or renaming that class does not break compilation here, so this value must be updated by
     * hand.
     */
    public static final String DEFAULT_HANDLER = "com.calvodex.log360.server.devicemanagement.autoallocation.DefaultAutoAllocationHandler";

    /**
     * Integer codes 1 to 3 for how a product component is deployed: standalone, or the admin or
     * managed server of a distributed setup.
     */
    public static class ProductComponentType {
        public final static int STANDALONE                  = 1;
        public final static int DISTRIBUTED_ADMIN_SERVER    = 2;
        public final static int DISTRIBUTED_MANAGED_SERVER  = 3;
    }

    /**
     * Integer codes 1 to 4 recording how a device came to be added.
     */
    public static class DeviceSource
    {
        public final static int LOG360_MANUAL_ALLOCATION = 1;
        public final static int LOG360_USER_AUTO_ALLOCATION = 2;
        public final static int LOG360_AUTO_ALLOCATION = 3;
        public final static int ADDED_BY_CHILD_PRODUCT = 4;
    }

    /**
     * Long device-type codes, where ALL (-1) and UN_ALLOCATED (-2) are negative and cannot clash
     * with the positive type codes.
     */
    public static class DeviceType
    {
        public final static long ALL = -1L;
        public final static long UN_ALLOCATED = -2L;

        public final static long WINDOWS_SERVERS = 2561L;
        public final static long WINDOWS_WORKSTATION = 2576L;
        public final static long NON_WINDOWS = 2817L;
        public final static long DOMAIN_CONTROLLER = 101L;

    }

    /**
     * Long status codes, where ALL (-1) matches DeviceType.ALL, ALLOCATED is 0 and DISABLED is 2,
     * and no code for 1 is declared here.
     */
    public static class StatusCodes
    {
        public static final long ALL = -1L;
        public static final long ALLOCATED = 0L;
        public static final long DISABLED = 2L;
    }

    /**
     * Enum form of the DOMAIN and WORKGROUP category keys, which unlike ObjectType has no OU
     * entry.
     */
    public enum CategoryType
    {
        DOMAIN, WORKGROUP
    }

    /**
     * Integer codes for object types, with two overloads that convert in each direction.
     */
    public static class ObjectType
    {
        public final static int DOMAIN = 1;
        public final static int WORKGROUP = 2;
        public final static int OU = 3;

        /**
         * Matches exactly and is case-sensitive: WORKGROUP gives 2, OU gives 3, and anything else,
         * including ou or DOMAIN, gives 1. A null type throws NullPointerException from the string
         * switch.
         */
        public static int getObjectType(String type)
        {
            switch (type) {
                case DeviceManagementConstants.WORKGROUP:
                    return WORKGROUP;
                case DeviceManagementConstants.OU:
                    return OU;
                default:
                    return DOMAIN;
            }
        }

        /**
         * The reverse mapping gives WORKGROUP for 2 and OU for 3. Every other value, such as 0 or
         * 7, gives DOMAIN, so an unknown code comes back as 1 after a round trip.
         */
        public static String getObjectType(int type)
        {
            switch (type) {
                case WORKGROUP:
                    return DeviceManagementConstants.WORKGROUP;
                case OU:
                    return DeviceManagementConstants.OU;
                default:
                    return DeviceManagementConstants.DOMAIN;
            }
        }
    }

    /**
     * Declared after the nested classes but used like the other string keys, and its value equals
     * its name.
     */
    public static final String IS_EXCLUDE_CHILD = "IS_EXCLUDE_CHILD";
}
