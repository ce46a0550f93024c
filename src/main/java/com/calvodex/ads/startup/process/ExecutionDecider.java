package com.calvodex.ads.startup.process;

import java.util.Properties;

/**
 * Decides whether a process of the process-info file runs. It gets the process's parameters.
 */
public interface ExecutionDecider {

    boolean canExecute(Properties additionalParams);
}
