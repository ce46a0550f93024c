package com.zoho.za.dae.elastic.retriever;

import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tree of the events the store holds: each index type with the days (epoch seconds) it has
 * indices for, framed at the start from the indices the node has.
 */
public class EventTreeManager {

    private static final Logger LOGGER = Logger.getLogger(EventTreeManager.class.getName());
    private static final Map<DAEUtils.IndexType, Set<Long>> EVENT_TREE = new TreeMap<>();

    public static synchronized void frameEventTree() {
        EVENT_TREE.clear();
        try {
            for (DAEUtils.IndexType type : DAEUtils.IndexType.values()) {
                Set<Long> days = new TreeSet<>();
                for (String index : ElasticUtils.getIndicesSet(Node.getClient(), type.defaultPrefix())) {
                    Long day = DAEUtils.getIndexTimeInSeconds(index);
                    if (day != null) {
                        days.add(day);
                    }
                }
                EVENT_TREE.put(type, days);
            }
            LOGGER.log(Level.INFO, "Event tree framed: {0}", EVENT_TREE);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to frame the event tree; the store is not reachable", e);
        }
    }
}
