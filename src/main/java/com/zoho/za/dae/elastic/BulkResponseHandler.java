/*
 * Keeps bulk requests that failed in a disk-backed queue and replays them into the bulk indexer on
 * one background worker. executeIfNeeded must run before addReqToFailedQueue, because it creates
 * the queue. When the queue holds messages, it schedules a replay task, and the executingRequests
 * flag lets only one such task be scheduled at a time. The replay drains the queue one request at
 * a time through LogIndexer.addReqToBulkIndexer; on a runtime failure it puts the request back and
 * shuts the queue down. stopExecutorService stops the worker and the queue, waiting up to five
 * seconds.
 */
package com.zoho.za.dae.elastic;

import com.calvodex.ads.fw.util.queue.ObjectMessenger;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.common.unit.ByteSizeValue;

public class BulkResponseHandler {

    private static final Logger LOGGER = Logger.getLogger(BulkResponseHandler.class.getName());
    private static final ExecutorService BULK_RESPONSE_HANDLER_SERVICE = Executors.newFixedThreadPool(1);
    /**
     * Built from the server.home system property; the queue's dump file failed_req.dmp is kept in
     * this directory.
     */
    private static final String FAILED_REQUESTS_DIR = System.getProperty("server.home") + File.separator + "data" + File.separator + "es" + File.separator + "failedrequests";
    private static ObjectMessenger<BulkRequest> failedBulkRequestsQueue;
    /**
     * Set when a replay task is scheduled and cleared when the replay drains the queue or fails,
     * so executeIfNeeded does not schedule a second task while one is pending or running.
     */
    private static AtomicBoolean executingRequests = new AtomicBoolean(false);

    public static void addReqToFailedQueue(BulkRequest request) throws InterruptedException {
        failedBulkRequestsQueue.storeMessage(request);
    }

    /**
     * Creates the failed request queue if needed and, when it holds requests, schedules
     * them to be added back to the bulk processor.
     */
    public static void executeIfNeeded() {
        File failedrequestsfolder = new File(BulkResponseHandler.FAILED_REQUESTS_DIR);
        if (!failedrequestsfolder.exists()) {
            failedrequestsfolder.mkdirs();
        }
        if (failedBulkRequestsQueue == null) {
            // -1 stands for "derive a default"; a missing key or an unparsable value also leaves
            // it at -1.
            double queueSize = -1;
            try {
               queueSize = Double.parseDouble(Node.getDaeProperties().getProperty("failed_bulk_requests_queue_size", "-1"));
            } catch (NumberFormatException ex) {
               LOGGER.log(Level.INFO,"key failed_bulk_requests_queue_size has invalid value",ex);
            }
            // Worked example: a 4096 MB max heap gives 409.6 MB, and with bulk_size 5 that is
            // 81.92, rounded to a capacity of 82; any result of 1 or less becomes 2.
            if( queueSize == -1 || queueSize == 0 ) {
                // default: 10% of the max heap divided by the bulk size
                double heapSize = new ByteSizeValue(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax()).getMbFrac() * 0.1;
                Map<String, Integer> settings = ElasticUtils.getBulkProcessorSettings();
                queueSize = heapSize / (settings.get("bulk_size"));
                queueSize = queueSize <= 1 ? 2 : queueSize;
            }
            failedBulkRequestsQueue = new ObjectMessenger<>(FAILED_REQUESTS_DIR, "failed_req.dmp", (int)Math.round(queueSize));
        }

        if ( failedBulkRequestsQueue.size() > 0 ) {
            // Only the caller that flips the flag from false to true submits the task, so
            // concurrent calls cannot queue duplicate replays.
            if (executingRequests.compareAndSet(false, true)) {
                LOGGER.info("Adding task for Failed request execution ");
                BULK_RESPONSE_HANDLER_SERVICE.execute(getExecutionThread());
                LOGGER.info("Task added for Failed request execution ");
            }
            else
                LOGGER.info("Failed request execution Already started");
        }
    }

    /**
     * Synchronized so that two replay runs never drain the same queue at once.
     */
    private static synchronized void processFailedRequest(){
        boolean processingNeeded = false;
        if(!failedBulkRequestsQueue.isEmpty()) {
            LOGGER.info("Going to process ["+(failedBulkRequestsQueue.size())+"] failed bulk requests");
            processingNeeded = true;
        }
        while( !failedBulkRequestsQueue.isEmpty() ) {
            BulkRequest bulkRequest = failedBulkRequestsQueue.getMessage();
            LOGGER.info("Adding ["+bulkRequest.requests().size()+"] failed requests to bulk processor");
            try {
                for (DocWriteRequest<?> request : bulkRequest.requests()) {
                    LogIndexer.addReqToBulkIndexer(request);
                }
            }
            catch(RuntimeException e) {
                // Reached only at shutdown, when addReqToBulkIndexer rethrows: the request goes
                // back to the queue, which is then written to disk.
                LOGGER.log(Level.SEVERE, "Unable to add failed requests to bulk processor, writing them to disk", e);
                // The unsent request is stored back before the queue is shut down, so it stays in
                // the queue's dump; clearing the flag lets a later executeIfNeeded schedule a new
                // replay.
                failedBulkRequestsQueue.storeMessage(bulkRequest);
                failedBulkRequestsQueue.shutdown();
                executingRequests.set(false);
                break;
            }
            // The flag is cleared as soon as the last request is taken, so a call to
            // executeIfNeeded after this point can schedule a fresh replay.
            if(failedBulkRequestsQueue.isEmpty()) {
                executingRequests.compareAndSet(true, false);
            }
        }
        if(processingNeeded) {
            LOGGER.info("Finished processing failed bulk requests");
        }
    }

    private static Thread getExecutionThread() {
        // The Thread is never started itself; the executor only calls its run method on the pool's
        // single worker.
        return new Thread(() -> processFailedRequest());
    }

    /**
     * New tasks are refused first, then the queue is shut down, then a running replay gets five
     * seconds before shutdownNow interrupts it and returns the tasks that never ran.
     */
    public static void stopExecutorService() {
        BULK_RESPONSE_HANDLER_SERVICE.shutdown();
        if (failedBulkRequestsQueue != null) {
            failedBulkRequestsQueue.shutdown();
        }
        try{
            if(!BULK_RESPONSE_HANDLER_SERVICE.awaitTermination(5, TimeUnit.SECONDS)){
                List<Runnable> failedTasks = BULK_RESPONSE_HANDLER_SERVICE.shutdownNow();
                LOGGER.log(Level.SEVERE, "Failed to stop {0} ", failedTasks.size());
            }
            else{
                LOGGER.log(Level.INFO,"BULK_RESPONSE_HANDLER_SERVICE safely shut-down");
            }
        } catch (InterruptedException iE){
            List<Runnable> failedTasks = BULK_RESPONSE_HANDLER_SERVICE.shutdownNow();
            LOGGER.log(Level.SEVERE, "Interrupted {0} tasks", failedTasks.size());
        }
    }
}
