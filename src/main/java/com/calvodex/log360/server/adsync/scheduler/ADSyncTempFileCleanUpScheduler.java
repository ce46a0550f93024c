/*
 * Scheduled task that finds the server directory, lists its domainContent directory and deletes
 * each entry whose name differs from the current date in yyyy-MM-dd form. A failed deletion is
 * logged and the loop goes on to the next entry.
 */
package com.calvodex.log360.server.adsync.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class ADSyncTempFileCleanUpScheduler implements Task{
// This class cleans up the temp folders in the domainContent folder, keeping only the one named with today's date
    private static final Logger LOGGER = Logger.getLogger(ADSyncTempFileCleanUpScheduler.class.getName());

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd"); 
        // format(Object) takes the Long millisecond value directly, and the date uses the JVM's
        // default time zone.
        String formattedDate = date.format(System.currentTimeMillis());
        // Without server.home, every "bin" in the working directory is removed; for example,
        // /opt/app/bin becomes /opt/app/ and the target is /opt/app/domainContent.
        String serverPath = System.getProperty("server.home") != null ? System.getProperty("server.home")+File.separator : System.getProperty("user.dir").replace("bin","");
        String tempFilePath = serverPath+"domainContent";
        File file = new File(tempFilePath);
        if(file.exists()) {
            for(File folder : file.listFiles()) {
                // The name is compared with the date ignoring case, so only an entry named exactly
                // as today's date survives.
                if(!folder.getName().equalsIgnoreCase(formattedDate)) {
                    try {
                        FileUtils.deleteDirectory(folder);
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE,"Exxception occured :",e);
                    }
                }
            }
        }
    }

    public void stopTask() throws TaskExecutionException {

    }
}
