/*
 * Registers a recurring task-engine job that runs ContactSchedule. addScheduler builds the task,
 * schedule, calendar and scheduled-task rows in one DataObject, stores them with Persistence,
 * starts the schedule by name through the Scheduler bean and hands the new task id to
 * Util.putScheduleInRetry. Any exception is printed and swallowed, so callers get no sign of
 * failure.
 */
package com.zoho.me.security.alert.common;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.util.Calendar;
import java.util.Date;

public class CreateContactSchedule
{
    public static void addScheduler(int days, int firstExeHour)
    {
        try
        {
            Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dobject = pers.constructDataObject();
            // Creating TaskeEngine_Task Row.
            Row taskEngineRow = new Row("TaskEngine_Task");
            taskEngineRow.set("TASK_NAME", "SecurityAlertContactCollection");
            taskEngineRow.set("CLASS_NAME", "com.zoho.me.security.alert.common.ContactSchedule");
            // Creating Schedule row.
            Row schedRow = new Row("Schedule");
            schedRow.set("SCHEDULE_NAME", "SecurityAlertContactCollection");
            schedRow.set("DESCRIPTION", "To collect customer contact for security related alerts");
            // Creating Sheduled_Task row.
            Row scheduleTaskRow = new Row("Scheduled_Task");
            scheduleTaskRow.set("SCHEDULE_ID", schedRow.get("SCHEDULE_ID"));
            scheduleTaskRow.set("TASK_ID", taskEngineRow.get("TASK_ID"));

            scheduleTaskRow.set("TRANSACTION_TIME", new Integer(-1));
            
            
            Calendar cal = Calendar.getInstance();
            
            // Hours are turned into milliseconds with int arithmetic, so 2 gives 7200000; values
            // above 596 go beyond the int range.
            Date dd = Util.date_Increment_Decrement_Milliseconds(firstExeHour*60*60*1000);
            cal.setTime(dd);
            CalendarRowConfig calRowConf = new CalendarRowConfig();
            // Integer division by 30, minus one: 90 days gives 2, 30 to 59 days give 0, and fewer
            // than 30 days give -1.
            calRowConf.setSkipFrequency(days/30-1);
            calRowConf.setScheduleType("MONTHLY");
            // The week of the month, the weekday and the time of day all come from the first-run
            // date, so each monthly run falls on that same week slot and time.
            calRowConf.setWeeksOfMonth(new int[] { cal.get(Calendar.WEEK_OF_MONTH)});
            calRowConf.setDaysOfWeek(new int[] {cal.get(Calendar.DAY_OF_WEEK)});
            calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            Row calendarRow = calRowConf.toCalendarRow();
            // Copies column 1 of the schedule row into column 1 of the calendar row, so the two
            // rows share that value.
            calendarRow.set(1, schedRow.get(1));
            //Add the rows and scedule the task
            dobject.addRow(taskEngineRow);
            dobject.addRow(schedRow);
            dobject.addRow(calendarRow);
            dobject.addRow(scheduleTaskRow);

            pers.add(dobject);
            Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
            DataObject taskInputDO = pers.constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputDO.addRow(taskInputRow);
            // Runs only after pers.add has stored the rows, because it looks up the schedule and
            // the task by the names set above.
            s.scheduleTask("SecurityAlertContactCollection", "SecurityAlertContactCollection", taskInputDO);
            // TASK_ID is read from the row after pers.add has run.
            Util.putScheduleInRetry((Long) taskEngineRow.get("TASK_ID"), firstExeHour);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
