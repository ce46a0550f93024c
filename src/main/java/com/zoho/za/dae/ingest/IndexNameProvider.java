/*
 * Maps each event timestamp to the Elasticsearch index its data should go into, creating indices
 * on demand and caching the choice per type and day, or per month for some types, in a concurrent
 * map. getIndexName moves the time to a day or month start and builds a key from the index type
 * part and that start in seconds. It then returns the cached name or creates a new index named
 * prefix, createdAt seconds, underscore, createdFor seconds. One background thread, started by the
 * constructor, either rolls over indices whose store size passes a GB threshold or deletes empty
 * indices from before today, chosen by CommonUtil.isParentProduct(). updateEpochMap refills the
 * cache from the cluster's index names, and shutdownAndAwaitTermination stops the thread.
 */
package com.zoho.za.dae.ingest;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;
import com.zoho.za.dae.utils.UniqueIdentifierGenerator;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.stats.IndexStats;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.component.Lifecycle;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.index.store.StoreStats;

public class IndexNameProvider {

    /**
     * Used only to print the createdFor time in the creation log message.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd-MM-uuuu HH:mm");
    private static final String DELIMITER = "_";
    private static final long MILLI_SECONDS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final Logger LOGGER = Logger.getLogger(IndexNameProvider.class.getName());
    /**
     * Types listed here get one index per calendar month: buildAndGet moves their epoch to the
     * first day of the month before building the key.
     */
    public static final Set<DAEUtils.IndexType> MONTHLY_INDEX_TYPES = new HashSet<>(
            Arrays.asList(DAEUtils.IndexType.INCIDENTINDEX,
                    DAEUtils.IndexType.TECHAUDITINDEX, DAEUtils.IndexType.DARKWEBINDEX)
    );
    /**
     * Incremented only when a name is generated for a key that had no entry and createNew is
     * false; rollovers via createNew do not count. logStats reports it.
     */
    public final AtomicInteger count = new AtomicInteger(0);
    /**
     * Key is the type part of the prefix, an underscore, and the createdFor day or month start in
     * epoch seconds; the value is the full index name currently used for that key.
     */
    private final ConcurrentHashMap<String, String> epochToIndexMap = new ConcurrentHashMap<>();
    /**
     * A single thread, so scheduled overflow or cleanup runs never overlap one another.
     */
    private final ScheduledExecutorService indexService = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("es-index-service-%d").build());
    private final Lifecycle lifecycle = new Lifecycle();
    private final Supplier<Client> clientSupplier;
    private final ByteSizeValue indexSizeOverflowThreshold;
    /**
     * Plain flag set on the first negative epoch, so that message is logged at most once per
     * instance.
     */
    private boolean isNegativeEpochLogged = false;

    /**
     * Built once at class load; index names split on underscores put the product identifier at
     * part 2 and the type at part 3.
     */
    public static final String STANDARD_INDEX_PREFIX = "dae_log360_" + UniqueIdentifierGenerator.getProductUniqueIndentifier() + "_";


    /**
     * overflowSize is read as gigabytes, so 50 means indices larger than 50 GB are rolled over.
     * Scheduling starts here, while the map stays empty until updateEpochMap is called.
     */
    public IndexNameProvider(Supplier<Client> clientSupplier, long overflowSize) {
        this.clientSupplier = clientSupplier;
        this.indexSizeOverflowThreshold = new ByteSizeValue(overflowSize, ByteSizeUnit.GB);
        LOGGER.log(Level.INFO, "Index overflow threshold set to : [{0}]", new Object[]{this.indexSizeOverflowThreshold});
        start();
    }

    /**
     * Checks only the literal start, so a name already carrying another product's identifier is
     * returned unchanged.
     */
    public static String appendStandardPrefix(String indexName) {
        if (!indexName.startsWith("dae_log360_")) {
            return IndexNameProvider.STANDARD_INDEX_PREFIX + indexName;
        }
        return indexName;
    }

    private void start() {
        // Lifecycle refuses a second move to started, so repeated calls schedule the task only
        // once.
        if (!lifecycle.moveToStarted()) {
            return;
        }

        // Each instance runs exactly one of the two tasks: overflow rollover every 360 minutes, or
        // empty-index cleanup every 720 minutes, both after a 10-minute delay measured from the
        // end of the previous run.
        if(!CommonUtil.isParentProduct()) {
            indexService.scheduleWithFixedDelay(this::updateMapIfOverflowed, 10, 360, TimeUnit.MINUTES);
        }
        else {
            indexService.scheduleWithFixedDelay(this::deleteEmptyIndices, 10, 12 * 60, TimeUnit.MINUTES);
        }
    }

    /**
     * putAll overwrites keys found in the cluster but keeps cached keys the cluster no longer
     * reports.
     */
    public void updateEpochMap() {
        epochToIndexMap.putAll(generateEpochMapUsingES());
    }

    public void shutdownAndAwaitTermination() {
        if (!lifecycle.moveToStopped()) {
            return;
        }
        LOGGER.log(Level.INFO, "Shutting down Index name provider");
        indexService.shutdown();
        try {
            // Two stages: wait up to 2 seconds for the running task, then interrupt it and wait 2
            // more seconds before giving up with a severe log.
            if (!indexService.awaitTermination(2, TimeUnit.SECONDS)) {
                indexService.shutdownNow();
                if (!indexService.awaitTermination(2, TimeUnit.SECONDS)) {
                    LOGGER.severe("Index name provider didn't terminate");
                }
            } else {
                LOGGER.info("Index name provider safely shut-down");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that the thread was
            // interrupted.
            indexService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Daily log index using the type's default prefix; an existing cached name for that day is
     * reused.
     */
    public String getIndexName(Long epochMillis) {
        return buildAndGet(epochMillis, DAEUtils.IndexType.LOGINDEX, null, false);
    }

    public String getIndexName(Long epochMillis, DAEUtils.IndexType type, String customPrefix) {
        return buildAndGet(epochMillis, type, customPrefix, false);
    }

    public String getIndexName(Long epochMillis, DAEUtils.IndexType type, String customPrefix, boolean createNew) {
        return buildAndGet(epochMillis, type, customPrefix, createNew);
    }


    /**
     * Returns null for pre-1970 epochs or when anything in building or creating the name throws;
     * otherwise returns the cached or newly created name for the day or month key.
     */
    private String buildAndGet(Long epochMillis, DAEUtils.IndexType type, String customPrefix, boolean createNew) {

        // epochMillis is unboxed here, so a null Long throws before the try block is reached.
        long epochZero = convertEpochToEpochZero(epochMillis);
        if (epochZero < 0) {
            if (!isNegativeEpochLogged) {
                LOGGER.info("Epoch is negative (" + epochZero + "), Hence index creation cancelled.");
                isNegativeEpochLogged = true;
            }
            return null;
        }

        try {
            // Example: any time in a month maps to midnight of day 1 of that month in the system
            // zone, so every event in the month shares one key.
            if (MONTHLY_INDEX_TYPES.contains(type)) {

                ZoneId zoneId = ZoneId.systemDefault();

                Instant instant = Instant.ofEpochMilli(epochMillis);

                ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, zoneId);

                LocalDate localDate = zonedDateTime.toLocalDate();

                long epochDay = localDate.toEpochDay();

                epochZero = LocalDate.ofEpochDay(epochDay).withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }

            // Keys and index names use seconds, not milliseconds.
            long epochZeroSeconds = epochZero / 1000;


            String indexPrefix = customPrefix == null ? type.defaultPrefix() : customPrefix; //if custom prefix provided, use that
            // Prefixes starting with these markers are replaced by DAEUtils creation prefixes, so
            // the custom text after the marker is dropped.
            if (indexPrefix.startsWith("logs_")) {
                indexPrefix = DAEUtils.DEFAULT_LOGINDEX_NAME_PREFIX_INDEX_CREATION;
            } else if (indexPrefix.startsWith("corr_")) {
                indexPrefix = DAEUtils.DEFAULT_CORRINDEX_NAME_PREFIX_INDEX_CREATION;
            }



            indexPrefix = appendStandardPrefix(indexPrefix);

            String finalIndexPrefix = indexPrefix;

            // After appendStandardPrefix the name starts with the standard prefix, so part 3 of
            // the underscore split is the type part.
            String typePrefix = indexPrefix.split("_")[3]; //uid removed for compound key uniqueness

            final String combinedKey = typePrefix + DELIMITER + epochZeroSeconds;

            // compute holds the key's lock while the lambda runs, so index creation for one key is
            // serialised and concurrent callers for that key wait and then see the stored name.
            return epochToIndexMap.compute(combinedKey, (k, v) -> {
                try {

                    long epochOne = System.currentTimeMillis();
                    long epochOneSeconds = epochOne / 1000;



                    //if createNew is true, create a new index with name appended with current time in epoch seconds and return
                    if (createNew) {
                        // Rollover path: always creates a fresh index whose createdAt is now in
                        // seconds and replaces any cached name for the key.
                        return generateIndex(finalIndexPrefix, epochOneSeconds, epochZeroSeconds);
                    }

                    //if index is already in map, return that
                    if (v != null) {
                        return v;
                    }

                    //else generate an index and return
                    count.incrementAndGet(); // incremented only when an index is created for a key missing from the map

                    // When this DAE parameter is "true", createdAt is the current second rather
                    // than the start of today.
                    if (Boolean.valueOf(DAEUtils.getDAEParamValue("temp.data.path.enabled", "false"))) //defaults to false
                    {
                        return generateIndex(finalIndexPrefix, epochOneSeconds, epochZeroSeconds);
                    }

                    //otherwise generate index created for today, so that logs are indexed to today's date's index.
                    long epochZeroToday = convertEpochToEpochZero(epochOne);
                    // Default createdAt is the start of today, so all indices first created today
                    // share that createdAt whatever day they are for.
                    long epochZeroTodaySeconds = epochZeroToday / 1000;

                    return generateIndex(finalIndexPrefix, epochZeroTodaySeconds, epochZeroSeconds);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning null from compute leaves the key without an entry, so a later call
                // tries to create the index again.
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String generateIndex(String prefix, long createdAtEpoch, long createdForEpoch) {

        // createdFor arrives in seconds and is converted back to milliseconds only for the log
        // message.
        LocalDateTime zonedDateTime = Instant.ofEpochMilli(createdForEpoch * 1000).atZone(ZoneId.systemDefault()).toLocalDateTime();

        LOGGER.log(Level.INFO, "Creating new index for " + FORMATTER.format(zonedDateTime) + " with epoch " + createdAtEpoch);

        // Example: prefix ending in "x_", createdAt 172800 and createdFor 86400 give a name ending
        // in "x_172800_86400"; the last part is always createdFor and the one before it createdAt.
        String index = String.format("%s%d_%d", prefix, createdAtEpoch, createdForEpoch);


        try {

            // Blocks until the cluster answers; a failure is only logged, and the name is still
            // returned and cached by the caller.
            CreateIndexResponse response = clientSupplier.get().admin().indices().prepareCreate(index).get();

            if (response.isAcknowledged()) {
                LOGGER.log(Level.INFO, "index [{0}] created successfully!", new Object[]{index});
                if (!response.isShardsAcked()) {
                    LOGGER.log(Level.SEVERE, "[{0}] index created, but the operation timed out while waiting for enough shards to be started.", new Object[]{index});
                }
            } else {
                LOGGER.log(Level.SEVERE, "ES didn't acknowledge index creation request for index: [{0}] ", new Object[]{index});
            }
        } catch (Exception failure) {
            LOGGER.log(Level.SEVERE, "Failed to create index [{0}, Exception: [{1}]]", new Object[]{index, failure});
            failure.printStackTrace();
        }

        // Called after every creation attempt, whether or not it succeeded.
        LogIndexer.clearLogIndicesMap();

        return index;
    }


    /**
     * Runs every 360 minutes after a 10-minute delay. A failed stats request is logged and the run
     * skipped.
     */
    private void updateMapIfOverflowed() {
        // Only names held in the map are checked, not every index in the cluster.
        LOGGER.info("overflow thread : running...");

        IndicesStatsResponse indexStatsMap;
        try {
            // clear() followed by all() requests every stats section, which includes the store
            // stats checkIfIndexOverflowed needs.
            indexStatsMap = clientSupplier.get().admin().indices().prepareStats().clear().all().execute().actionGet();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch index stats for overflow check", e);
            return;
        }

        AtomicBoolean overflowed = new AtomicBoolean(false);

        // buildAndGet updates the same map during this iteration; ConcurrentHashMap's weakly
        // consistent iteration allows that without an exception.
        epochToIndexMap.values().forEach(indexName -> {
            try {
                IndexStats indexStats = indexStatsMap.getIndex(indexName);
                if (indexStats != null && checkIfIndexOverflowed(indexStats)) {

                    LOGGER.info(indexName + " has overflowed, creating a new index for same");

                    overflowed.set(true);

                    //split index name from "_" and get indexPrefix and type of index
                    String[] indexArrSplit = indexName.split(DELIMITER);
                    String indexPrefix = DAEUtils.extractIndexPrefix(indexName);
                    DAEUtils.IndexType type = DAEUtils.IndexType.getIndexType(indexPrefix);


                    //generate new index name with existing prefix
                    String indexPrefixFromExistingIndex = Arrays.stream(indexArrSplit).limit(indexArrSplit.length - 2).collect(Collectors.joining(DELIMITER)) + DELIMITER;

                    long createdForEpoch = Long.parseLong(indexArrSplit[indexArrSplit.length - 1]);

                    // Turns the createdFor seconds back into a day start in milliseconds; passing
                    // the full prefixed name means appendStandardPrefix and the logs_/corr_
                    // rewrite leave it untouched.
                    long createdForEpochMillis = convertEpochToEpochZero(createdForEpoch * 1000);


                    //generate a new index with same prefix for index creation and return (epochMapUpdated will be accounted here)
                    String newIndex = buildAndGet(createdForEpochMillis, type, indexPrefixFromExistingIndex, true);

                    LOGGER.info(newIndex + " will be used for indexing in-place of " + indexName);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to check for overflow: " + e.getMessage(), e);
            }
        });

        // Logs the map after the pass, including any rollovers it made.
        logStats();

        if (!overflowed.get()) {
            LOGGER.info("overflow thread didn't find any overflowed index...");
        }
    }

    /*
     * Deletes indices whose doc count == 0 and whose creation epoch
     * (second to last part of the name) is before the start of today.
     */
    private void deleteEmptyIndices() {
        int deletedCount = 0;
        // Cut-off is midnight today in the system zone; only indices whose createdAt is earlier
        // are deleted.
        long todayStartMillis = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

        // Looks at every data-engine index (dae_log360_..., any product's) in the cluster, not only
        // those in the map, and uses Node.getClient instead of the supplier.
        IndicesStatsResponse statsResponse;
        try {
            // Covers every index in the cluster that starts with the standard prefix, for any
            // product identifier, not only names held in the map.
            statsResponse = Node.getClient().admin().indices().prepareStats().setDocs(true).get();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch index stats for empty index cleanup", e);
            return;
        }

        for (IndexStats indexStats : statsResponse.getIndices().values()) {
            String indexName = indexStats.getIndex();
            long docCount = indexStats.getTotal().getDocs().getCount();

            // Indices with documents or without the standard prefix are left alone.
            if (docCount != 0 || !indexName.startsWith("dae_log360_")) {
                continue;
            }

            try {
                String[] splits = indexName.split(DELIMITER);
                // The second to last part is createdAt in seconds; a non-numeric part throws and
                // the index is skipped by the empty catch.
                long epochSeconds = Long.parseLong(splits[splits.length - 2]);
                long indexEpochMillis = epochSeconds * 1000;

                if (indexEpochMillis < todayStartMillis) {
                    ArchiveManager.deleteIndex(Node.getClient(), indexName);
                    // Drops a map entry pointing at the deleted name, so buildAndGet creates a new
                    // index for that key.
                    epochToIndexMap.values().remove(indexName);
                    deletedCount++;
                }
            } catch (Exception e) {
                // Skip invalid index name formats
            }
        }

        if (deletedCount > 0) {
            LOGGER.info("Deleted " + deletedCount + " empty indices older than today.");
        } else {
            LOGGER.info("No empty indices eligible for deletion.");
        }
    }

    /**
     * Builds one key per type and createdFor day from the indices in Elasticsearch, without the
     * product identifier. An index whose name cannot be parsed is skipped; any other failure ends
     * the scan and returns the entries collected so far.
     */
    private Map<String, String> generateEpochMapUsingES() {
        // Waits for cluster recovery first so the index list is complete; if the wait or the
        // listing fails, the partial map is returned and the failure logged.
        Map<String, String> map = new HashMap<>();

        try {
            ElasticUtils.waitForESRecovery();

            GetIndexResponse indexStatsResponse = clientSupplier.get().admin().indices().prepareGetIndex().get();

            List<String> indices = Arrays.asList(indexStatsResponse.getIndices());


            // Names without an underscore are skipped before parsing.
            indices.stream()
                    //filtering extra indices like system indices
                    .filter(index -> index.contains(DELIMITER))
                    .forEach(indexName -> {
                        try {

                        String[] arr = indexName.split(DELIMITER); //index ends with type_..._createdAt_createdFor
                        //if index started with dae_log360_, type is at index 3. else, type is at index 0
                        String prefix = indexName.startsWith("dae_log360_") ? arr[3] : arr[0];
                        // The last part is createdFor, matching the epochZeroSeconds used in
                        // buildAndGet keys, so keys rebuilt here line up with runtime keys.
                        long createdForEpoch = Long.parseLong(arr[arr.length - 1]);

                        final String key = prefix + DELIMITER + createdForEpoch;

                        // When several indices share a key, as after a rollover, the one with the
                        // larger createdAt wins; with equal createdAt the name seen later replaces
                        // the earlier one.
                        map.compute(key, (k, indexA) -> {
                            if (indexA == null) {
                                return indexName;
                            } else {
                                //fetch index created at of indexA and indexB
                                String lastUpdatedInMap;
                                String[] indexNameInMapArr = indexA.split(DELIMITER);
                                String[] indexNameArr = indexName.split(DELIMITER);
                                // Example: "..._x_300_200" against "..._x_400_200" keeps the 400
                                // index, the newer rollover.
                                long indexACreatedAt = Long.parseLong(indexNameInMapArr[indexNameInMapArr.length - 2]);
                                long indexBCreatedAt = Long.parseLong(indexNameArr[indexNameArr.length - 2]);

                                //choose the latest created index
                                if (indexACreatedAt > indexBCreatedAt) {
                                    lastUpdatedInMap = indexA;
                                } else {
                                    lastUpdatedInMap = indexName;
                                }

                                return lastUpdatedInMap;
                            }
                        });
                        } catch (Exception e) {
                            // Skip indices whose names do not follow the expected format
                        }
                    });

        } catch (Exception failure) {
            LOGGER.log(Level.SEVERE, "Failed to update indices map, Exception: [{0}]]", new Object[]{failure});
        }

        return map;
    }

    private boolean checkIfIndexOverflowed(IndexStats indexStats) {

        // store is null when store stats were not requested, which counts as not overflowed.
        StoreStats store = indexStats.getTotal().store;
        if (store == null) {
            return false;
        }
        ByteSizeValue indexCurrentSize = store.getSize();

        // Strictly greater: an index exactly at the threshold is not rolled over.
        return indexCurrentSize.compareTo(indexSizeOverflowThreshold) > 0;
    }

    public void logStats() {
        //print indicesMap
        LOGGER.log(Level.INFO, "IndexMap: [{0}], Total indices created: [{1}],  Map Size: [{2}]", new Object[]{epochToIndexMap, count.get(), epochToIndexMap.size()});
    }

    /**
     * Name parts follow the same layout as buildAndGet keys; a non-standard name with no
     * underscore makes substring throw before anything is removed.
     */
    public void deleteIndex(String indexName) {
        // map keys use the type part, which follows the standard prefix when present
        String type = indexName.startsWith("dae_log360_") ? indexName.split(DELIMITER)[3] : indexName.substring(0, indexName.indexOf(DELIMITER));
        String[] arr = indexName.split(DELIMITER);
        long createdForEpoch = Long.parseLong(arr[arr.length - 1]);
        String key = type + DELIMITER + createdForEpoch;
        // The cache entry is dropped before the delete request, so it stays removed even if the
        // request throws.
        epochToIndexMap.remove(key);
        clientSupplier.get().admin().indices().prepareDelete(indexName).get();
    }

    /**
     * One formatter per thread, because SimpleDateFormat is not thread-safe and this is called
     * from callers and the scheduler thread at once.
     */
    static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * Timestamp.toString formats in the default zone, so the first 10 characters are the local
     * date, and parsing it gives local midnight in millis; in a UTC zone 90,000,000 becomes
     * 86,400,000.
     */
    public long convertEpochToEpochZero(long epochMillis) {
        String date = new Timestamp(epochMillis).toString().substring(0, 10);
        try {
            return SIMPLE_DATE_FORMAT.get().parse(date).getTime();
        } catch (ParseException e) {
            LOGGER.log(Level.SEVERE, "Failed to parse epoch : " + epochMillis, e);
            // Parse failure yields 0, which passes buildAndGet's negative check and is then used
            // as an epoch-zero day.
            return 0L;
        }
    }
}
