/*
 * Checks that CreateContactSchedule.addScheduler(90, 24) stores the task and schedule named
 * SecurityAlertContactCollection. The task's first run must fall about 24 hours from now, on a
 * monthly calendar with skip frequency 2. The rows are deleted by name before and after, so no
 * earlier schedule for this name can satisfy the checks.
 */
package com.zoho.me.security.alert.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.log360.server.util.Log360Util;

import java.util.Date;

import org.junit.jupiter.api.Test;

class CreateContactScheduleTest {

    private static final String NAME = "SecurityAlertContactCollection";

    @Test
    void contactCollectionIsScheduledEverySkippedMonthsFirstAfterTheGivenHours() throws Exception {
        Criteria task = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), NAME, QueryConstants.EQUAL);
        Criteria schedule = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), NAME, QueryConstants.EQUAL);
        DataAccess.delete(task);
        DataAccess.delete(schedule);
        try {
            // With arguments 90 and 24, the assertions below expect the first run 24 hours out and
            // a MONTHLY repeat skipping 2.
            CreateContactSchedule.addScheduler(90, 24);

            Row input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "TASK_ID"), Log360Util.getTaskID(NAME),
                    QueryConstants.EQUAL)).getFirstRow("Task_Input");
            // Milliseconds from now to the stored first run.
            long firstRun = ((Date) input.get("SCHEDULE_TIME")).getTime() - System.currentTimeMillis();
            // 24 × 3,600,000 = 86,400,000 ms; a one-minute tolerance absorbs the time between
            // scheduling and this check.
            assertTrue(Math.abs(firstRun - 24 * 3600000L) < 60000L, "first run in 24 hours, not " + firstRun + " ms");
            // The calendar is found through the schedule id held by the task's input row.
            Row calendar = DataAccess.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), input.get("SCHEDULE_ID"),
                    QueryConstants.EQUAL)).getFirstRow("Calendar");
            assertEquals("MONTHLY", calendar.get("REPEAT_FREQUENCY"));
            assertEquals(2, calendar.get("SKIP_FREQUENCY"));
        } finally {
            DataAccess.delete(task);
            DataAccess.delete(schedule);
        }
    }
}
