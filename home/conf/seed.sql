-- The rows a first start needs, loaded once after schema.sql on a cold start.

-- ---------------------------------------------------------------- products
-- This product (its name is product.name of conf/product.conf) and the products it integrates
-- with that the code names. EventLog Analyzer is product 3, the product whose device allocation
-- DeviceAllocationManagementMigration exports.

INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, TAG_NAME, IS_PRIMARY_PRODUCT, PRIORITY_ID, IS_ENABLED) VALUES
    (1, 'CalvoDex Log360', 'Log360', 'LOG360', TRUE, 1, TRUE),
    (2, 'CalvoDex ADAudit Plus', 'ADAudit Plus', 'ADAP', FALSE, 2, TRUE),
    (3, 'CalvoDex EventLog Analyzer', 'EventLog Analyzer', 'ELA', FALSE, 3, TRUE),
    (4, 'CalvoDex Log360 UEBA', 'Log360 UEBA', 'LOG360UEBA', FALSE, 4, TRUE),
    (5, 'CalvoDex Office365 Manager Plus', 'Office365 Manager Plus', 'O365', FALSE, 5, TRUE);

INSERT INTO ADSProductInfos (PRODUCT_ID, GUID, INSTALLATION_PRODUCT_NAME, IS_ACTIVATED, IS_VISIBLE, SHOW_SPLASHSCREEN) VALUES
    (1, NULL, 'LOG360', TRUE, TRUE, TRUE),
    (2, '{B4E87CC6-F195-4CFE-92A2-8439FC3716C9}', 'ADAP', TRUE, TRUE, TRUE),
    (3, NULL, 'ELA', TRUE, TRUE, TRUE);

INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES
    (1, 'INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL', 'com.calvodex.log360.client.admin.IntegrationChangeListenerImpl'),
    (1, 'COMPLIANCE_IMPL', 'com.calvodex.log360.server.compliance.ComplianceImpl'),
    (1, 'NOTIFIERS', 'com.calvodex.ads.fw.notifications.impl.FreeSpaceNotifier,com.calvodex.log360.server.notifications.ESNodeDiskStatusNotifier,com.calvodex.log360.server.notifications.ESRecoveryStatusNotifier,com.calvodex.log360.server.notifications.UnallocatedDevicesNotifier,com.calvodex.log360.client.admin.notification.impl.ManagedElARemovedNotifier'),
    (1, 'HIDE_CONFIGURATION_TAB', 'false'),
    (1, 'DEFAULT_ADMIN_ALLOWED_URLS', '.*/RestAPI/WC/(DeviceAllocationAPI|AllocationPoliciesAPI)(/.*)?'),
    (1, 'ADMIN_ALLOWED_URLS', '.*/RestAPI/WC/(LogonSettingsAPI|ProductSettingsAPI|ServerSettingsAPI|ProductActivationAPI|DeviceAllocationAPI|AllocationPoliciesAPI|IntegrationSettingsAPI|MSSPIntegrationSettingsAPI|ClientLicenseAPI|MSSPLicenseAPI|OnPremMSSPTechnicianAPI|ClientTechnicianAPI|ConfigurationModuleLoaderAPI|Log360MigrationApi|ChangeDBAPI)(/.*)?');

INSERT INTO ADSCentralizedSettings (UNIQUE_ID, SINGLE_SIGNOUT, SINGLE_CONSOLE) VALUES (1, FALSE, FALSE);

INSERT INTO ADSDownTimeSettings (PRODUCT_ID, IS_ENABLED) VALUES (1, FALSE);

INSERT INTO ADSProductSettings (LOG_LEVEL, SESSION_EXPIRY_TIME, ENABLE_METRACK) VALUES ('INFO', 30, TRUE);

-- ---------------------------------------------------------------- the native actions of the alert router

INSERT INTO NativeActionsLoader (ID, OPERATION, CLASS_NAME) VALUES
    (1, 'SEND_SNMP_TRAP', 'com.calvodex.adk.fw.adapter.SNMPTrapActionAdapter'),
    (2, 'CONFIGURE_GPO_AUDIT_POLICIES', 'com.calvodex.adk.fw.adapter.GPOAuditPolicyActionAdapter'),
    (3, 'CONFIGURE_OBJECT_LEVEL_AUDIT_POLICIES', 'com.calvodex.adk.fw.adapter.ObjectLevelAuditPolicyActionAdapter');

