/*
 * Runs a periodic health pass on a single scheduled thread: start runs executeTasks every 15
 * minutes after a 15-minute initial delay, and a JVM shutdown hook registered when the class loads
 * stops the executor. Each pass reconnects the client if it is missing or disconnected, then
 * recalculates heap figures. It then resets the node-down flag and, when the parent product is
 * integrated, rebuilds the inactive-node list from ESNodeDetails. The reconnect and node checks
 * catch and log their own exceptions.
 */
package com.zoho.za.dae.elastic;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.notifications.ESLowHeapAllocatedNotification;
import com.zoho.za.dae.escluster.notifications.NodeConnectionHandler;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;

public class ESClusterMonitorService {

    private static final Logger LOGGER=Logger.getLogger(ESClusterMonitorService.class.getName());
    /**
     * A Supplier, so each check reads the client current at that moment rather than one captured
     * when the class loaded.
     */
    private static final Supplier<Client> CLIENT = Node::getClient;
    private static final ScheduledExecutorService MONITOR_SERVICE = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("es-monitor-service-%d").build());

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(ESClusterMonitorService::shutdown));
    }

    public static void start() {
        LOGGER.info("Starting connection monitor");
        // With a fixed delay, the next pass starts 15 minutes after the previous one ends; an
        // exception escaping executeTasks stops all later runs, as ScheduledExecutorService
        // specifies.
        MONITOR_SERVICE.scheduleWithFixedDelay(ESClusterMonitorService::executeTasks, 15, 15, TimeUnit.MINUTES);
    }

    public static void shutdown() {
        LOGGER.log(Level.INFO, "Shutting down es-health-monitor");
        MONITOR_SERVICE.shutdownNow();
    }

    private static void executeTasks() {
        reconnectIfRequired();
        ESLowHeapAllocatedNotification.calculateHeaps();
        // Reset before the check so the flag reflects only this pass; checkNodeIsDown sets it true
        // again if any node is inactive.
        ESNodeDetails.setNodeDown(false);
        if (CommonUtil.isProductIntegrated(CommonUtil.getParentProductId())) {
            checkNodeIsDown();
        }
    }

    private static void checkNodeIsDown() {
        try {
            HashMap<String, String> esNodesDetails = ESNodeDetails.getNodesStatus();
            ArrayList<String> inactiveNodes = new ArrayList<>();

            // requireNonNull turns a null map into a NullPointerException, which the first catch
            // below logs with the DBSYNC hint.
            Objects.requireNonNull(esNodesDetails)
                    .forEach((nodeName, status) -> {
                        if (status.equalsIgnoreCase("ads.admin.serchenginemgmt.display.inactive")) {
                            ESNodeDetails.setNodeDown(true);
                            inactiveNodes.add(nodeName);
                        }
                    });
            LOGGER.log(Level.INFO, "{0} node(s) are down out of {1} node(s)", new Object[]{inactiveNodes.size(), esNodesDetails.size()});
            // When every node is inactive, the names are replaced by the single entry
            // "Elasticsearch": 3 down out of 3 gives ["Elasticsearch"], 1 down out of 3 gives that
            // one node's name, and an empty map also gives ["Elasticsearch"] because 0 equals 0.
            if (inactiveNodes.size() == esNodesDetails.size()) {
                inactiveNodes.clear();
                inactiveNodes.add("Elasticsearch");
            }
            ESNodeDetails.setInactiveNodes(inactiveNodes);
        } catch (NullPointerException e) {
            LOGGER.log(Level.SEVERE, "Exception while executing NodeDownNotifier Hence Skipping, Check DBSYNC working fine for ESNODESDETAILS table", e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while executing NodeDownNotifier Hence Skipping, ", e);
        }
    }

    private static void reconnectIfRequired() {
        try {
            if (CLIENT.get() == null || !Elasticsearch.isClientConnected()) {
                LOGGER.info("client is not connected, will trying connecting...");
                // No node is passed and a ConnectException is built here, so the connection
                // handler's reconnect path runs even though no real connection error was caught.
                NodeConnectionHandler.handleConnection(null, new ConnectException("ES is not responding"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to reconnect es: " + e.getMessage(), e);
        }
    }
}
