/*
 * Watches free disk space on each cluster node against the flood-stage watermark and pauses or
 * resumes indexing to match. startDiskMonitor schedules updateNodeStatus every 10 minutes after 2,
 * applies the stored threshold for non-parent products and takes a first snapshot. fetchNodesInfo
 * queries node file-system stats and replaces the shared snapshot: node count, nodes at or below
 * the watermark, and whether no node has more than PRE_DISK_THRESHOLD GB free. areAllNodesFull and
 * isAnyNodeFull refresh the snapshot before reading it, and isLastNodeNearlyFull reads it as is.
 * Full-node notifications go out at most once every six hours.
 */
package com.zoho.za.dae.elastic;

import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.common.unit.TimeValue;

public class ESDiskWatermarkMonitor {

    private static final ScheduledExecutorService ES_DISK_MONITOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
    private static final Logger LOGGER = Logger.getLogger(ESDiskWatermarkMonitor.class.getName());
    private static final TimeValue NOTIFY_INTERVAL = new TimeValue(6, TimeUnit.HOURS);
    /**
     * Replaced with a new list on each fetch instead of being changed in place, so a reader always
     * sees one complete snapshot.
     */
    private static final AtomicReference<List<String>> FLOODED_NODES = new AtomicReference<>(new ArrayList<>());
    private static final AtomicInteger TOTAL_NODES = new AtomicInteger();
    private static final AtomicBoolean ALL_NODES_NEARLY_FULL = new AtomicBoolean(false);
    /**
     * 0 means no notification has been sent yet; other values come from System.nanoTime and are
     * only compared as differences.
     */
    private static long lastNotifiedNS = 0;
    /**
     * Measured in GB, the same unit as the free space compared against it.
     */
    public   static final int PRE_DISK_THRESHOLD = 20;

    public static void startDiskMonitor() {
        ES_DISK_MONITOR_SERVICE.scheduleWithFixedDelay(ESDiskWatermarkMonitor::updateNodeStatus, 2, 10, TimeUnit.MINUTES);
        LOGGER.info("Disk Monitor Service Started");
        updateESThreshold();
        fetchNodesInfo();
        ElasticUtils.updateMappingInExistingIndices();
    }

    /**
     * Returns false without scheduling anything when every node is full; otherwise it queues an
     * immediate extra run of updateNodeStatus, so true means the request was queued, not that
     * indexing has started.
     */
    public static boolean requestToRestartIndexer() {
        if (areAllNodesFull()) {
            LOGGER.info("All Nodes disk space is beyond threshold, can't start indexing");
            return false;
        }
        ES_DISK_MONITOR_SERVICE.submit(ESDiskWatermarkMonitor::updateNodeStatus);
        LOGGER.info("Request sent to start Indexing");
        return true;
    }

    private static void updateNodeStatus() {
        try {
            if(areAllNodesFull()) {
                LogIndexer.stopIndexingIfRequired();
            } else {
                LogIndexer.startIndexingIfRequired();
            }
            notifyNodeStatus();
            ElasticUtils.updateMappingInExistingIndices();
            LOGGER.info("Flooded Nodes :: "+FLOODED_NODES.get());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in ES Disk Threshold Monitor", e);
        }
    }

    public static synchronized boolean areAllNodesFull() {
        fetchNodesInfo();
        // Needs at least one flooded node, so an empty cluster reports false; with 3 nodes, 3
        // flooded gives true and 2 flooded gives false.
        return !FLOODED_NODES.get().isEmpty() && TOTAL_NODES.get() == FLOODED_NODES.get().size();
    }

    public static boolean isAnyNodeFull() {
        fetchNodesInfo();
        return !FLOODED_NODES.get().isEmpty();
    }

    public static boolean isLastNodeNearlyFull() {
        // Uses the last snapshot without refreshing it; with 4 nodes, 3 flooded and no node above
        // 20 GB free, it returns true.
        return TOTAL_NODES.get() - FLOODED_NODES.get().size() == 1 && ALL_NODES_NEARLY_FULL.get();
    }