-- ---------------------------------------------------------------- the migration modules (Log360MigrationHandler)

INSERT INTO Log360MigrationModule (MODULE_ID, MODULE_NAME, CLASS_PATH) VALUES
    (1, 'AppsPaneReorder', 'com.calvodex.log360.server.migration.AppsPaneReorderMigration'),
    (2, 'ComplianceConfiguration', 'com.calvodex.log360.server.migration.ComplianceConfigurationMigration'),
    (3, 'ComplianceSchedule', 'com.calvodex.log360.server.migration.ComplianceScheduleMigration'),
    (4, 'ConnectionSettings', 'com.calvodex.log360.server.migration.ConnectionSettingsMigration'),
    (5, 'CustomCompliance', 'com.calvodex.log360.server.migration.CustomComplianceMigration'),
    (6, 'Dashboard', 'com.calvodex.log360.server.migration.DashboardMigrationHandler'),
    (7, 'DatabaseSettings', 'com.calvodex.log360.server.migration.DatabaseSettingsMigration'),
    (8, 'DeviceAllocationManagement', 'com.calvodex.log360.server.migration.DeviceAllocationManagementMigration'),
    (9, 'ESClusterSettings', 'com.calvodex.log360.server.migration.ESClusterSettingsMigration'),
    (10, 'IntegrationSettings', 'com.calvodex.log360.server.migration.IntegrationSettingsMigration'),
    (11, 'LogonSettings', 'com.calvodex.log360.server.migration.LogonSettingsMigration'),
    (12, 'MailServer', 'com.calvodex.log360.server.migration.MailServerMigration'),
    (13, 'Port', 'com.calvodex.log360.server.migration.PortMigrationHandler'),
    (14, 'PrivacySettings', 'com.calvodex.log360.server.migration.PrivacySettingsMigration'),
    (15, 'ProductNotification', 'com.calvodex.log360.server.migration.ProductNotificationMigration'),
    (16, 'ProxyServer', 'com.calvodex.log360.server.migration.ProxyServerMigration'),
    (17, 'Rebranding', 'com.calvodex.log360.server.migration.RebrandingMigration'),
    (18, 'ReverseProxy', 'com.calvodex.log360.server.migration.ReverseProxyMigration'),
    (19, 'SMSServer', 'com.calvodex.log360.server.migration.SMSServerMigration'),
    (20, 'Sync', 'com.calvodex.log360.server.migration.SyncMigration');

-- ---------------------------------------------------------------- device allocation
-- The products whose devices are allocated, and the default policy every component falls back
-- to (1000 devices, the limit DefaultAutoAllocationHandler assumes without a policy; storage
-- limit 5, the one AllocationPoliciesAPI gives every policy).

INSERT INTO LOG360DeviceAllocationSettings (PRODUCT_ID, IS_AUTOMATIC, HAS_CHILD_COMPONENTS, IS_SUPPORTED, HANDLER_CLASS, PRIORITY) VALUES
    (3, FALSE, FALSE, FALSE, 'com.calvodex.log360.server.devicemanagement.autoallocation.ELAAutoAllocationHandler', 1),
    (2, FALSE, FALSE, FALSE, 'com.calvodex.log360.server.devicemanagement.autoallocation.DefaultAutoAllocationHandler', 2);

INSERT INTO LOG360DeviceAutoAllocationPolicy (POLICY_ID, POLICY_NAME, DEVICE_COUNT_LIMIT, COMP_STORAGE_LIMIT, IS_ENABLED, IS_DEVICE_COUNT_ENABLED, IS_MAPPING_ENABLED, IS_DEFAULT, IS_EXCLUDE_CHILD) VALUES
    (1, '-', 1000, 5, TRUE, FALSE, FALSE, TRUE, '{}');

-- ---------------------------------------------------------------- the default admin (admin / admin)

