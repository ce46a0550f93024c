/*
 * Scheduled task that refreshes every client's stored license status by asking each client in turn
 * for its current license details.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.mssp.util.MSSPClientUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientLicenseStatusUpdater implements Task {

    Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void executeTask(TaskContext taskContext) {
        try {
            List<Long> clientsIDList = MSSPClientUtil.getClientsIDList();
            // The per-client catch keeps one client's failure from stopping the rest; the outer
            // catch covers a failure to fetch the client list.
            clientsIDList.forEach(clientID -> {
                try {
                    ClientLicenseHandler.getAndUpdateLicenseDetailsFromClient(clientID);
                } catch (Exception e1) {
                    logger.log(Level.INFO, "Exception occurred in ClientLicenseStatusUpdater() for " + clientID + ": ", e1);
                }
            });
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred in ClientLicenseStatusUpdater(): ", e);
        }
    }

    /**
     * Stopping does nothing here.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }

}
