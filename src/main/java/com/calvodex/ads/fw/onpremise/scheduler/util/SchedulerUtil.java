package com.calvodex.ads.fw.onpremise.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;

/**
 * The admin status of a schedule's task: 3 runs it, 4 holds it.
 */
public class SchedulerUtil {

    /**
     * How often a schedule repeats, as its FREQUENCY code.
     */
    public enum Frequency {
        DAILY(1), WEEKLY(2), MONTHLY(3);

        private final int code;

        Frequency(int code) {
            this.code = code;
        }

        public static Frequency getFrequency(int code) {
            for (Frequency frequency : values()) {
                if (frequency.code == code) {
                    return frequency;
                }
            }
            throw new IllegalArgumentException("Unknown schedule frequency " + code);
        }
    }

    /**
     * The ADMIN_STATUS of the schedule's task input, or -1 when the schedule has none.
     */
    public static int getTaskInputAdminStatus(String scheduleName) throws Exception {
        DataObject taskInput = getTaskInput(scheduleName);
        return taskInput.isEmpty() ? -1 : (Integer) taskInput.getFirstRow("Task_Input").get("ADMIN_STATUS");
    }

    public static void setTaskInputAdminStatus(String scheduleName, int adminStatus) throws Exception {
        DataObject taskInput = getTaskInput(scheduleName);
        if (taskInput.isEmpty()) {
            throw new IllegalStateException("The schedule " + scheduleName + " has no task input");
        }
        Row row = taskInput.getFirstRow("Task_Input");
        row.set("ADMIN_STATUS", adminStatus);
        taskInput.updateRow(row);
        DataAccess.update(taskInput);
    }

    /**
     * Removes a schedule that has done its work (a one-time schedule); its task inputs and its
     * periodic or calendar settings go with it (the schema cascades the delete).
     */
    public static void deleteScheduler(Long scheduleId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
    }

    private static DataObject getTaskInput(String scheduleName) throws Exception {
        long scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
        return DataAccess.get("Task_Input",
                new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
    }
}