INSERT INTO AaaUser (USER_ID, FIRST_NAME, DESCRIPTION, CREATEDTIME) VALUES (1, 'admin', 'Default administrator', 0);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'admin', 'ADS Authentication');
INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (1, 'ACTIVE');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1);
-- The password "admin", stored as AuthUtil stores passwords (PBKDF2 with HMAC-SHA256, 100000
-- iterations, this salt), the one ChangePasswordHandler resets it to.
INSERT INTO AaaPassword (ACCOUNT_ID, PASSWORD, SALT, ALGORITHM) VALUES
    (1, 'icNIU5vxjDAb/fMbyG7r5IgCvTzuNsfgRdj04leRsYs=', 'STkuzBcvuKJHNU3b+6GbrQ==', 'PBKDF2WithHmacSHA256');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'Admin'), (2, 'Operator');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 1);
INSERT INTO ADSPersonalizeSettings (USER_ID, ENABLE_FORGOT_PWD, DATE_TIME_FORMAT) VALUES (1, FALSE, 'MMM dd, yyyy HH:mm:ss');

-- ---------------------------------------------------------------- the web client's tabs (ADSRoleHandler)
-- The tabs the code names: the admin has all of them, an operator the reports and compliance.

INSERT INTO ADSAAATabs (TAB_ID, TAB_NAME, TAB_DISPLAY_NAME, TAB_URL, TAB_ORDER) VALUES
    (1, 'Reports', 'ads.common.tab_name.reports', 'reports', 1),
    (2, 'Compliance', 'ads.common.tab_name.compliance', 'compliance', 2),
    (3, 'Admin', 'ads.common.tab_name.admin', 'admin', 3),
    (4, 'Config', 'ads.common.tab_name.config', 'config', 4);
INSERT INTO ADSAAATabsVsRole (TAB_ID, ROLE_ID) VALUES (1, 1), (2, 1), (3, 1), (4, 1), (1, 2), (2, 2);

-- ---------------------------------------------------------------- the default dashboard (ADSLayoutAPI)
-- The admin's layout with one tab (1) that shows this product and EventLog Analyzer: the quick
-- links (ADSQuickLinksDataProvider; a link to a product that is integrated leads into it) and
-- EventLog Analyzer's own widget (no DATA_PROVIDER: the product answers LOAD_WIDGET_DATA).

INSERT INTO ADSLayout (LAYOUT_ID, LAYOUT_NAME, USER_ID) VALUES (1, 'Home', 1);
INSERT INTO ADSTabTemplates (ID, NAME) VALUES (1, 'Overview');
INSERT INTO ADSTabTemplatesVsProductMapping (TEMPLATE_ID, POINT_PRODUCT_ID) VALUES (1, 1), (1, 3);
INSERT INTO ADSLayoutTabs (TAB_ID, LAYOUT_ID, TAB_NAME, TEMPLATE_ID) VALUES (1, 1, 'Overview', 1);
INSERT INTO ADSLayoutLHS (LAYOUT_ID, TAB_ID, PRIORITY_ID) VALUES (1, 1, 1);
INSERT INTO ADSLayoutContainers (CONTAINER_ID, CONTAINER_NAME, DATA_PROVIDER) VALUES
    (1, 'Quick Links', 'com.calvodex.log360.client.dashboard.ADSQuickLinksDataProvider'),
    (2, 'Devices', NULL);
INSERT INTO ADSTabVsContainer (TAB_ID, CONTAINER_ID, PRIORITY_ID) VALUES (1, 1, 1), (1, 2, 2);
INSERT INTO ADSDashboardCustomization (CONTAINER_ID, POINT_PRODUCT_ID) VALUES (2, 3);
INSERT INTO ADSQuickLinks (CONTAINER_ID, PRODUCT_ID, DISPLAY_NAME) VALUES
    (1, 3, 'ads.home.layout.rhs_container.ela_report'),
    (1, 3, 'ads.home.layout.rhs_container.ela_alert'),
    (1, 3, 'ads.home.layout.rhs_container.ela_compliance'),
    (1, 2, 'ads.home.layout.rhs_container.adap_real_time_alert');

-- ---------------------------------------------------------------- the search engine node of this server
-- Saved under the host "localhost"; DAEService puts the real host name in on the cold start. The
-- node name is the product's tag and the host (NodeConfiguration).