    private static void fetchNodesInfo() {
        List<String> fullNodes = new ArrayList<>();
        // Blocking request that clears the default stat sections and asks only for file-system
        // stats.
        NodesStatsResponse nodesStatsResponse = Node.getClient().admin().cluster().prepareNodesStats().clear().setFs(true).get();
        boolean isAnyNodeFree = false;
        for (NodeStats node : nodesStatsResponse.getNodes()) {
            // Example: a watermark of 50gb gives 50, so a node with 45.5 GB free is counted as
            // flooded and, being above 20 GB, also counts as free.
            double freeSize = node.getFs().getTotal().getAvailable().getGbFrac();
            String nodeName = node.getNode().getName();
            double floodThreshold = getEsDiskWatermark();
            if(freeSize <= floodThreshold) {
                fullNodes.add(nodeName);
            }
            if(freeSize > PRE_DISK_THRESHOLD) {
                isAnyNodeFree = true;
            }
        }
        TOTAL_NODES.set(nodesStatsResponse.getNodes().size());
        FLOODED_NODES.set(fullNodes);
        ALL_NODES_NEARLY_FULL.set(!isAnyNodeFree);
    }

    private static void notifyNodeStatus() {
        // Notifies on the first run, or when more than six hours of nanoTime have passed since the
        // last notification.
        if (lastNotifiedNS == 0 || System.nanoTime() - lastNotifiedNS > NOTIFY_INTERVAL.nanos()) {
            List<String> floodedNodesList = getProductFloodedNodes();
            if(!floodedNodesList.isEmpty()) {
                // The timestamp only moves when a notification is actually sent, so runs with no
                // flooded nodes keep checking.
                lastNotifiedNS = System.nanoTime();
                LOGGER.log(Level.INFO, "Notifying user as nodes " + floodedNodesList + "  are full");
                ElasticUtils.sendESDiskThresholdNotification("es.disk_threshold_limit_crossed.subject", "es.disk_threshold_limit_crossed.body", floodedNodesList.toString());
            }
        }
    }

    public static List<String> getProductFloodedNodes() {
        List<String> floodedNodesList = FLOODED_NODES.get();
        if(DAEUtils.isParentProduct) {
            return floodedNodesList;
        } else {
            // Example: a tag name of "Prod" becomes "prod_master", and only flooded nodes whose
            // names contain that text are kept.
            String productTagName = CommonUtil.getProductTagName().toLowerCase().concat("_master");
            return floodedNodesList.stream().filter(node -> node.contains(productTagName)).collect(Collectors.toList());
        }
    }

    public static double getEsDiskWatermark() {
        // Strips "gb" and parses the rest, so the setting must be a plain gigabyte value such as
        // "50gb"; any other form makes Double.valueOf throw.
        return Double.valueOf(ESClusterUtil.getSettingValue("cluster.routing.allocation.disk.watermark.floodstage").replace("gb",""));
    }

    private static void updateESThreshold() {
        // Only non-parent products push the stored threshold, and only when it differs from the
        // current cluster setting; the subscriber sync runs in either case.
        if(!DAEUtils.isParentProduct) {
            String value = ElasticUtils.getDynamicIndexSettings("ESClusterLevelSettings", "es_disk_threshold");
            LOGGER.info("ES Disk Threshold value "+value);
            if(value != null && !value.equals(ESClusterUtil.getSettingValue("cluster.routing.allocation.disk.watermark.floodstage"))) {
                UpdateDynamicSettings.updateSettings("cluster.routing.allocation.disk.watermark.floodstage", value, true);
            }
            DBSynchronizer.syncWithSubscribers();
        }
    }

    public static void stopDiskMonitor() {
        // Interrupts a running check and drops pending ones, including runs queued by
        // requestToRestartIndexer.
        ES_DISK_MONITOR_SERVICE.shutdownNow();
        LOGGER.info("Disk Monitor Service Stopped");
    }
}
