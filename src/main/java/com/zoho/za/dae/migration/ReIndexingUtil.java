package com.zoho.za.dae.migration;

import com.zoho.za.dae.elastic.Node;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;

/**
 * The store's indices that carry no field mapping (made before the index templates were in place):
 * they are left out of searches and indexing until they are reindexed.
 */
public class ReIndexingUtil {

    private static final Logger LOGGER = Logger.getLogger(ReIndexingUtil.class.getName());
    private static final Set<String> UNMAPPED_INDICES = ConcurrentHashMap.newKeySet();
    private static volatile String currentReindexingIndex;

    public static void findUnmappedIndices() {
        try {
            GetMappingsResponse response = Node.getClient().admin().indices().prepareGetMappings("dae_log360_*").get();
            Set<String> unmapped = new HashSet<>();
            response.getMappings().forEach(index -> {
                ImmutableOpenMap<String, MappingMetaData> types = index.value;
                if (types == null || types.isEmpty()) {
                    unmapped.add(index.key);
                }
            });
            UNMAPPED_INDICES.retainAll(unmapped);
            UNMAPPED_INDICES.addAll(unmapped);
            LOGGER.log(Level.INFO, "Indices without mapping: {0}", unmapped);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to look for indices without mapping", e);
        }
    }

    public static Set<String> getUnMappedIndices() {
        return Collections.unmodifiableSet(UNMAPPED_INDICES);
    }

    /** Whether the index is the one being reindexed now (the source, or with its target suffix "_reindexed"). */
    public static boolean isCurrentReindexingIndex(String index, boolean asTarget, boolean includeSource) {
        String current = currentReindexingIndex;
        if (current == null) {
            return false;
        }
        return (includeSource && index.equals(current)) || (asTarget && index.equals(current + "_reindexed"));
    }
}