INSERT INTO ESNodesDetails (NODE_NAME, HOST_NAME, IP, TCP_PORT, PRODUCTNAME, ISMASTER, NOTIFIED_FOR_STATUS, NOTIFIED_FOR_STORAGE, IS_SUCCESSFUL) VALUES
    ('LOG360-localhost', 'localhost', 'localhost', 'default', 'CalvoDex Log360', TRUE, FALSE, FALSE, TRUE);

-- ---------------------------------------------------------------- scheduled tasks
-- The tasks of the code with the schedules they run on (ADMIN_STATUS 3 runs, 4 holds; the
-- scheduler works out SCHEDULE_TIME). The schedules the settings pages switch on and off by name
-- but that no task class of the code runs (AutoBackupSchedule, LicenseAlarmSchedule,
-- InstaNotification, AutomaticDownTimeSchedule) have their schedule and task input only, held.

INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES
    (1, 'METrack', 'com.me.tools.zcutil.METrack'),
    (2, 'AutoAllocationTask', 'com.calvodex.log360.server.devicemanagement.autoallocation.schedule.AutoAllocationTask'),
    (3, 'DBSyncLogClearance', 'com.calvodex.ads.fw.dbsync.DBSyncLogClearance'),
    (4, 'ADSyncTempTableCleanUpScheduler', 'com.calvodex.log360.server.adsync.scheduler.ADSyncTempTableCleanUpScheduler'),
    (5, 'ADSyncTempFileCleanUpScheduler', 'com.calvodex.log360.server.adsync.scheduler.ADSyncTempFileCleanUpScheduler'),
    (6, 'ClientLicenseStatusUpdater', 'com.calvodex.ads.fw.onpremise.mssp.license.ClientLicenseStatusUpdater'),
    (7, 'ClientLicenseExpiryTask', 'com.calvodex.ads.fw.onpremise.mssp.license.ClientLicenseExpiryTask');

INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION) VALUES
    (1, 'METrack', 'Usage statistics, once a day'),
    (2, 'AutoAllocationTask', 'Automatic device allocation, every hour'),
    (3, 'DBSyncLogClearance', 'Clears the delivered DB sync events, daily'),
    (4, 'ADSyncTempTableCleanUpScheduler', 'Drops AD sync temporary tables older than four hours, every four hours'),
    (5, 'ADSyncTempFileCleanUpScheduler', 'Removes the AD sync files of earlier days, daily'),
    (6, 'AutoBackupSchedule', 'Database backup, daily'),
    (7, 'LicenseAlarmSchedule', 'Licence expiry notification'),
    (8, 'InstaNotification', 'Instant notifications'),
    (9, 'AutomaticDownTimeSchedule', 'Product down-time alarm'),
    (10, 'ClientLicenseStatusUpdater', 'Refreshes the licence status of the MSSP clients, daily'),
    (11, 'ClientLicenseExpiryTask', 'Disables the expired sub-licences of the MSSP clients, daily');

INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME, EXECUTE_IMMEDIATELY) VALUES
    (1, 1, 'Days', FALSE),
    (2, 1, 'Hours', FALSE),
    (4, 4, 'Hours', FALSE),
    (10, 1, 'Days', FALSE);

INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, DAY_OF_WEEK, WEEK, SKIP_FREQUENCY) VALUES
    (3, 'DAILY', 3600, 0, 0, 0),
    (5, 'DAILY', 0, 0, 0, 0),
    (6, 'DAILY', 7200, 0, 0, 0),
    (11, 'DAILY', 0, 0, 0, 0);

INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, SKIP_MISSED_SCHEDULE, ADMIN_STATUS) VALUES
    (1, 1, TRUE, 3),
    (2, 2, TRUE, 3),
    (3, 3, TRUE, 3),
    (4, 4, TRUE, 3),
    (5, 5, TRUE, 3),
    (10, 6, TRUE, 3),
    (11, 7, TRUE, 3);

