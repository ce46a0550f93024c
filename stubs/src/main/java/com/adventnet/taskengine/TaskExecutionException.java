// Stand-in for the maker's task engine: the failure of a task run.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
