/*
 * Starts and stops the search engine's parts in a fixed order, either inside the service hooks or
 * as a standalone program through main. init sets up the snapshot path and the node, starts the
 * index name provider on its own thread, asks the child to restart if required, brings up the
 * indexer, migration and cluster monitor, then the disk monitor and bulk response handler, and
 * finally loads dynamic settings on another thread. destroy raises the shutdown flag, then
 * interrupts migration and stops the indexer, the node and the executor service. Two flags shared
 * across threads record whether init has finished and whether shutdown has begun.
 */
package com.zoho.za.dae.service;

import com.zoho.za.dae.elastic.BulkResponseHandler;
import com.zoho.za.dae.elastic.ESClusterMonitorService;
import com.zoho.za.dae.elastic.ESDiskWatermarkMonitor;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.migration.LuceneToESManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.UniqueIdentifierGenerator;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class StandaloneService {
    private static Logger logger = Logger.getLogger(StandaloneService.class.getName());
    /**
     * Set to true by destroy and never reset in this class.
     */
    public static final AtomicBoolean IS_SHUTTING_DOWN = new AtomicBoolean(false);
    /**
     * Set after init's synchronous steps. It is set even when the indexer, migration or cluster
     * monitor step threw, because that failure is caught.
     */
    public static final AtomicBoolean IS_SERVICE_STARTED = new AtomicBoolean(false);

    public static void init() throws Exception {
        logger.info("StandaloneService Starting ");
        DAEUtils.loadSnapShotPath();
        Node.init();
        logger.info("Initializing IndexNameProvider");
        // The index name provider starts on its own thread, and init does not wait for it.
        new Thread(LogIndexer::initIndexNameProvider).start();
        logger.info("Requesting to restart child");
        ESClusterUtil.requestChildToRestartESIfRequired();
        // A failure in any of these three steps skips the steps after it in this block, but init
        // still carries on.
        try {
            LogIndexer.init();
            LuceneToESManager.manageForAfterPPM();
            ESClusterMonitorService.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ESDiskWatermarkMonitor.startDiskMonitor();
        BulkResponseHandler.executeIfNeeded();
        IS_SERVICE_STARTED.set(true);
        try {
            new Thread() {
                public void run() {
                    logger.info("Updating dynamic settings");
                    // Dynamic settings load in the background, so init returns before they are
                    // applied.
                    UpdateDynamicSettings.loadDynamicSettings(DAEUtils.isChildProduct());
                    logger.info("Updating dynamic settings done");
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void destroy() {
        logger.info("StandaloneService destroying...");
        // Uses compareAndSet, so the flag stays true when destroy runs a second time, but the
        // shutdown steps below run on every call.
        IS_SHUTTING_DOWN.compareAndSet(false, true);
        LuceneToESManager.interruptMigration();
        LogIndexer.destroy();
        Node.destroy();
        ESClusterUtil.shutDownExecutorService();
    }

    /**
     * An optional first argument sets a run time limit in milliseconds. For example, "60000" makes
     * main check the clock every 1000 ms and exit with status 0 once 60 s have passed. With no
     * argument or a value of 0 or less, main returns right after init.
     */
    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();
        long timeInterval = 0;    //specifies the time to wakeup
        long timeLimit = 0;    //specifies the time after which this service should be stopped
        if (args.length >= 1) {
            // A non-numeric argument throws NumberFormatException here. This happens before the
            // shutdown hook is registered and outside the try block.
            timeLimit = Long.parseLong(args[0]);
            if (timeLimit > 0) {
                timeInterval = 1_000;
            }
        }

        logger.info("time Limit:" + timeLimit);
        // The hook runs destroy whenever the JVM shuts down, including the System.exit calls
        // below.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    StandaloneService.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            logger.info("Starting DAE in Standalone mode");
            DAEUtils.loadBundledProductDetails();
            // Product details, variables and the unique identifier are loaded before init, in the
            // same order DAEService.create uses.
            DAEUtils.reloadVariables();
            UniqueIdentifierGenerator.populateUniqueIdentifier();
            init();
            if (timeInterval != 0) {
                while (true) {
                    Thread.sleep(timeInterval);
                    // The limit is checked only after each sleep, so the run can overshoot it by
                    // up to one interval.
                    if ((System.currentTimeMillis() - startTime) >= timeLimit) {
                        break;
                    }
                }
                logger.info("Time limit reached. Shutting down DAE.");
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An init failure exits with a non-zero status.
            System.exit(1);
        }
    }

}