INSERT INTO Task_Input (INSTANCE_ID, SCHEDULE_ID, ADMIN_STATUS, TASK_ID) VALUES
    (1, 1, 3, 1),
    (2, 2, 3, 2),
    (3, 3, 3, 3),
    (4, 4, 3, 4),
    (5, 5, 3, 5),
    (6, 6, 4, NULL),
    (7, 7, 4, NULL),
    (8, 8, 4, NULL),
    (9, 9, 4, NULL),
    (10, 10, 3, 6),
    (11, 11, 3, 7);

-- ---------------------------------------------------------------- client tables (/servlet/GetTableData)
-- The model that serves each table's rows and the provider that shapes its columns.

INSERT INTO ADSUITableConfigurations (TABLEID, TABLE_NAME, STRUCTURE_CLASS, MODEL_CLASS) VALUES
    (1, 'DEVICE_ALLOCATION_MANAGEMENT_TABLE', 'com.calvodex.log360.server.devicemanagement.structure.DeviceManagementStructureHandler', 'com.calvodex.log360.server.devicemanagement.model.DeviceManagementTableModel'),
    (2, 'AUTO_ALLOC_POLICIES_TABLE', 'com.calvodex.log360.server.devicemanagement.structure.DeviceManagementStructureHandler', 'com.calvodex.log360.server.devicemanagement.model.DeviceManagementTableModel'),
    (3, 'ADD_DOMAIN_DEVICE_TABLE', 'com.calvodex.log360.server.devicemanagement.structure.DeviceManagementStructureHandler', 'com.calvodex.log360.server.devicemanagement.model.DeviceManagementTableModel'),
    (4, 'ADD_WKG_DEVICE_TABLE', 'com.calvodex.log360.server.devicemanagement.structure.DeviceManagementStructureHandler', 'com.calvodex.log360.server.devicemanagement.model.DeviceManagementTableModel'),
    (5, 'DUPLICATE_DEVICE_TABLE', 'com.calvodex.log360.server.devicemanagement.structure.DeviceManagementStructureHandler', 'com.calvodex.log360.server.devicemanagement.model.DeviceManagementTableModel'),
    (6, 'MANAGE_MSSP_CLIENTS', NULL, 'com.calvodex.ads.fw.onpremise.mssp.manageclients.table.TableModel');

INSERT INTO ADSUIColumnConfigurations (TABLEID, COLUMNNAME, COLUMN_TABLENAME, DISPLAY_NAME, ISSORTABLE, INDEX, WEIGHT) VALUES
    (1, 'DEVICE_NAME', 'LOG360Devices', 'Device Name', TRUE, 1, 34),
    (1, 'NAME', 'ADSProductComponents', 'Component', FALSE, 2, 33),
    (1, 'STATUS', 'LOG360DeviceStatus', 'Status', FALSE, 3, 33),
    (2, 'POLICY_ID', 'LOG360DeviceAutoAllocationPolicy', 'Policy', FALSE, 1, 20),
    (2, 'DEVICE_COUNT_LIMIT', 'LOG360DeviceAutoAllocationPolicy', 'Device Limit', FALSE, 2, 20),
    (2, 'NAME', 'ADSProductComponents', 'Component', FALSE, 3, 20),
    (2, 'DOMAIN_NAME', 'LOG360ComponentDomainMapping', 'Domains', FALSE, 4, 20),
    (2, 'WORKGROUP_NAME', 'LOG360WorkgroupConfiguration', 'Workgroups', FALSE, 5, 20),
    (3, 'DEVICE_NAME', 'LOG360Devices', 'Device Name', TRUE, 1, 40),
    (3, 'OS', 'LOG360Devices', 'Operating System', FALSE, 2, 30),
    (3, 'OU', 'LOG360Devices', 'OU', FALSE, 3, 30),
    (3, 'REASON', 'LOG360Devices', 'Reason', FALSE, 4, 30),
    (4, 'DEVICE_NAME', 'LOG360Devices', 'Device Name', TRUE, 1, 40),
    (4, 'IPADDRESS', 'LOG360Devices', 'IP Address', FALSE, 2, 30),
    (4, 'OS', 'LOG360Devices', 'Operating System', FALSE, 3, 30),
    (4, 'REASON', 'LOG360Devices', 'Reason', FALSE, 4, 30),
    (5, 'DEVICE_NAME', 'LOG360Devices', 'Device Name', TRUE, 1, 50),
    (5, 'NAME', 'ADSProductComponents', 'Component', FALSE, 2, 50),
    (6, 'NAME', 'FwMSSPClients', 'Name', TRUE, 1, 25),
    (6, 'MAIL', 'FwMSSPClients', 'Mail', FALSE, 2, 25),
    (6, 'URL', 'FwMSSPClients', 'URL', FALSE, 3, 25),
    (6, 'STATUS', 'FwMSSPClients', 'Status', FALSE, 4, 25);

