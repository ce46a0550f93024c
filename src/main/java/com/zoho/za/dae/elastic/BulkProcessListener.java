package com.zoho.za.dae.elastic;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;

/**
 * The bulk indexer's listener: the requests of a bulk that failed, and the failed items of one
 * that partly failed, go to the failed-request queue (BulkResponseHandler) to be indexed again; an
 * item refused by its index is moved to the index the name provider gives in its place.
 */
public class BulkProcessListener implements BulkProcessor.Listener {

    private static final Logger LOGGER = Logger.getLogger(BulkProcessListener.class.getName());
    private static final BulkProcessListener INSTANCE = new BulkProcessListener();

    /** The cluster health read once for a bulk's failed items, shared by their index-name lookups. */
    public static class ClusterHealthResponseContainer {
        public ClusterHealthResponse clusterHealthResponse;
    }

    public static BulkProcessListener get() {
        return INSTANCE;
    }

    @Override
    public void beforeBulk(long executionId, BulkRequest request) {
    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
        if (!response.hasFailures()) {
            return;
        }
        BulkRequest retry = new BulkRequest();
        ClusterHealthResponseContainer clusterHealth = new ClusterHealthResponseContainer();
        for (BulkItemResponse item : response.getItems()) {
            if (item.isFailed()) {
                DocWriteRequest<?> failed = request.requests().get(item.getItemId());
                if (failed instanceof IndexRequest) {
                    moveToReplacementIndex((IndexRequest) failed, clusterHealth);
                }
                retry.add(failed);
            }
        }
        LOGGER.log(Level.WARNING, "{0} of {1} requests of bulk {2} failed: {3}",
                new Object[] { retry.numberOfActions(), request.numberOfActions(), executionId, response.buildFailureMessage() });
        queue(retry);
    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
        LOGGER.log(Level.SEVERE, "Bulk " + executionId + " of " + request.numberOfActions() + " requests failed", failure);
        queue(request);
    }

    /** dae_log360_<id>_<prefix>..._<created at>_<created for>: same prefix and day, a healthy index. */
    private static void moveToReplacementIndex(IndexRequest request, ClusterHealthResponseContainer clusterHealth) {
        String[] parts = request.index().split("_");
        if (!request.index().startsWith("dae_log360_") || parts.length < 6) {
            return;
        }
        StringBuilder fullPrefix = new StringBuilder();
        for (int i = 3; i < parts.length - 2; i++) {
            fullPrefix.append(parts[i]).append('_');
        }
        try {
            long createdFor = Long.parseLong(parts[parts.length - 1]) * 1000;
            String index = LogIndexer.getIndexName(createdFor, fullPrefix.toString(), true, clusterHealth);
            if (index != null) {
                request.index(index);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No replacement index for " + request.index(), e);
        }
    }

    private static void queue(BulkRequest request) {
        if (request.numberOfActions() == 0) {
            return;
        }
        try {
            BulkResponseHandler.addReqToFailedQueue(request);
            BulkResponseHandler.executeIfNeeded();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to keep " + request.numberOfActions() + " failed requests", e);
        }
    }
}
