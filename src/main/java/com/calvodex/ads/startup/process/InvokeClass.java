package com.calvodex.ads.startup.process;

import java.util.Properties;

/**
 * A process of the process-info file that runs inside the launcher's JVM.
 */
public interface InvokeClass {

    void executeProgram(Properties additionalParams, String[] args);
}
