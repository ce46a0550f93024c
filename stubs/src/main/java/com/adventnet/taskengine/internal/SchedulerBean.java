// Stand-in for the maker's task engine: the scheduler. The host starts it with startScheduler()
// once persistence is up and ends it with stopScheduler(). Every few seconds it reads the
// Task_Input rows (one per scheduled task: SCHEDULE_ID, TASK_ID, SCHEDULE_TIME of the next run,
// ADMIN_STATUS) and runs the Task class that TaskEngine_Task names for each one that is due, on a
// thread of its own. Before the run the row's SCHEDULE_TIME moves on to the schedule's next time:
// Periodic (START_DATE, END_DATE, TIME_PERIOD, UNIT_OF_TIME, EXECUTE_IMMEDIATELY) or Calendar (see
// CalendarRowConfig); a schedule with neither runs once. ADMIN_STATUS 4 on the Task_Input or on the
// Scheduled_Task row holds the task: its due runs are passed over. A Scheduled_Task that skips
// missed runs (SKIP_MISSED_SCHEDULE, the default) does not catch up on a run that is more than a
// minute late, as after a stop of the server.
package com.adventnet.taskengine.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerBean implements Scheduler {

    private static final Logger LOGGER = Logger.getLogger(SchedulerBean.class.getName());
    private static final long POLL_MILLIS = 5000L;
    private static final long MISSED_AFTER_MILLIS = 60000L;
    private static final int ENABLED = 3;
    private static final int DISABLED = 4;

    private static final Map<Long, Task> RUNNING = new ConcurrentHashMap<>();
    private static ScheduledExecutorService timer;
    private static ExecutorService workers;

    /** Starts the scheduler; a Scheduled_Task without a Task_Input gets one first. */
    public static synchronized void startScheduler() {
        if (timer != null) {
            return;
        }
        try {
            addMissingTaskInputs();
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Unable to read the scheduled tasks", e);
        }
        workers = Executors.newCachedThreadPool(runnable -> daemon(runnable, "TaskEngine-Task"));
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, "TaskEngine-Scheduler"));
        timer.scheduleWithFixedDelay(SchedulerBean::poll, 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
        LOGGER.info("Scheduler started");
    }

    /** Stops the scheduler: no more runs start, and the running tasks are asked to stop. */
    public static synchronized void stopScheduler() {
        if (timer == null) {
            return;
        }
        timer.shutdownNow();
        timer = null;
        for (Task task : RUNNING.values()) {
            try {
                task.stopTask();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Task " + task.getClass().getName() + " did not stop", e);
            }
        }
        workers.shutdown();
        try {
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        workers = null;
        LOGGER.info("Scheduler stopped");
    }

    @Override
    public void scheduleTask(String scheduleName, String taskName, DataObject taskInput) throws DataAccessException {
        Long scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
        Row task = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL))
                .getFirstRow("TaskEngine_Task");
        if (scheduleId == null || task == null) {
            throw new DataAccessException("No schedule " + scheduleName + " or task " + taskName);
        }
        Row input = taskInput.getFirstRow("Task_Input");
        if (input == null) {
            input = new Row("Task_Input");
            taskInput.addRow(input);
        }
        input.set("SCHEDULE_ID", scheduleId);
        input.set("TASK_ID", task.get("TASK_ID"));
        if (input.get("ADMIN_STATUS") == null) {
            input.set("ADMIN_STATUS", ENABLED);
        }
        if (input.get("SCHEDULE_TIME") == null) {
            Long first = firstRunTime(scheduleId, System.currentTimeMillis());
            input.set("SCHEDULE_TIME", first == null ? null : new Timestamp(first));
        }
        for (Iterator<Row> rows = taskInput.getRows("Default_Task_Input"); rows.hasNext();) {
            rows.next().set("INSTANCE_ID", input.get("INSTANCE_ID"));
        }
        DataAccess.add(taskInput);
        wakeUp();
    }

    @Override
    public void preponeTask(Long taskId) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("Task_Input");
        query.setCriteria(new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskId, QueryConstants.EQUAL));
        query.setUpdateColumn("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
        DataAccess.update(query);
        wakeUp();
    }

    /** Runs the caller's update of Task_Input rows (their next SCHEDULE_TIME) and looks at them again. */
    public void updateNextScheduleTime(UpdateQuery query) throws DataAccessException {
        DataAccess.update(query);
        wakeUp();
    }

    private static synchronized void wakeUp() {
        if (timer != null) {
            timer.execute(SchedulerBean::poll);
        }
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void addMissingTaskInputs() throws DataAccessException {
        DataObject inputs = DataAccess.get("Task_Input", (Criteria) null);
        DataObject missing = DataAccess.constructDataObject();
        for (Iterator<Row> rows = DataAccess.get("Scheduled_Task", (Criteria) null).getRows("Scheduled_Task"); rows.hasNext();) {
            Row mapping = rows.next();
            Criteria same = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), mapping.get("SCHEDULE_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Task_Input", "TASK_ID"), mapping.get("TASK_ID"), QueryConstants.EQUAL));
            if (!inputs.getRows("Task_Input", same).hasNext()) {
                Row input = new Row("Task_Input");
                input.set("SCHEDULE_ID", mapping.get("SCHEDULE_ID"));
                input.set("TASK_ID", mapping.get("TASK_ID"));
                input.set("ADMIN_STATUS", mapping.get("ADMIN_STATUS") == null ? ENABLED : mapping.get("ADMIN_STATUS"));
                missing.addRow(input);
            }
        }
        if (!missing.isEmpty()) {
            DataAccess.add(missing);
        }
    }

    private static void poll() {
        try {
            long now = System.currentTimeMillis();
            for (Iterator<Row> rows = DataAccess.get("Task_Input", (Criteria) null).getRows("Task_Input"); rows.hasNext();) {
                Row input = rows.next();
                try {
                    dispatch(input, now);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Task input " + input.get("INSTANCE_ID") + " not run", e);
                }
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Scheduler poll failed", t);
        }
    }

    private static void dispatch(Row input, long now) throws Exception {
        Long instanceId = toLong(input.get("INSTANCE_ID"));
        if (RUNNING.containsKey(instanceId)) {
            return;
        }
        Long scheduleId = toLong(input.get("SCHEDULE_ID"));
        Long taskId = toLong(input.get("TASK_ID"));
        Long scheduleTime = toMillis(input.get("SCHEDULE_TIME"));
        if (scheduleTime == null) {
            // Not scheduled yet; a run that has started before ended a one-time schedule.
            if (input.get("EXECUTION_START_TIME") != null) {
                return;
            }
            scheduleTime = firstRunTime(scheduleId, now);
            update(instanceId, "SCHEDULE_TIME", scheduleTime == null ? null : new Timestamp(scheduleTime));
        }
        if (scheduleTime == null || scheduleTime > now) {
            return;
        }
        Row mapping = DataAccess.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL))).getFirstRow("Scheduled_Task");
        Long next = nextRunTime(scheduleId, scheduleTime, now);
        Timestamp nextTime = next == null ? null : new Timestamp(next);
        if (isDisabled(input) || (mapping != null && isDisabled(mapping))) {
            if (next != null) {
                update(instanceId, "SCHEDULE_TIME", nextTime);
            }
            return;
        }
        boolean skipMissed = mapping == null || !Boolean.FALSE.equals(mapping.get("SKIP_MISSED_SCHEDULE"));
        if (skipMissed && next != null && now - scheduleTime > MISSED_AFTER_MILLIS) {
            LOGGER.log(Level.INFO, "Missed run of task {0} at {1} skipped", new Object[] {taskId, new Date(scheduleTime)});
            update(instanceId, "SCHEDULE_TIME", nextTime);
            return;
        }
        Row taskRow = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, QueryConstants.EQUAL))
                .getFirstRow("TaskEngine_Task");
        Task task = (Task) Class.forName(((String) taskRow.get("CLASS_NAME")).trim()).getDeclaredConstructor().newInstance();
        List<Row> variables = new ArrayList<>();
        DataAccess.get("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL))
                .getRows("Default_Task_Input").forEachRemaining(variables::add);
        UpdateQuery claim = new UpdateQueryImpl("Task_Input");
        claim.setCriteria(instance(instanceId));
        claim.setUpdateColumn("SCHEDULE_TIME", nextTime);
        claim.setUpdateColumn("ACTUAL_SCHEDULED_TIME", new Timestamp(scheduleTime));
        claim.setUpdateColumn("EXECUTION_START_TIME", new Timestamp(now));
        DataAccess.update(claim);
        RUNNING.put(instanceId, task);
        TaskContext context = new TaskContext(scheduleId, variables);
        workers.execute(() -> run(instanceId, task, context));
    }

    private static void run(Long instanceId, Task task, TaskContext context) {
        LOGGER.log(Level.FINE, "Running task {0}", task.getClass().getName());
        try {
            task.executeTask(context);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Task " + task.getClass().getName() + " failed", t);
        } finally {
            RUNNING.remove(instanceId);
            try {
                update(instanceId, "EXECUTION_FINISH_TIME", new Timestamp(System.currentTimeMillis()));
            } catch (DataAccessException e) {
                LOGGER.log(Level.WARNING, "Unable to record the end of task input " + instanceId, e);
            }
        }
    }

    private static Criteria instance(Long instanceId) {
        return new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
    }

    private static void update(Long instanceId, String column, Object value) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("Task_Input");
        query.setCriteria(instance(instanceId));
        query.setUpdateColumn(column, value);
        DataAccess.update(query);
    }

    private static boolean isDisabled(Row row) {
        Object status = row.get("ADMIN_STATUS");
        return status instanceof Number && ((Number) status).intValue() == DISABLED;
    }

    /** The first run of the schedule from now on: now for a schedule without Periodic or Calendar. */
    static Long firstRunTime(Long scheduleId, long now) throws DataAccessException {
        Row periodic = scheduleRow("Periodic", scheduleId);
        if (periodic != null) {
            long period = periodMillis(periodic);
            Long start = toMillis(periodic.get("START_DATE"));
            long first = start == null ? now : start;
            if (!Boolean.TRUE.equals(periodic.get("EXECUTE_IMMEDIATELY"))) {
                first += period;
            } else if (first < now) {
                first = now;
            }
            if (first < now && period > 0) {
                first += period * ((now - first) / period + 1);
            }
            return beforeEnd(periodic, first);
        }
        Row calendar = scheduleRow("Calendar", scheduleId);
        return calendar != null ? nextCalendarTime(calendar, null, now) : now;
    }

    /** The run after the one scheduled at last, later than now; null when the schedule has ended. */
    static Long nextRunTime(Long scheduleId, long last, long now) throws DataAccessException {
        Row periodic = scheduleRow("Periodic", scheduleId);
        if (periodic != null) {
            long period = periodMillis(periodic);
            if (period <= 0) {
                return null;
            }
            long next = last + period;
            if (next <= now) {
                next = last + period * ((now - last) / period + 1);
            }
            return beforeEnd(periodic, next);
        }
        Row calendar = scheduleRow("Calendar", scheduleId);
        return calendar != null ? nextCalendarTime(calendar, last, now) : null;
    }

    private static Row scheduleRow(String table, Long scheduleId) throws DataAccessException {
        return DataAccess.get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow(table);
    }

    private static Long beforeEnd(Row periodic, long time) {
        Long end = toMillis(periodic.get("END_DATE"));
        return end != null && time > end ? null : time;
    }

    private static long periodMillis(Row periodic) {
        long amount = ((Number) periodic.get("TIME_PERIOD")).longValue();
        String unit = String.valueOf(periodic.get("UNIT_OF_TIME")).toLowerCase(Locale.ROOT);
        TimeUnit timeUnit = unit.startsWith("sec") ? TimeUnit.SECONDS : unit.startsWith("min") ? TimeUnit.MINUTES
                : unit.startsWith("hour") ? TimeUnit.HOURS : unit.startsWith("day") ? TimeUnit.DAYS : null;
        if (timeUnit == null) {
            throw new IllegalArgumentException("Unknown UNIT_OF_TIME " + unit);
        }
        return timeUnit.toMillis(amount);
    }

    /**
     * The first matching day at TIME_OF_DAY that is later than now and than the last run, in a
     * period (day, week or month) that is not among the SKIP_FREQUENCY periods after the last
     * run's; null if none in five years.
     */
    private static Long nextCalendarTime(Row calendar, Long last, long now) {
        String frequency = String.valueOf(calendar.get("REPEAT_FREQUENCY")).toUpperCase(Locale.ROOT);
        int timeOfDay = intValue(calendar.get("TIME_OF_DAY"), 0);
        int days = intValue(calendar.get("DAY_OF_WEEK"), 0);
        int weeks = intValue(calendar.get("WEEK"), 0);
        int dateOfMonth = intValue(calendar.get("DATE_OF_MONTH"), -1);
        int skip = intValue(calendar.get("SKIP_FREQUENCY"), 0);
        long from = last == null ? now : Math.max(now, last);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i <= 5 * 366; i++, day.add(Calendar.DATE, 1)) {
            Calendar time = (Calendar) day.clone();
            time.add(Calendar.SECOND, timeOfDay);
            if (time.getTimeInMillis() <= from || !matches(frequency, day, days, weeks, dateOfMonth)) {
                continue;
            }
            if (last != null && skip > 0) {
                long gap = periodIndex(frequency, day.getTimeInMillis()) - periodIndex(frequency, last);
                if (gap != 0 && gap <= skip) {
                    continue;
                }
            }
            return time.getTimeInMillis();
        }
        return null;
    }

    private static boolean matches(String frequency, Calendar day, int days, int weeks, int dateOfMonth) {
        switch (frequency) {
        case "DAILY":
            return true;
        case "WEEKLY":
            return inMask(days, day.get(Calendar.DAY_OF_WEEK));
        case "MONTHLY":
            return inMask(days, day.get(Calendar.DAY_OF_WEEK)) && inMask(weeks, day.get(Calendar.WEEK_OF_MONTH))
                    && (dateOfMonth <= 0 || day.get(Calendar.DAY_OF_MONTH) == dateOfMonth);
        default:
            throw new IllegalArgumentException("Unknown REPEAT_FREQUENCY " + frequency);
        }
    }

    private static boolean inMask(int mask, int value) {
        return mask == 0 || (mask & (1 << (value - 1))) != 0;
    }

    private static long periodIndex(String frequency, long time) {
        LocalDate date = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
        switch (frequency) {
        case "WEEKLY":
            // Weeks from Sunday to Saturday: 1970-01-04 was a Sunday.
            return Math.floorDiv(date.toEpochDay() + 4, 7);
        case "MONTHLY":
            return date.getYear() * 12L + date.getMonthValue();
        default:
            return date.toEpochDay();
        }
    }

    private static int intValue(Object value, int otherwise) {
        return value instanceof Number ? ((Number) value).intValue() : otherwise;
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    /** A time column's value: a date, milliseconds, or text as yyyy-MM-dd HH:mm:ss. */
    static Long toMillis(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.toString()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a time: " + value, e);
        }
    }
}
