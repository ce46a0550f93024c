// Stand-in for the maker's task engine: a job that the scheduler (internal.SchedulerBean) runs at
// the times of the schedules that name its class in TaskEngine_Task.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context) throws TaskExecutionException;

    /** Called when the scheduler stops while the task runs. */
    void stopTask() throws TaskExecutionException;
}
