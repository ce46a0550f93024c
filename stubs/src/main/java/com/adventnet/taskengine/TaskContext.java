// Stand-in for the maker's task engine: what the scheduler hands a task for one run, the schedule
// and the task input's Default_Task_Input rows (VARIABLE_NAME, VARIABLE_TYPE, VARIABLE_VALUE,
// INSTANCE_ID).
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskContext {

    private final Long scheduleId;
    private final List<Row> defaultTaskInputs;

    public TaskContext(Long scheduleId, List<Row> defaultTaskInputs) {
        this.scheduleId = scheduleId;
        this.defaultTaskInputs = new ArrayList<>(defaultTaskInputs);
    }

    public Long getScheduleID() {
        return scheduleId;
    }

    public Iterator<Row> getDefaultTaskInputs() {
        return defaultTaskInputs.iterator();
    }
}
