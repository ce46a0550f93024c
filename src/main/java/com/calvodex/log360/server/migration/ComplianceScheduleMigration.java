/*
 * Gathers compliance export-schedule data for migration from the persistence layer. getFileLists
 * walks the export history rows and resolves each exported file to an absolute path, tagged with
 * the owning user and domain. getMigrationData builds one JSON object per schedule from its export
 * configuration, task, timing, history and login rows, and adds the layout name found through the
 * compliance policy. The two methods run their own queries and share only EXPORT_FILE_PATH, so
 * they can be called in either order. Both methods replace the application's own domain name with
 * "PRODUCT_AUTHENTICATION".
 */
package com.calvodex.log360.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.log360.server.Log360Migration.Log360FileMigrationInterface;
import com.calvodex.log360.server.Log360Migration.Log360MigrationInterface;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceScheduleMigration implements Log360FileMigrationInterface, Log360MigrationInterface {
    private static final Logger LOGGER = Logger.getLogger(ComplianceScheduleMigration.class.getName());
    /**
     * Base directory for relative download paths, built once when the class loads from the
     * server.home system property and the ads.files.path service property. For example, "/opt/app"
     * and "files" give "/opt/app/files".
     */
    public static final String EXPORT_FILE_PATH = System.getProperty("server.home")+File.separator+ObjectFactory.getServiceProperty("ads.files.path", null);
    @Override
    public boolean isModuleMigrationRequired() {
        // Returns true unconditionally, so this module's migration is always attempted.
        return true;
    }
    /*
    * Need to provide complete source file path to be migrated.
    * */
    @Override
    public JSONArray getFileLists() {
        // The inner joins keep only history rows whose export configuration exists and whose
        // USER_ID matches a login, and the loop adds one entry per such history row. Any exception
        // makes the method return null rather than a partial list, so callers must tell null apart
        // from an empty array.
        try {
            JSONArray fileLists = new JSONArray();
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
            selectQuery.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleHistory", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ExportScheduleConfigurations","AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<?> scheduleIterator = dataObject.getRows("ExportScheduleHistory");
            while (scheduleIterator.hasNext()) {
                JSONObject fileDetails = new JSONObject();
                StringBuilder filePath = new StringBuilder();
                Row scheduleHistory = (Row) scheduleIterator.next();
                // Looks up the configuration row joined to this history row, then the login row
                // joined to that configuration.
                Row exportScheduleConfigurations = dataObject.getRow("ExportScheduleConfigurations", scheduleHistory);
                Row loginRow = dataObject.getRow("AaaLogin", exportScheduleConfigurations);
                String userName = (String) loginRow.get("NAME");
                String domainName = (String) loginRow.get("DOMAINNAME");
                // Only the application's own domain is swapped for the fixed token; any other
                // domain name passes through unchanged.
                domainName = domainName.equals(CommonUtil.getApplicationDomainName()) ? "PRODUCT_AUTHENTICATION" : domainName;
                Object userId = exportScheduleConfigurations.get("USER_ID");
                String fileDownloadPath = scheduleHistory.getString("DOWNLOAD_PATH");
                File resolvedFile;
                // An absolute download path is used as stored, and a relative one is placed under
                // the owner's folder. For example, USER_ID 5 and path "r/a.pdf" give
                // EXPORT_FILE_PATH/5/r/a.pdf.
                if (new File(fileDownloadPath).isAbsolute()) {
                    resolvedFile = new File(fileDownloadPath);
                } else {
                    resolvedFile = new File(EXPORT_FILE_PATH + File.separator + userId + File.separator + fileDownloadPath);
                }
                // getAbsolutePath resolves against the working directory if EXPORT_FILE_PATH
                // itself is relative, so FILE_NAME is always absolute.
                filePath.append(resolvedFile.getAbsolutePath());
                JSONObject additionalInfo = new JSONObject();
                additionalInfo.put("USER_NAME", userName);
                additionalInfo.put("DOMAIN_NAME", domainName);
                // Each entry pairs the absolute file path with the owner's user and domain name,
                // so the receiving side can place the file for the right user.
                fileDetails.put("FILE_NAME", filePath.toString());
                fileDetails.put("ADDITIONAL_INFO", additionalInfo);
                fileLists.put(fileDetails);
            }
            return fileLists;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in preprocess of Schedule File Migration", e);
        }
        return null;
    }
    @Override
    public JSONObject getMigrationData() {
        JSONObject scheduleResponseObject = new JSONObject();
        try {
            JSONArray scheduleArray = new JSONArray();
            SelectQueryImpl complianceScheduleQuery = new SelectQueryImpl(Table.getTable("Schedule"));
            complianceScheduleQuery.addJoin(new Join("Schedule", "ExportScheduleConfigurations", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            complianceScheduleQuery.addJoin(new Join("Schedule", "Scheduled_Task", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            complianceScheduleQuery.addJoin(new Join("Schedule","Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            complianceScheduleQuery.addJoin(new Join("Schedule","Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            complianceScheduleQuery.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleHistory", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, Join.LEFT_JOIN));
            complianceScheduleQuery.addJoin(new Join("ExportScheduleConfigurations","AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            complianceScheduleQuery.addJoin(new Join("Scheduled_Task", "TaskEngine_Task", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
            complianceScheduleQuery.addJoin(new Join("Scheduled_Task", "Task_Input", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
            complianceScheduleQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = DBHandler.getPersistenceObject().get(complianceScheduleQuery);
            // Loads every compliance policy with its layout once, so each schedule's layout lookup
            // below is done in memory and not by a query per schedule.
            SelectQueryImpl complianceQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
            complianceQuery.addJoin(new Join("CompliancePolicy","ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
            complianceQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject complianceDataObject = CommonUtil.getPersistence().get(complianceQuery);
            if (!dataObject.isEmpty() && dataObject.containsTable("Schedule")) {
                Iterator<?> scheduleRows = dataObject.getRows("Schedule");
                while (scheduleRows.hasNext()) {
                    JSONObject scheduleObject = new JSONObject();
                    Row scheduleRow = (Row) scheduleRows.next();
                    // Extracts only the rows linked to this schedule across all joined tables, so
                    // the containsTable checks below tell which related rows this schedule has.
                    DataObject subDataObject = dataObject.getDataObject(dataObject.getTableNames(), scheduleRow);
                    scheduleObject.put("SCHEDULE_DISPLAY_NAME", scheduleRow.get("SCHEDULE_NAME"));
                    if (subDataObject.containsTable("ExportScheduleConfigurations")) {
                        Row exportScheduleConfiguration = subDataObject.getRow("ExportScheduleConfigurations");
                        scheduleObject.put("EMAIL_ADDRESS", exportScheduleConfiguration.get("EMAIL_ADDRESS"));
                        scheduleObject.put("EMAIL_SUBJECT", exportScheduleConfiguration.get("EMAIL_SUBJECT"));
                        scheduleObject.put("EXPORT_FREQUENCY", exportScheduleConfiguration.get("EXPORT_FREQUENCY"));
                        scheduleObject.put("EXPORT_TIME_TYPE", exportScheduleConfiguration.get("EXPORT_TIME_TYPE"));
                        // ADDITIONAL_PARAMS is stored as JSON text, and getInt requires a
                        // POLICY_ID key in it. The criteria then picks the ADSLayout row joined to
                        // that policy; for example, {"POLICY_ID":3} yields the layout of policy 3.
                        JSONObject additionalParams = new JSONObject((String) exportScheduleConfiguration.get("ADDITIONAL_PARAMS"));
                        int policyId = additionalParams.getInt("POLICY_ID");
                        Row adsLayoutRow = complianceDataObject.getRow("ADSLayout", new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), Integer.valueOf(policyId), QueryConstants.EQUAL));
                        scheduleObject.put("LAYOUT_NAME", adsLayoutRow.get("LAYOUT_NAME"));
                        scheduleObject.put("TABLE_NAME", exportScheduleConfiguration.get("TABLE_NAME"));
                        scheduleObject.put("MINUTES", exportScheduleConfiguration.get("MINUTES"));
                        // The parsed object is stored, not the raw string, so the output nests the
                        // parameters as JSON.
                        scheduleObject.put("ADDITIONAL_PARAMS", additionalParams);
                        scheduleObject.put("HOURS", exportScheduleConfiguration.get("HOURS"));
                        scheduleObject.put("EXPORT_FORMAT", exportScheduleConfiguration.get("EXPORT_FORMAT"));
                    }
                    // getRow returns a single row, so one task row per schedule is assumed here
                    // and for Task_Input.
                    if(subDataObject.containsTable("Scheduled_Task")) {
                        Row scheduleTaskRow = subDataObject.getRow("Scheduled_Task");
                        scheduleObject.put("SKIP_MISSED_SCHEDULE", scheduleTaskRow.get("SKIP_MISSED_SCHEDULE"));
                    }
                    if (subDataObject.containsTable("Task_Input")) {
                        Row taskInputRow = subDataObject.getRow("Task_Input");
                        scheduleObject.put("SCHEDULE_TIME", taskInputRow.get("SCHEDULE_TIME"));
                        scheduleObject.put("ADMIN_STATUS", taskInputRow.get("ADMIN_STATUS"));
                        scheduleObject.put("EXECUTION_START_TIME", taskInputRow.get("EXECUTION_START_TIME"));
                        scheduleObject.put("EXECUTION_FINISH_TIME", taskInputRow.get("EXECUTION_FINISH_TIME"));
                        scheduleObject.put("ACTUAL_SCHEDULED_TIME", taskInputRow.get("ACTUAL_SCHEDULED_TIME"));
                    }
                    // The flag and list are added only when history rows exist; a schedule without
                    // history carries neither key.
                    if (subDataObject.containsTable("ExportScheduleHistory")) {
                        scheduleObject.put("SCHEDULE_HISTORY_PRESENT", true);
                        JSONArray scheduleHistoryList = new JSONArray();
                        Iterator<?> scheduleHistoryIterator = subDataObject.getRows("ExportScheduleHistory");
                        while (scheduleHistoryIterator.hasNext()) {
                            JSONObject scheduleHistory = new JSONObject();
                            Row exportHistoryRow = (Row) scheduleHistoryIterator.next();
                            scheduleHistory.put("EXPORT_START_TIME", exportHistoryRow.get("EXPORT_START_TIME"));
                            scheduleHistory.put("EXPORT_END_TIME", exportHistoryRow.get("EXPORT_END_TIME"));
                            scheduleHistory.put("EXPORT_STATUS", exportHistoryRow.get("EXPORT_STATUS"));
                            scheduleHistory.put("DOWNLOAD_PATH", exportHistoryRow.get("DOWNLOAD_PATH"));
                            scheduleHistoryList.put(scheduleHistory);
                        }
                        scheduleObject.put("SCHEDULE_HISTORY_LIST", scheduleHistoryList);
                    }
                    // Calendar takes precedence over Periodic, and OPERATION tells the consumer
                    // which group of timing fields follows. A schedule with neither gets no
                    // OPERATION key.
                    if (subDataObject.containsTable("Calendar")) {
                        scheduleObject.put("OPERATION","Calendar");
                        Row calendarRow = subDataObject.getRow("Calendar");
                        scheduleObject.put("REPEAT_FREQUENCY", calendarRow.get("REPEAT_FREQUENCY"));
                        scheduleObject.put("TIME_OF_DAY", calendarRow.get("TIME_OF_DAY"));
                        scheduleObject.put("UNIT_OF_TIME", calendarRow.get("UNIT_OF_TIME"));
                        scheduleObject.put("DAY_OF_WEEK", calendarRow.get("DAY_OF_WEEK"));
                        scheduleObject.put("WEEK", calendarRow.get("WEEK"));
                        scheduleObject.put("DATE_OF_MONTH", calendarRow.get("DATE_OF_MONTH"));
                        scheduleObject.put("MONTH_OF_YEAR", calendarRow.get("MONTH_OF_YEAR"));
                        scheduleObject.put("YEAR_OF_DECADE", calendarRow.get("YEAR_OF_DECADE"));
                        scheduleObject.put("USE_DATE_IN_REVERSE", calendarRow.get("USE_DATE_IN_REVERSE"));
                    } else if (subDataObject.containsTable("Periodic")) {
                        scheduleObject.put("OPERATION", "Periodic");
                        Row periodicRow = subDataObject.getRow("Periodic");
                        scheduleObject.put("START_DATE", periodicRow.get("START_DATE"));
                        scheduleObject.put("END_DATE", periodicRow.get("END_DATE"));
                        scheduleObject.put("TIME_PERIOD", periodicRow.get("TIME_PERIOD"));
                        scheduleObject.put("UNIT_OF_TIME", periodicRow.get("UNIT_OF_TIME"));
                        scheduleObject.put("EXECUTE_IMMEDIATELY", periodicRow.get("EXECUTE_IMMEDIATELY"));
                    }
                    if (subDataObject.containsTable("AaaLogin")) {
                        Row loginRow = subDataObject.getRow("AaaLogin");
                        scheduleObject.put("USER_NAME", loginRow.get("NAME"));
                        String domainName = loginRow.getString("DOMAINNAME");
                        // Applies the same domain substitution as getFileLists, so users match
                        // between the file list and the schedule data.
                        scheduleObject.put("DOMAIN_NAME", domainName.equals(CommonUtil.getApplicationDomainName()) ? "PRODUCT_AUTHENTICATION" : domainName);
                    }
                    scheduleArray.put(scheduleObject);
                }
            }
            // DATA is set even when no schedules were found, giving an empty array in that case.
            scheduleResponseObject.put("DATA", scheduleArray);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in getting migration data of Compliance Schedule", e);
        }

        return scheduleResponseObject;
    }
}
