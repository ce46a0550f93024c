/*
 * Gathers migration data from registered module classes and merges it into one JSON object keyed
 * by module name. Callers either pass nothing or pass a list of module names. With nothing, every
 * row of the module table is read. With a list, each name's class path is looked up one by one.
 * Both paths build [name, classPath] pairs for executeModulesInParallel, which loads each class on
 * a bounded pool and calls it under a per-module time limit. Any module that is skipped, fails or
 * times out is left out of the result.
 */
package com.calvodex.log360.server.Log360Migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Log360MigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(Log360MigrationHandler.class.getName());

    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully built
     * instance to threads that read it without taking the lock.
     */
    private static volatile Log360MigrationHandler instance = null;
    JSONArray migrationModuleList=new JSONArray();

    // Thread pool configuration
    private static final int THREAD_POOL_SIZE = 5; // Maximum concurrent module executions
    /**
     * The limit is counted from when a task starts on a pool thread, not from submission, so
     * modules queued behind five busy ones are not charged for that wait.
     */
    private static final int MODULE_TIMEOUT_SECONDS = 120; // Timeout per module (2 minutes)

    public static Log360MigrationHandler getInstance() {
        if (instance == null) {
            synchronized (Log360MigrationHandler.class) {
                if (instance == null) {
                    instance = new Log360MigrationHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Collects migration data from all registered modules in parallel using a bounded thread pool.
     *
     * @return JSONObject containing migration data from all successful modules
     * @throws DataAccessException if database access fails
     */
    public static JSONObject getMigrationData() throws DataAccessException {
        JSONObject migrationData = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(TableNameConstants.LOG360_MIGRATION_MODULES.TABLE));
        // Rows come back sorted ascending by MODULE_ID, but that order does not survive into the
        // result, since results pass through a hash map and a JSONObject.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn(TableNameConstants.LOG360_MIGRATION_MODULES.TABLE, TableNameConstants.LOG360_MIGRATION_MODULES.MODULE_ID), true));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows(TableNameConstants.LOG360_MIGRATION_MODULES.TABLE);

        // Collect all module information first
        List<String[]> moduleInfoList = new ArrayList<>();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String moduleName = (String) row.get(TableNameConstants.LOG360_MIGRATION_MODULES.MODULE_NAME);
            String classPath = (String) row.get(TableNameConstants.LOG360_MIGRATION_MODULES.CLASS_PATH);
            moduleInfoList.add(new String[]{moduleName, classPath});
        }

        // Execute modules in parallel
        migrationData = executeModulesInParallel(moduleInfoList);

        return migrationData;
    }

    public static JSONObject getMigrationData(JSONArray requiredModulesList) {
        List<String[]> moduleInfoList = new ArrayList<>();
        // Each element must be a String; any other element throws ClassCastException, which is
        // logged, and only that element is skipped. A name with no row in the module table gets a
        // null class path, and the pair is still added and later passed to loadClass as is.
        for(Object modulesobj : requiredModulesList) {
            try {
                String moduleName = (String) modulesobj;
                String modulesClassName = Log360MigrationUtil.getClassName(moduleName);
                moduleInfoList.add(new String[]{moduleName, modulesClassName});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while resolving module class name: ", e);
            }
        }
        return executeModulesInParallel(moduleInfoList);
    }

    /**
     * Executes migration module collection in parallel using a thread pool.
     * Uses ExecutorService with fixed thread pool and Future for timeout handling.
     *
     * @param moduleInfoList List of module information arrays [moduleName, classPath]
     * @return JSONObject containing collected migration data from all modules
     */
    private static JSONObject executeModulesInParallel(List<String[]> moduleInfoList) {
        JSONObject migrationData = new JSONObject();
        // Pool size is the module count capped at THREAD_POOL_SIZE, with a floor of one because
        // newFixedThreadPool rejects zero threads: 3 modules give 3 threads, 8 give 5, an empty
        // list gives 1.
        ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, Math.min(THREAD_POOL_SIZE, moduleInfoList.size())));

        // Map to store future tasks with their module names
        Map<String, Future<JSONObject>> futureMap = new ConcurrentHashMap<>();
        // Time at which each module actually started running on a pool thread
        Map<String, Long> startTimes = new ConcurrentHashMap<>();

        try {
            // Submit all module executions to the thread pool
            for (String[] moduleInfo : moduleInfoList) {
                String moduleName = moduleInfo[0];
                String classPath = moduleInfo[1];

                Future<JSONObject> future = executorService.submit(() -> {
                    try {
                        long startTime = System.currentTimeMillis();
                        // Recorded on the pool thread before any module work, so the collecting
                        // loop can tell a task still queued (no entry yet) from one already
                        // running.
                        startTimes.put(moduleName, startTime);
                        LOGGER.log(Level.INFO, "Migration module [{0}] - started data collection", moduleName);

                        Log360MigrationInterface moduleClass = Log360MigrationUtil.loadClass(classPath);
                        // A null from loadClass, or a module reporting that migration is not
                        // required, yields null, and null results are left out of the merged
                        // object.
                        if (moduleClass != null && moduleClass.isModuleMigrationRequired()) {
                            JSONObject moduleMigrationData = moduleClass.getMigrationData();
                            long timeTaken = System.currentTimeMillis() - startTime;
                            LOGGER.log(Level.INFO, "Migration module [{0}] - completed in {1}ms", new Object[]{moduleName, timeTaken});
                            return moduleMigrationData;
                        } else {
                            LOGGER.log(Level.INFO, "Migration module [{0}] - skipped (not required or class not found)", moduleName);
                            return null;
                        }
                    } catch (Exception e) {
                        // Because module exceptions are caught inside the task, they never reach
                        // future.get as ExecutionException; they end as a logged null result.
                        LOGGER.log(Level.SEVERE, "Migration module [" + moduleName + "] - failed with exception", e);
                        return null;
                    }
                });

                futureMap.put(moduleName, future);
            }

            // Collect results with timeout handling
            for (Map.Entry<String, Future<JSONObject>> entry : futureMap.entrySet()) {
                // Entries are waited on one after another, in the map's iteration order rather
                // than submission order, while the pool keeps running the remaining tasks.
                String moduleName = entry.getKey();
                try {
                    // Wait for result with timeout, counted from when the module starts running
                    Future<JSONObject> future = entry.getValue();
                    JSONObject moduleData;
                    long waitMillis = TimeUnit.SECONDS.toMillis(MODULE_TIMEOUT_SECONDS);
                    // The first get for each entry allows the full timeout from when waiting on it
                    // begins. After a timeout, a task with no start time is still queued and gets
                    // another full wait, while a started task gets only what remains of its
                    // budget. Example: waiting begins at 0 s and the task starts at 30 s. The
                    // first get times out at 120 s, so 30 + 120 - 120 = 30 s more are allowed. A
                    // second timeout at 150 s leaves 0 and rethrows.
                    while (true) {
                        try {
                            moduleData = future.get(waitMillis, TimeUnit.MILLISECONDS);
                            break;
                        } catch (TimeoutException te) {
                            Long started = startTimes.get(moduleName);
                            if (started == null) {
                                continue; // still queued, keep waiting
                            }
                            waitMillis = started + TimeUnit.SECONDS.toMillis(MODULE_TIMEOUT_SECONDS) - System.currentTimeMillis();
                            if (waitMillis <= 0) {
                                throw te;
                            }
                        }
                    }
                    if (moduleData != null) {
                        migrationData.put(moduleName, moduleData);
                    }
                } catch (TimeoutException e) {
                    LOGGER.log(Level.SEVERE, "Migration module [{0}] - timed out after {1} seconds", new Object[]{moduleName, MODULE_TIMEOUT_SECONDS});
                    // cancel(true) interrupts the pool thread running the module, which stops it
                    // only if the module code responds to interruption.
                    entry.getValue().cancel(true); // Cancel the timed-out task
                } catch (ExecutionException e) {
                    // Reached only for throwables the task's own catch does not cover, such as
                    // Errors.
                    LOGGER.log(Level.SEVERE, "Migration module [" + moduleName + "] - execution exception", e.getCause());
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE, "Migration module [" + moduleName + "] - interrupted", e);
                    // Restores the interrupt flag for the caller; the loop still moves on to the
                    // next entry and whatever was collected is returned.
                    Thread.currentThread().interrupt();
                }
            }

        } finally {
            // Shutdown executor service gracefully
            executorService.shutdown();
            try {
                // Tasks still running here, such as cancelled ones that have not yet stopped, get
                // 30 seconds before shutdownNow interrupts them.
                if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                    LOGGER.log(Level.WARNING, "Migration thread pool did not terminate gracefully, forcing shutdown");
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Holds only modules that returned non-null data in time; an empty object means none did.
        return migrationData;
    }

}
