/*
 * Holds the shared string keys for the dashboard code. Some are JSON and Properties field names
 * that Log360DashboardAdapter reads and writes. The rest are dotted message keys for widget error
 * and empty-state texts, most of them paired as a message and a sub-message.
 */
package com.calvodex.log360.server.dashboard;

public class DashboardConstants {

    /**
     * The adapter fills this field with the parent app for products that need to know who sent the
     * request.
     */
    public static final String SOURCE = "SOURCE";
    public static final String SELECTED_COMPONENT = "SELECTED_COMPONENT";
    /**
     * Differs from SELECTED_COMPONENT: the adapter reads the chosen component under
     * SELECTED_COMPONENT and passes it on under this key.
     */
    public static final String SELECTED_PROD_COMP = "selectedProdComp";
    /**
     * Used as both the server and the client value of the extra domain-list entry the adapter adds
     * for workgroup products.
     */
    public static final String WORKGROUP_SERVERS = "Workgroup Servers";

    public static final String SERVER_VALUE = "SERVER_VALUE";
    public static final String CLIENT_VALUE = "CLIENT_VALUE";
    /**
     * This request flag picks the branch in customizeWidgetLoadRequest. For multi-component
     * products the adapter also sets it to true in the API properties.
     */
    public static final String IS_FW_DASHBOARD="isFwDashboardRequest";

    /**
     * From here on, each constant is a message key rather than a field name.
     */
    public static final String WORKGROUP_SERVERS_NOT_FOUND = "ads.dashboard.widget.workgroup_servers_not_found";
    public static final String WORKGROUP_SERVERS_SUB_MESSAGE = "ads.dashboard.widget.workgroup_sub_message";
    public static final String DOMAIN_NOT_FOUND_MESSAGE = "ads.restapi.error.domain_not_found";
    public static final String DOMAIN_NOT_FOUND_SUB_MESSAGE = "ads.dashboard.nodomain.errorhandler.text";
    public static final String CLOUD_ACCOUNT_INCORRECT = "ads.dashboard.error.cloud_account_incorrect";
    public static final String CLOUD_ACCOUNT_SUBMESSAGE = "ads.dashboard.cloud_error_sub_message";
    public static final String NO_MANAGED_SERVERS_FOUND = "ads.dashboard.error.no_managed_servers_found";
    public static final String DOMAIN_NOT_CONFIGURED="ads.error.domain.config.message";
    public static final String DOMAIN_NOT_CONFIGURED_SUB_MESSAGE="ads.error.domain.config.submessage";
    public static final String TENANT_NOT_CONFIGURED="ads.error.tenant.config.message";
    public static final String TENANT_NOT_CONFIGURED_SUB_MESSAGE="ads.error.tenant.config.submessage";
    public static final String EXCHANGE_NOT_CONFIGURED="ads.error.exchange.config.message";
    public static final String EXCHANGE_NOT_CONFIGURED_SUB_MESSAGE="ads.error.exchange.config.submessage";
    public static final String CLOUD_NOT_CONFIGURED="ads.error.cloud.config.message";
    public static final String CLOUD_NOT_CONFIGURED_SUB_MESSAGE="ads.error.cloud.config.submessage";
    public static final String LIMITED_FEATURE_SUPPORT="ads.dashboard.widget_unsupported_in_limited_version";
    public static final String ACCESS_DENIED_MESSAGE = "ads.dashboard.widget.access_denied_message";
    public static final String ACCESS_DENIED_SUB_MESSAGE = "ads.dashboard.widget.access_denied_sub_message";
    public static final String USER_NOT_AUTH_MESSAGE = "ads.dashboard.widget.user_not_auth_message";
    public static final String USER_NOT_AUTH_SUB_MESSAGE = "ads.dashboard.widget.user_not_auth_sub_message";
    public static final String UNSUPPORTED_SOURCE = "ads.dashboard.common.unsupported_source";
}
