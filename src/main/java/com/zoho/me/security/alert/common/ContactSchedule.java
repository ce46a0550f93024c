/*
 * Scheduled task that marks the stored settings as needing a contact update: it sets
 * update_required to "true" and writes the properties back through Config, so isUpdateRequired
 * reports true afterwards.
 */
package com.zoho.me.security.alert.common;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContactSchedule implements Task
{
    private static final Logger LOGGER = Logger.getLogger(ContactSchedule.class.getName());

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException
    {
        // getConfig returns null when the properties file was absent at startup.
        Properties secProp = Config.getInstance().getConfig();
        secProp.setProperty("update_required", "true");
        Config.getInstance().storeProperties(secProp);
    }

    @Override
    public void stopTask() throws TaskExecutionException
    {
        LOGGER.log(Level.INFO, "Stop Task ContactSchedule --- ");
    }

}
