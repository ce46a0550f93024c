package com.calvodex.testsupport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.log360.server.util.Log360Util;

import java.util.Date;

/** Runs a scheduled task now through the running server's scheduler, as a prepone does. */
public final class Tasks {

    private Tasks() {
    }

    /** Prepones the task and waits until the scheduler has dealt with it; whether it ran. */
    public static boolean runNow(String taskName) throws Exception {
        TestServer.baseUrl();
        Long taskId = Log360Util.getTaskID(taskName);
        long asked = System.currentTimeMillis();
        ((Scheduler) BeanUtil.lookup("Scheduler")).preponeTask(taskId);
        return awaitRun(taskId, asked, System.currentTimeMillis());
    }

    /**
     * Waits (up to 30 s) until the task's input, made due between asked and due, is dealt with:
     * run to its end (true; also when its schedule ended and took the input with it), or passed
     * over as held and moved to its next time (false).
     */
    public static boolean awaitRun(Long taskId, long asked, long due) throws Exception {
        TestServer.baseUrl();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            Row input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskId, QueryConstants.EQUAL))
                    .getFirstRow("Task_Input");
            if (input == null) {
                return true;
            }
            long start = time(input.get("EXECUTION_START_TIME"));
            if (start >= asked && time(input.get("EXECUTION_FINISH_TIME")) >= start) {
                return true;
            }
            if (start < asked && time(input.get("SCHEDULE_TIME")) > due) {
                return false;
            }
        }
        throw new AssertionError("Task " + taskId + " was not taken up");
    }

    private static long time(Object value) {
        return value instanceof Date ? ((Date) value).getTime() : -1;
    }
}
