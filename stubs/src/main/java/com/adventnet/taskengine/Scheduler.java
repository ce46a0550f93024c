// Stand-in for the maker's task engine: the scheduler bean (BeanUtil.lookup("Scheduler")).
package com.adventnet.taskengine;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public interface Scheduler {

    /**
     * Schedules the task under the schedule, both already stored by name: the Task_Input row of
     * taskInput (a new one if it has none) and its Default_Task_Input rows are added, with the
     * first run time of the schedule unless SCHEDULE_TIME is set.
     */
    void scheduleTask(String scheduleName, String taskName, DataObject taskInput) throws DataAccessException;

    /** Runs the task's scheduled inputs now; their schedules go on from there. */
    void preponeTask(Long taskId) throws DataAccessException;
}
