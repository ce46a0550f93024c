/*
 * Flags Elasticsearch nodes whose committed JVM heap looks too small for the index data they
 * store, and turns the flagged nodes into a localized alert text. calculateHeaps must run first:
 * it refreshes the shared static map of flagged nodes and the availability flag, and
 * buildAndGetNotificationMessage and isNotificationAvailable then only read them.
 */
package com.zoho.za.dae.escluster.notifications;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.zoho.za.dae.elastic.Node;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.indices.stats.CommonStatsFlags;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.unit.ByteSizeValue;

public class ESLowHeapAllocatedNotification {
	/**
	 * Gigabytes of stored index data per gigabyte of heap, so 600 GB of data calls for 10 GB of
	 * heap.
	 */
	private static final long DISK_TO_HEAP_RATIO = 60;

	/**
	 * Flagged nodes keyed by "name;hostName", each holding required heap, committed heap and disk
	 * use in GB.
	 */
	private static final Map<String, ESNode> ES_NODES = new HashMap<>();
	private static boolean notificationAvailable = false;

	private static final Logger LOGGER = Logger.getLogger(ESLowHeapAllocatedNotification.class.getName());

	public static void calculateHeaps() {
		try {
			// Asks only for JVM, filesystem, OS and store-size stats, clearing the default
			// sections first.
			NodesStatsResponse stats = Node.getClient().admin().cluster()
					.nodesStats(Requests.nodesStatsRequest().clear().jvm(true).fs(true).os(true).indices(new CommonStatsFlags(CommonStatsFlags.Flag.Store))).actionGet();
			Set<String> seenKeys = new HashSet<>();
			for (NodeStats node : stats.getNodes()) {
				ByteSizeValue heapAllocated = node.getJvm().getMem().getHeapCommitted();
				ByteSizeValue diskUsed = node.getIndices().getStore().getSize();
				double osMemGB = node.getOs().getMem().getTotal().getGbFrac();
				String key = node.getNode().getName() + ";" + node.getNode().getHostName();
				seenKeys.add(key);
				// Returning null from compute drops the key, so a node that no longer passes both
				// tests is unflagged. Example: 8 GB heap, 24 GB RAM and 600 GB of data give 9 > 8
				// and 10 > 8, so the node is kept.
				ES_NODES.compute(key, (k, v) -> {
					double heapAllocatedGb = heapAllocated.getGbFrac();
					double diskUsedGb = diskUsed.getGbFrac();
					double heapRequired = diskUsedGb / DISK_TO_HEAP_RATIO;
					return (heapAllocatedGb + 1) > (osMemGB / 3) && heapRequired > heapAllocatedGb ? new ESNode(heapRequired, heapAllocatedGb, diskUsedGb) : null;
				});
			}
			// Drops nodes absent from this response; if an exception is thrown above, the previous
			// map and flag stay as they were.
			ES_NODES.keySet().retainAll(seenKeys);
			notificationAvailable = ES_NODES.size() > 0;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while calculation required ES heap", e);
		}
	}

	public static String buildAndGetNotificationMessage() throws Exception {
		if (!isNotificationAvailable()) {
			return null;
		}
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		List<String> messages = new ArrayList<>();
		for (Map.Entry<String, ESNode> node : ES_NODES.entrySet()) {
			String[] key = node.getKey().split(";");
			String nodeName = key[0];
			String hostName = key[1];
			ESNode nodeVal = node.getValue();
			double heapAllocated = nodeVal.heapAllocated;
			double heapRequired = nodeVal.heapRequired;
			double diskUsed = nodeVal.diskUsed;
			if (nodeName.startsWith("ela_master")) {
				nodeName = rb.getString("es.eventlog");
			} else if (nodeName.startsWith("int")) {
				nodeName = rb.getString("es.log360");
			} else {
				nodeName = MessageFormat.format(rb.getString("es.additional"),hostName);
			}
			String message = "";
			// Up to 32 GB a rounded-up figure is suggested: 10 GB required gives ceil(10.5) = 11.
			// Above that, the message only names the node.
			if (heapRequired <= 32) {
				message = MessageFormat.format(rb.getString("es.low_heap_allocated_alert.info_1"), nodeName, (int) Math.ceil(heapRequired + 0.5));
			} else {
				message = MessageFormat.format(rb.getString("es.low_heap_allocated_alert.info_2"), nodeName);
			}
			LOGGER.info(message);
			LOGGER.log(Level.INFO,"{0}, {1} GB heap is too low for {2} GB of data",new Object[] { message, heapAllocated, diskUsed });
			messages.add(message);
		}
		return String.join(", ", messages);
	}

	public static boolean isNotificationAvailable() {
		return notificationAvailable;
	}
}
