/*
 * Registers one daily task with the task engine. Four linked rows go into a single data object
 * that is added in one call: the task, the schedule, the periodic rule and the schedule-to-task
 * link. Only after that add is the scheduler asked to start the schedule by name. Any failure,
 * including a bad configuration value, is caught at the end, so a failure before the add leaves
 * nothing stored.
 */
package com.zoho.me.security.alert.common;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

import java.sql.Timestamp;

/**
 * Schedules the notification handler: the task class named by notification_handler runs every
 * day, first init_time hours from now (24 when absent).
 */
public class CreateNotificationSchedule
{
    public static void addScheduler()
    {
        try
        {
            Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dobject = pers.constructDataObject();
            Row taskEngineRow = new Row("TaskEngine_Task");
            taskEngineRow.set("TASK_NAME", "Security Notification Scheduler");
            taskEngineRow.set("CLASS_NAME", Config.getInstance().getConfig().getProperty("notification_handler"));
            Row schedRow = new Row("Schedule");
            schedRow.set("SCHEDULE_NAME", "Security Notification Scheduler");
            schedRow.set("DESCRIPTION", "To fetch the security notifications of the product");
            // Hours are turned into milliseconds: an init_time of 2 gives now plus 2 * 60 * 60 *
            // 1000 = 7,200,000 ms. A value that is not a whole number throws here, before any row
            // is added.
            long firstRun = System.currentTimeMillis()
                    + Long.parseLong(Config.getInstance().getConfig().getProperty("init_time", "24")) * 60 * 60 * 1000;
            Row periodicRow = new Row("Periodic");
            // The periodic and link rows copy SCHEDULE_ID and TASK_ID from the rows built above,
            // which is what ties the four rows together.
            periodicRow.set("SCHEDULE_ID", schedRow.get("SCHEDULE_ID"));
            periodicRow.set("START_DATE", new Timestamp(firstRun));
            // A period of 24 with the unit Hours makes the task repeat once a day after the first
            // run.
            periodicRow.set("TIME_PERIOD", 24);
            periodicRow.set("UNIT_OF_TIME", "Hours");
            periodicRow.set("EXECUTE_IMMEDIATELY", true);
            Row scheduleTaskRow = new Row("Scheduled_Task");
            scheduleTaskRow.set("SCHEDULE_ID", schedRow.get("SCHEDULE_ID"));
            scheduleTaskRow.set("TASK_ID", taskEngineRow.get("TASK_ID"));
            dobject.addRow(taskEngineRow);
            dobject.addRow(schedRow);
            dobject.addRow(periodicRow);
            dobject.addRow(scheduleTaskRow);
            pers.add(dobject);

            Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
            DataObject taskInputDO = pers.constructDataObject();
            taskInputDO.addRow(new Row("Task_Input"));
            // Both names passed here must match the TASK_NAME and SCHEDULE_NAME set above.
            s.scheduleTask("Security Notification Scheduler", "Security Notification Scheduler", taskInputDO);
        }
        catch (Exception e)
        {
            // Failures are printed and not rethrown, as for the contact schedule.
            e.printStackTrace();
        }
    }
}
