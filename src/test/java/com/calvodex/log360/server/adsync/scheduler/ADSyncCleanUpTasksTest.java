/*
 * Exercises three scheduled clean-up tasks against real database tables and folders under
 * server.home: the temp-table task, the one-time stale-table job that a pre-processor schedules,
 * and the temp-file task. createTable makes tables with plain JDBC, optionally with a creation
 * time stored as the table comment and a TableDetails row. The tasks are fired through the Tasks
 * helpers, and the results are checked through MetaDataUtil and DataAccess. Each test removes in
 * its finally block whatever the task should have left in place.
 */
package com.calvodex.log360.server.adsync.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.log360.patchupdate.Log360DefaultPreProcessor;
import com.calvodex.log360.server.util.Log360Util;
import com.calvodex.testsupport.Tasks;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The AD sync clean-up tasks, run by the scheduler on tables and folders they should and should not remove. */
class ADSyncCleanUpTasksTest {

    /**
     * A per-instance suffix from System.nanoTime makes each test's table names unlikely to match
     * tables left by another run.
     */
    private final String id = Long.toString(System.nanoTime());

    @Test
    void tempTableCleanUpDropsRegisteredTempTablesOlderThanFourHours() throws Exception {
        // Four cases. old has creation time 0, fresh has the current time, unknownAge has no
        // creation time at all, and kept is old but listed in ADSADSyncMultiDCResults. The
        // expected outcomes are drop, keep, drop and keep.
        String old = "MDC_old" + id, fresh = "MDC_fresh" + id, unknownAge = "ADSADLinkedAttrUpdateInfo_" + id, kept = "MultiDC_kept" + id;
        createTable(old, "0", true);
        createTable(fresh, Long.toString(System.currentTimeMillis()), true);
        createTable(unknownAge, null, true);
        createTable(kept, "0", true);
        // This results row is the only thing that spares kept despite its creation time of 0.
        Row result = new Row("ADSADSyncMultiDCResults");
        result.set("TABLE_NAME", kept);
        WritableDataObject results = new WritableDataObject();
        results.addRow(result);
        DataAccess.add(results);
        try {
            Tasks.runNow("ADSyncTempTableCleanUpScheduler");
            assertNull(MetaDataUtil.getTableDefinition(old));
            assertNull(MetaDataUtil.getTableDefinition(unknownAge));
            // Dropping a table must also remove its TableDetails row, not just the table itself.
            assertFalse(registered(old), "a dropped table leaves TableDetails");
            assertNotNull(MetaDataUtil.getTableDefinition(fresh));
            assertNotNull(MetaDataUtil.getTableDefinition(kept), "tables of the multi-DC results stay");
        } finally {
            // Only fresh and kept are dropped here, because the task is expected to have removed
            // old and unknownAge already.
            DataAccess.delete(new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "TABLE_NAME"), kept, QueryConstants.EQUAL));
            DataAccess.dropTable(fresh);
            DataAccess.dropTable(kept);
        }
    }

    @Test
    void oneTimeScheduleDropsUnregisteredTempTablesOnlyAndEnds() throws Exception {
        // similar contains mdc without an underscore after it, and registered is listed in
        // TableDetails, so stale is the only name the job should match.
        String stale = "mdc_stale" + id, registered = "MDC_listed" + id, similar = "q1mdcsimilar" + id;
        createTable(stale, null, false);
        createTable(registered, null, true);
        createTable(similar, null, false);
        Criteria oneTime = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "ADSyncTempTableOneTimeScheduler", QueryConstants.EQUAL);
        Criteria oneTimeSchedule = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ADSyncTempTableOneTimeScheduler", QueryConstants.EQUAL);
        // Removing any earlier task and schedule of the one-time job makes the scheduling call
        // below create fresh ones, so the task id looked up next belongs to this test.
        DataAccess.delete(oneTime);
        DataAccess.delete(oneTimeSchedule);
        File bin = new File(System.getProperty("server.home"), "bin");
        bin.mkdirs();
        // The time before scheduling is passed to awaitRun together with the time just after it.
        long asked = System.currentTimeMillis();
        // scheduleAdsyncOneTimeJob is private, so it is reached by reflection and invoked on a new
        // pre-processor instance.
        Method schedule = Log360DefaultPreProcessor.class.getDeclaredMethod("scheduleAdsyncOneTimeJob");
        schedule.setAccessible(true);
        schedule.invoke(new Log360DefaultPreProcessor());
        Long taskId = Log360Util.getTaskID("ADSyncTempTableOneTimeScheduler");
        try {
            // Waits for the task's run, given the times before and after scheduling, so the checks
            // below see its result.
            Tasks.awaitRun(taskId, asked, System.currentTimeMillis());
            assertNull(MetaDataUtil.getTableDefinition(stale));
            assertNotNull(MetaDataUtil.getTableDefinition(registered), "a table TableDetails lists stays");
            assertNotNull(MetaDataUtil.getTableDefinition(similar), "only names with mdc_ match");
            assertNotNull(MetaDataUtil.getTableDefinition("Log360MigrationModule"), "the product's own tables stay");
            // An empty Schedule query for the job's name shows that the one-time schedule removed
            // itself after the run.
            assertTrue(DataAccess.get("Schedule", oneTimeSchedule).isEmpty(), "the one-time schedule ends after a clean run");
        } finally {
            DataAccess.delete(oneTime);
            DataAccess.delete(oneTimeSchedule);
            new File(bin, "AdsyncStaleTablePPM.txt").delete();
            DataAccess.dropTable(registered);
            // similar has no TableDetails row and was made with plain SQL, so it is dropped the
            // same way. IF EXISTS also covers a run where the job did drop it.
            try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
                statement.execute("DROP TABLE IF EXISTS " + similar);
            }
        }
    }

    @Test
    void tempFileCleanUpKeepsOnlyTodaysFolderAndWaitsWhileHeld() throws Exception {
        File domainContent = new File(System.getProperty("server.home"), "domainContent");
        // Folder names are today's and yesterday's dates formatted as yyyy-MM-dd in the default
        // time zone. Yesterday is now minus 86,400,000 ms, which is 24 hours.
        File today = new File(domainContent, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        File yesterday = new File(domainContent, new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)));
        // mkdirs returns false when the folder already exists, so folders left over from an
        // earlier run fail the test here.
        assertTrue(new File(today, "sync").mkdirs() && new File(yesterday, "sync").mkdirs());
        try {
            // Status 4 is tried first: with it the run must be passed over, and yesterday's folder
            // must survive.
            SchedulerUtil.setTaskInputAdminStatus("ADSyncTempFileCleanUpScheduler", 4);
            assertFalse(Tasks.runNow("ADSyncTempFileCleanUpScheduler"), "a held task is passed over");
            assertTrue(yesterday.exists());
            // With status 3 the same task runs, removing the dated folders other than today's and
            // leaving today's sync subfolder in place.
            SchedulerUtil.setTaskInputAdminStatus("ADSyncTempFileCleanUpScheduler", 3);
            assertTrue(Tasks.runNow("ADSyncTempFileCleanUpScheduler"));
            assertFalse(yesterday.exists());
            assertTrue(new File(today, "sync").isDirectory());
        } finally {
            // Setting status 3 again keeps a failed assertion after the hold from leaving the task
            // held; the whole domainContent tree is then deleted.
            SchedulerUtil.setTaskInputAdminStatus("ADSyncTempFileCleanUpScheduler", 3);
            org.apache.commons.io.FileUtils.deleteDirectory(domainContent);
        }
    }

    /** A temp table as the AD sync makes one: its creation time as the description, listed in TableDetails if registered. */
    private static void createTable(String name, String creationTime, boolean registered) throws Exception {
        // try-with-resources closes both the statement and the connection, including when a CREATE
        // fails.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE " + name + " (OBJECT_ID BIGINT)");
            if (creationTime != null) {
                // The creation time is stored as the table comment in milliseconds; "0" makes a
                // table look as if it was created at the epoch, older than any age limit.
                statement.execute("COMMENT ON TABLE " + name + " IS '" + creationTime + "'");
            }
            if (registered) {
                // Only TABLE_NAME is filled, and it is bound as a parameter rather than
                // concatenated into the SQL.
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO TableDetails (TABLE_NAME) VALUES (?)")) {
                    insert.setString(1, name);
                    insert.executeUpdate();
                }
            }
        }
    }

    private static boolean registered(String name) throws Exception {
        // True when TableDetails holds at least one row for exactly this name.
        return !DataAccess.get("TableDetails", new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), name, QueryConstants.EQUAL)).isEmpty();
    }
}
