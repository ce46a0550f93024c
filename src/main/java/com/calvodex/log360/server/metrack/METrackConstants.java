/*
 * Holds the table names, column names and value strings that the METrack trackers and upload code
 * share, grouped into nested classes for compliance, global search and request tracking. Only
 * string constants are declared here, with no logic. Several names come in pairs that differ only
 * in case, such as WIDGET_NAME and WIDGET_NAME_COLUMN. Code that chooses between them must match
 * the exact column spelling of the table it writes, because a column is found by its name.
 */
package com.calvodex.log360.server.metrack;

public class METrackConstants {
    /**
     * Technician Management Table & Fields
     */
    public static final String METRACKER_TECH_MANAGEMENT_TABLE = "METrackerTechnicianManagement";
    public static final String TECHNICIAN_VIEW_COUNT = "VIEW_COUNT";
    public static final String TECHNICIAN_ADD_COUNT = "ADD_COUNT";
    public static final String TECHNICIAN_MODIFY_COUNT = "MODIFY_COUNT";
    public static final String TECHNICIAN_DELETE_COUNT = "DELETE_COUNT";
    public static final String TECHNICIAN_STATUS_UPDATE_COUNT = "STATUS_UPDATE_COUNT";

    /**
     * Dashboard Templates Table
     */
    public static final String METRACKER_DASHBOARD_TEMPLATES = "METrackerDashboardTemplates";
    /**
     * DashboardWidgetUsageTracker uses this as the table for its widget rows.
     */
    public static final String METRACKER_DASHBOARD_WIDGETS = "METrackerDashboardWidgets";

    /**
     * Not the same string as GlobalSearchConstants.TAB_NAME, which is upper case; the global
     * search tracker uses the nested one.
     */
    public static final String TAB_NAME = "Tab_Name";
    public static final String TEMPLATE_NAME = "TEMPLATE_NAME";
    public static final String WIDGET_NAME = "WIDGET_NAME";
    /**
     * This mixed-case form sits beside WIDGET_NAME. The dashboard widget tracker writes the
     * upper-case WIDGET_NAME and PRODUCT_NAME column names, which it declares in its own fields
     * with the same values.
     */
    public static final String WIDGET_NAME_COLUMN = "Widget_Name";
    public static final String TAB_COUNT = "Tab_Count";
    public static final String COUNT = "COUNT";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String PRODUCT_NAME_COLUMN = "Product_Name";
    /**
     * DASHBOARD_TABS and DASHBOARD_WIDGETS have the same values as the form names that
     * METrackScheduler passes to addRecords, though the scheduler writes those names as literals.
     */
    public static final String DASHBOARD_TABS = "Dashboard_Tabs";
    public static final String DASHBOARD_WIDGETS = "Dashboard_Widgets";
    public static final String DOMAIN_CONFIG_TABLE = "ADSDomainConfiguration";
    /**
     * SimpleDateFormat-style pattern with a 24-hour clock and millisecond precision.
     */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String ROLE = "ROLE";
    public static final String ORIGIN = "ORIGIN";
    public static class ComplianceConstants{
        /**
         * Compliance Report Table & Fields
         */
        public static final String METRACKER_COMPLIANCE_TABLE = "METrackerCompliance";
        public static final String COMPLIANCE_NAME = "COMPLIANCE_NAME";
        public static final String COMPLIANCE_COUNT = "COMPLIANCE_COUNT";
        public static final String COMPLIANCE_DIRECT_EXPORT_COUNT = "COMPLIANCE_DIRECT_EXPORT_COUNT";
        public static final String COMPLIANCE_RUN_ANALYSIS_COUNT = "COMPLIANCE_RUN_ANALYSIS_COUNT";
        public static final String COMPLIANCE_UNABLE_TO_VERIFY_COUNT = "COMPLIANCE_UNABLE_TO_VERIFY_COUNT";
        public static final String COMPLIANCE_CONFIGURED_SOURCES = "COMPLIANCE_CONFIGURED_SOURCES";
        public static final String MAXIMUM_OU_COUNT = "MAXIMUM_OU_COUNT";
        public static final String DOMAINS_COUNT = "DOMAINS_COUNT";
        public static final String SOURCE_COUNT = "SOURCE_COUNT";
        public static final String COMPLIANCE_SCHEDULE_TYPE = "COMPLIANCE_SCHEDULE_TYPE";
        public static final String COMPLIANCE_SCHEDULE_FORMAT = "COMPLIANCE_SCHEDULE_FORMAT";
        public static final String COMPLIANCE_ANALYZER_SCHEDULE_TIME = "COMPLIANCE_ANALYZER_SCHEDULE_TIME";
        public static final String COMPLIANCE_ANALYZER_SCHEDULE_FREQUENCY = "COMPLIANCE_ANALYZER_SCHEDULE_FREQUENCY";
        public static final String ANALYZER_VIEW_COUNT= "ANALYZER_PAGE_VIEW_COUNT";
    }

    /**
     * Column and value names for the global search usage table, which GlobalSearchUsageTracker
     * reads and writes.
     */
    public static class GlobalSearchConstants {
        /**
         * Global Search Usage Table & Fields
         */
        public static final String METRACKER_GLOBAL_SEARCH_USAGE_TABLE = "MetrackerGlobalSearchUsage";
        public static final String EVENT_TYPE = "EVENT_TYPE";
        public static final String TAB_NAME = "TAB_NAME";
        public static final String COUNT = "COUNT";
        /**
         * A separate name from COUNT; the global search tracker reads and writes only COUNT.
         */
        public static final String COUNT_FIELD = "COUNT_field";
        /**
         * Not a column name but a value for EVENT_TYPE, which the tracker sets for favourite
         * updates.
         */
        public static final String ONCLICK_RESULT = "ONCLICK_RESULT";
    }

    public static class RequestConstants{
        public static final String METRACKER_MSSP_ORIGINATED_SESSIONS = "METrackerMSSPOriginatedSessions";
        public static final String SESSION_ID = "SESSION_ID";
    }

}
