/*
 * Starts Elasticsearch by reflectively invoking its bootstrap main method. Once main returns, it
 * attaches a shutdown hook, a data-path health check that repeats every minute, and a GC listener
 * that reacts to low heap. Shutting down closes Elasticsearch reflectively while a timer stands by
 * to halt the JVM if closing takes longer than the timeout; the shutdown path ends in Runtime.halt
 * whether closing succeeds or fails. The disk-monitor executor is static state:
 * attachDiskAvailableCheck creates it and shutdown stops it, so it must exist before shutdown is
 * called.
 */
package com.zoho.za.dae.elastic;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.zoho.za.dae.elastic.MemoryConfig.MemoryHandler;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.tanukisoftware.wrapper.WrapperPropertyUtil;

public class ESWrapperManager {
    
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Milliseconds, read from the wrapper property es.shutdown.timeout with a default of 5000.
     */
    public static final long SHUTDOWN_TIMEOUT = WrapperPropertyUtil.getLongProperty("es.shutdown.timeout" , 5000);


    static {
        // Placed before the LOGGER field so logging is configured before the logger is obtained;
        // static initializers run in textual order.
        LogConfigurator.configureWithoutConfig(Settings.EMPTY);
    }

    private static final Logger LOGGER = Loggers.getLogger(ESWrapperManager.class);

    /**
     * Null until attachDiskAvailableCheck runs; a shutdown before that throws a
     * NullPointerException, which the catch in shutdown turns into a halt.
     */
    private static ScheduledExecutorService diskPathMonitorExecutor;

    public static void main(String[] params) throws Exception {
        long startTime = System.currentTimeMillis();

        java.lang.reflect.Method esMain = Class.forName("org.elasticsearch.bootstrap.Elasticsearch").getMethod("main", String[].class);
        esMain.setAccessible(true);
        // The cast to Object makes the array a single argument instead of spreading it as varargs.
        esMain.invoke(null, (Object) params);

        long endTime = System.currentTimeMillis();
        // The measured time covers only the span until the bootstrap main returns.
        LOGGER.info("ES started in : {}", TimeValue.timeValueMillis(endTime - startTime));
        attachShutDownHook();
        attachDiskAvailableCheck();
        attachLowMemoryDetector();
    }

    private static void attachDiskAvailableCheck() {
        LOGGER.info("Started Disk Monitor");
        diskPathMonitorExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first check runs one minute after start, and each later one runs a minute after the
        // previous one finishes.
        diskPathMonitorExecutor.scheduleWithFixedDelay(new ESHealthMonitor(), 1, 1, TimeUnit.MINUTES);
    }

    public static void shutdown(final int status) {
        shutdown(status, SHUTDOWN_TIMEOUT);
    }

    public static void shutdown(final int status, final long maxDelayMillis) {
        try {
            diskPathMonitorExecutor.shutdown();
            // The timer fires only if closing blocks longer than maxDelayMillis, because the
            // finally block halts the JVM once close returns.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LOGGER.info("Halting JVM as ES didn't exit in requested time:: ({}) {}", TimeValue.timeValueMillis(maxDelayMillis), SEPARATOR);
                    Runtime.getRuntime().halt(status);
                }
            }, maxDelayMillis);
            java.lang.reflect.Method esClose = Class.forName("org.elasticsearch.bootstrap.Elasticsearch").getDeclaredMethod("close", String[].class);
            esClose.setAccessible(true);
            // Passes a null String[] as the single argument, for the same varargs reason as in
            // main.
            esClose.invoke(null, (Object) null);
        } catch (final Throwable e) {
            LOGGER.error("Shutdown failed. Halting JVM", e);
            Runtime.getRuntime().halt(status);
        } finally {
            // The finally block halts on success too, so this method never returns to its caller.
            Runtime.getRuntime().halt(status);
        }
    }

    public static void attachShutDownHook() {
        LOGGER.info("Attaching shutdown hook, with timeout:: "+ TimeValue.timeValueMillis(SHUTDOWN_TIMEOUT) );
        // Runs on a normal JVM exit; the halt inside shutdown ends the JVM without waiting for
        // other hooks. A halt triggered by the health monitor skips this hook.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            shutdown(0, SHUTDOWN_TIMEOUT);
        }));
    }

    // After a long GC with high heap usage, tries to grow the ES heap if RAM is available.
    private static void attachLowMemoryDetector() {
        // Both values are read as longs and widened to double: a heap percentage (default 75) and
        // a GC duration in ms (default 500).
        double threshold = WrapperPropertyUtil.getLongProperty("es.low_memory_threshold" , 75);
        double minGcDurationThreshold = WrapperPropertyUtil.getLongProperty("es.min_gc_duration_threshold" , 500);
        MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
        for (GarbageCollectorMXBean e : ManagementFactory.getGarbageCollectorMXBeans()) {
            NotificationEmitter emitter = (NotificationEmitter) e;
            // Registers a listener on each collector; the filter below passes it only GC
            // notifications.
            emitter.addNotificationListener((n, p) -> {
                GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData());
                long gcDuration = info.getGcInfo().getDuration();
                if(gcDuration > minGcDurationThreshold){
                    MemoryUsage heapUsage = mxBean.getHeapMemoryUsage();
                    long heapUsed = heapUsage.getUsed();
                    long heapMax = heapUsage.getMax();
                    // E.g. 3 GiB used of a 4 GiB max gives 75.0, which is not above the default
                    // 75, so nothing happens; 3.2 GiB gives 80 and triggers the branch. If the max
                    // is undefined, getMax returns -1, the percentage is negative and the branch
                    // never runs.
                    double heapUsedPercentage = ((double)heapUsed / (double)heapMax) * 100;
                    if(heapUsedPercentage > threshold) {
                        LOGGER.info("Low memory detected :: Heap -> Used: {}({}%), Max {}, Committed: {}", new ByteSizeValue(heapUsed), heapUsedPercentage,new ByteSizeValue(heapMax),new ByteSizeValue(heapUsage.getCommitted()));
                        if (MemoryHandler.IS_RAM_AVAILABLE.get()) {
                            // Only runs when the RAM-available flag is set, and passes an empty
                            // argument array.
                            MemoryHandler.updateESHeapifPossible(new String[0]);
                        }
                    }
                }
            }, n -> "com.sun.management.gc.notification".equals(n.getType()), null);
        }
    }

}
