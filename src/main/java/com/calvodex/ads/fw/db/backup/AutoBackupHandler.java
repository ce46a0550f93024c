/*
 * Switches and reports the scheduled database backup named AutoBackupSchedule. Its admin status is
 * set and read through SchedulerUtil, with failures logged at SEVERE rather than thrown, and
 * getBackupHistory combines that status, the schedule's Calendar row and a listing of the backup
 * folder into one JSONObject.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scheduled database backup: the AutoBackupSchedule schedule (its task input's admin status
 * and its Calendar row) and the backups kept under <server.home>/Backup/<product name>.
 */
public class AutoBackupHandler {

    private static final Logger LOGGER = Logger.getLogger(AutoBackupHandler.class.getName());
    private static final String BACKUP_SCHEDULE = "AutoBackupSchedule";
    /**
     * A task input admin status counts as on only when it equals this value; every other status
     * reads as off.
     */
    private static final int ENABLED = 3;

    public static void setBackupAdminStatus(int adminStatus) {
        try {
            // Errors are logged and swallowed, so a caller cannot tell from this method whether
            // the status changed.
            SchedulerUtil.setTaskInputAdminStatus(BACKUP_SCHEDULE, adminStatus);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to set the backup schedule status", e);
        }
    }

    /**
     * Whether the scheduled backup is on.
     */
    public static boolean getMETrackDetails() {
        try {
            // A failed read gives false, the same answer as a disabled schedule.
            return SchedulerUtil.getTaskInputAdminStatus(BACKUP_SCHEDULE) == ENABLED;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the backup schedule status", e);
            return false;
        }
    }

    /**
     * {SCHEDULER_SETTINGS: {ENABLE_BACKUP, BACKUP_LOCATION}, CALENDAR_SETTINGS: the schedule's
     * Calendar columns, BACKUP_HISTORY: [{FILE_NAME, FILE_SIZE, BACKUP_TIME}], newest first}. Times
     * are written with the DATE_TIME_FORMAT, TIME_ZONE and LOCALE of dateFormat.
     */
    public static JSONObject getBackupHistory(String productName, JSONObject dateFormat) throws Exception {
        // server.home defaults to "..", so without it the folder is ../Backup/<productName>
        // relative to the working directory.
        File backupLocation = new File(new File(System.getProperty("server.home", ".."), "Backup"), productName);
        JSONObject schedulerSettings = new JSONObject();
        // ENABLE_BACKUP is false both when the schedule is off and when its status cannot be read.
        schedulerSettings.put("ENABLE_BACKUP", getMETrackDetails());
        schedulerSettings.put("BACKUP_LOCATION", backupLocation.getAbsolutePath());

        JSONObject calendarSettings = new JSONObject();
        DataObject calendar = DataAccess.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"),
                PersistenceUtil.getIDByNameForSchedule(BACKUP_SCHEDULE), QueryConstants.EQUAL));
        // With no Calendar row for the schedule, CALENDAR_SETTINGS stays an empty object.
        if (!calendar.isEmpty()) {
            Row row = calendar.getFirstRow("Calendar");
            List<String> columns = row.getColumns();
            for (String column : columns) {
                calendarSettings.put(column, row.get(column));
            }
        }

        Object locale = dateFormat.opt("LOCALE");
        // LOCALE may be a Locale object or a tag such as "en_US", which becomes en-US; when
        // absent, the JVM default locale is used.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat.optString("DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"),
                locale instanceof Locale ? (Locale) locale : locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.toString().replace('_', '-')));
        // An unknown TIME_ZONE ID makes getTimeZone fall back to GMT rather than fail.
        format.setTimeZone(TimeZone.getTimeZone(dateFormat.optString("TIME_ZONE", TimeZone.getDefault().getID())));
        // Only regular files are listed; listFiles answers null for a missing or unreadable
        // folder, which gives an empty history.
        File[] backups = backupLocation.listFiles(File::isFile);
        backups = backups == null ? new File[0] : backups;
        // Sorted newest first by last-modified time: files modified at 200 and 100 come out as
        // 200, then 100.
        Arrays.sort(backups, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
        JSONArray history = new JSONArray();
        for (File backup : backups) {
            // FILE_SIZE is the length in bytes that File.length reports.
            history.put(new JSONObject().put("FILE_NAME", backup.getName()).put("FILE_SIZE", backup.length())
                    .put("BACKUP_TIME", format.format(new Date(backup.lastModified()))));
        }

        JSONObject backupDetails = new JSONObject();
        backupDetails.put("SCHEDULER_SETTINGS", schedulerSettings);
        backupDetails.put("CALENDAR_SETTINGS", calendarSettings);
        backupDetails.put("BACKUP_HISTORY", history);
        return backupDetails;
    }
}
