/*
 * Queues file-upgrade requests for remote cluster nodes and runs them once, on a single background
 * thread, after recovery is reported done. Requests may be added only while the state is
 * NOT_INITIALIZED. executeNodeUpgradeRequests then starts a scheduler that checks every 10
 * minutes. When recovery is done, each queued request runs in order, the queue is cleared, the
 * state becomes COMPLETED and the scheduler shuts down. The queue, state and executor are static,
 * so all instances share one cycle, and once it has started nothing more can be queued or started.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterActions;
import com.zoho.za.dae.escluster.clusterhandler.RequestHandler;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeUpgradeFileHandler
{

    public static final Logger LOGGER = Logger.getLogger(NodeUpgradeFileHandler.class.getName());
    /**
     * Created only by executeNodeUpgradeRequests and shut down by executeRequests after the
     * requests have run.
     */
    private static ScheduledExecutorService updateRemoteNodesService = null;

    /**
     * Filled by callers before scheduling starts, then read and cleared on the scheduler thread.
     */
    private static List<ESNodeUpgrade> nodeUpgradeRequests = new ArrayList<>();
    private static State state = State.NOT_INITIALIZED;

    /**
     * An inner class, so creating it needs an enclosing instance, as addNodeUpgradeRequest
     * provides. It only carries its arguments to executeNodesUpgrade.
     */
    public class ESNodeUpgrade
    {
        private List<String> filesToUpdate;
        private boolean nodeRestartRequired;
        private int nodeUpdateVersion;

        public ESNodeUpgrade(final List<String> filesToUpdate, final boolean nodeRestartRequired, final int nodeUpdateVersion)
        {
            this.filesToUpdate = filesToUpdate;
            this.nodeRestartRequired = nodeRestartRequired;
            this.nodeUpdateVersion = nodeUpdateVersion;
        }

        public void executeUpgrade()
        {
            executeNodesUpgrade(filesToUpdate, nodeRestartRequired, nodeUpdateVersion);
        }
    }

    /**
     * Throws as soon as processing has started or finished, so every request must be added before
     * executeNodeUpgradeRequests is called.
     */
    public void addNodeUpgradeRequest(final List<String> filesPath, final boolean restartRequired, final int buildNumber) throws IllegalStateException
    {
        if (state.equals(State.NOT_INITIALIZED))
        {
            nodeUpgradeRequests.add(new ESNodeUpgrade(filesPath, restartRequired, buildNumber));
        }
        else
        {
            throw new IllegalStateException("cannot add node upgrade requests, since the process is either already running or completed.");
        }
    }

    public void executeNodeUpgradeRequests() throws IllegalStateException
    {
        if (state.equals(State.NOT_INITIALIZED))
        {
            updateRemoteNodesService = Executors.newSingleThreadScheduledExecutor();
            // The first check runs 10 minutes after this call, and later checks run 10 minutes
            // after the previous one ends.
            updateRemoteNodesService.scheduleWithFixedDelay(NodeUpgradeFileHandler::executeRequests, 10, 10, TimeUnit.MINUTES);
            state = State.PROCESSING;
        }
        else
        {
            throw new IllegalStateException("cannot execute node upgrade requests, since the process is either already running or completed.");
        }
    }

    /**
     * If recovery is not yet done, nothing changes and the next scheduled run checks again.
     */
    private static void executeRequests()
    {
        if (ElasticUtils.isESRecoveryDone())
        {
            for (ESNodeUpgrade request : nodeUpgradeRequests)
            {
                request.executeUpgrade();
            }
            nodeUpgradeRequests.clear();
            state = State.COMPLETED;
            updateRemoteNodesService.shutdown();
        }
    }

    /**
     * Copies the files to each non-master node whose stored version is below nodeUpdateVersion and
     * that is not marked as failed. For example, with build 7, a node at 5 is upgraded but a node
     * at 7 is skipped. The version is written before any restart. A node whose copy fails gets the
     * upgrade-error status instead, which keeps it out of later selections.
     */
    private static void executeNodesUpgrade(final List<String> filesToUpdate, final boolean nodeRestartRequired, final int nodeUpdateVersion)
    {
        try
        {
            ArrayList<NodeConfiguration> props = NodeConfiguration.getRemoteNodesToUpdate("NODE_UPDATE_VERSION", nodeUpdateVersion);
            for (NodeConfiguration prop : props)
            {
                LOGGER.log(Level.INFO, "Started updating ES Jars in node {0}", prop.getNodeName());
                if (upgradeRemoteNode(prop, filesToUpdate))
                {
                    try
                    {
                        NodeConfiguration.updateColoumnByNodeName(prop.getNodeName(), "NODE_UPDATE_VERSION", nodeUpdateVersion);
                        if (nodeRestartRequired)
                        {
                            ESClusterActions.executeAction(RequestHandler.Action.RESTART, prop);
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, "Exception while Upgrading ES Remote node " + prop.getNodeName(), e);    //NO I18N
                    }
                }
                else
                {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_UPGRADING_SERVICE));
                }
            }
        }
        catch (Exception e)
        {

            LOGGER.log(Level.SEVERE, "Exception while Upgrading ES Remote nodes", e);    //NO I18N

        }
    }

    private static boolean upgradeRemoteNode(final NodeConfiguration prop, final List<String> filesToUpdate)
    {
        boolean nodeUpdated = Boolean.TRUE;
        // Only the exact text "WINDOWS" selects the Windows handler; any other value uses the
        // Linux handler.
        boolean isWinServer = prop.getOS().equals("WINDOWS");
        BaseESOSHandler esHandler = isWinServer ? new WindowsESHandler() : new LinuxESHandler();

        try
        {
            for (String filePath : filesToUpdate)
            {
                String src = DAEUtils.daEfolderPath + File.separator + filePath;
                // The target is the node's directory, then "ES", then the file path's parent
                // folder. For example, "lib/x.jar" gives "<dir>/ES/lib". A path without
                // File.separator makes lastIndexOf return -1, so substring throws and the method
                // returns false.
                String dest = prop.getDirectory() + File.separator + "ES" + File.separator + filePath.substring(0, filePath.lastIndexOf(File.separator));
                if (!isWinServer)
                {
                    // Backslashes are turned into forward slashes for non-Windows nodes.
                    dest = dest.replaceAll("\\\\", "/"); //No I18N
                }

                // A failed copy does not stop the loop: the remaining files are still copied, and
                // the result is false.
                if (!esHandler.copyFile(prop, src, dest))
                {
                    LOGGER.log(Level.SEVERE, "Failed to update {0} in node {1}", new Object[]{filePath, prop.getNodeName()});
                    nodeUpdated = Boolean.FALSE;
                }
            }
            return nodeUpdated;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while upgrading ES jars in node " + prop.getNodeName(), e);    //NO I18N
        }
        return Boolean.FALSE;
    }

    enum State
    {
        NOT_INITIALIZED, PROCESSING, COMPLETED
    }

}