-- The patch agent (com.zoho.delta.agent stand-in, with the product's plug-ins named in
-- conf/deltaagent.properties), daily at 03:00.
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES
    (20, 'PatchAgent', 'com.calvodex.log360.server.deltaagent.Log360PatchInstallerTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION) VALUES (20, 'PatchAgent', 'Patch agent, daily');
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, DAY_OF_WEEK, WEEK, SKIP_FREQUENCY) VALUES (20, 'DAILY', 10800, 0, 0, 0);
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, SKIP_MISSED_SCHEDULE, ADMIN_STATUS) VALUES (20, 20, TRUE, 3);
INSERT INTO Task_Input (INSTANCE_ID, SCHEDULE_ID, ADMIN_STATUS, TASK_ID) VALUES (20, 20, 3, 20);

-- ---------------------------------------------------------------- the MSSP licence server
-- Where the MSSP licence code reaches the licence server: the stand-in on this machine
-- (com.calvodex.standin.license.LicenseServer, port 8411), which refuses every request.
INSERT INTO FwMSSPLicenseParams (PARAM_NAME, PARAM_VALUE) VALUES
    ('LICENSE_SERVER_URL', 'http://127.0.0.1:8411'),
    ('LICENSE_SERVER_REGISTER_API', '/license/register'),
    ('LICENSE_SERVER_GET_ACCESS_TOKEN_API', '/license/token'),
    ('LICENSE_SERVER_GENERATE_SUB_LICENSE_API', '/sublicense/generate'),
    ('LICENSE_SERVER_UPDATE_SUB_LICENSE_API', '/sublicense/update'),
    ('LICENSE_SERVER_REMOVE_SUB_LICENSE_API', '/sublicense/remove'),
    ('LICENSE_SERVER_GET_SUB_LICENSE_API', '/sublicense/get');
-- The default admin manages every MSSP client: a mapping without CLIENT_ID (OnPremMSSPTechnicianUtil).
INSERT INTO FwMSSPClientTechnicianMapping (USER_ID, CLIENT_ID) VALUES (1, NULL);

-- The free space (GB) at which a node counts as full (ESDiskWatermarkMonitor reads it as "<n>gb").
INSERT INTO ESClusterSettings (SETTING_NAME, VALUE) VALUES ('cluster.routing.allocation.disk.watermark.floodstage', '1gb');

-- ---------------------------------------------------------------- integrated products' IP restriction and AD sync objects
-- The products whose IP restriction is turned off when their integration is removed
-- (IntegrationChangeListenerImpl.preRemove), by name, comma-separated.
INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES (1, 'IPRESTRICTION_ENABLED_CHILD_COMPONENT', 'CalvoDex EventLog Analyzer');
-- The template AD sync object (computers, with the LDAP attributes of LOG360DomainComputerDetails)
-- that a domain synced from a product gets a copy of (Log360ExecutorImpl.addADSyncObjectEntries).
INSERT INTO ADSADSyncObjects (OBJECT_ID, OBJECT_TYPE, TABLE_NAME, DOMAIN_ID) VALUES (1, 'Computer', NULL, NULL);
INSERT INTO ADSADSyncObjAttributes (OBJECT_ID, ATTRIB_LDAP_NAME) VALUES
    (1, 'objectGUID'), (1, 'name'), (1, 'dNSHostName'), (1, 'distinguishedName'), (1, 'operatingSystem');
INSERT INTO UVHValues (PATTERN, TABLE_NAME, COLUMN_NAME, GENVALUES) VALUES ('ADSADSyncObjects:OBJECT_ID:TEMPLATE', 'ADSADSyncObjects', 'OBJECT_ID', 1);
