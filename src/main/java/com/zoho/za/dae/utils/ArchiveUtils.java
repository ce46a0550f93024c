/*
 * Helpers for the lifecycle of time-stamped Elasticsearch indices and their zip archives. They
 * read the configured archive period from the database, choose which archive zips to restore for a
 * time window, format byte sizes and prune old data. Index names carry a start time that
 * DAEUtils.getIndexTimeInSeconds turns into epoch seconds, and every range check and sort here
 * rests on that value. deleteOldIndexData runs a fixed sequence: restore archives in the range,
 * delete matching documents, drop whole indices past a recomputed cutoff, then remove the zip
 * files that covered the cut range. Other methods drop restored archive indices and indices with
 * unassigned shards once they age past a retention limit.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.elasticsearch.action.admin.cluster.allocation.ClusterAllocationExplainResponse;
import org.elasticsearch.action.admin.cluster.allocation.ClusterAllocationExplanation;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.joda.time.Instant;

public class ArchiveUtils {

    private static Logger logger = Logger.getLogger(ArchiveUtils.class.getName());

    /**
     * Separate named logger that receives the per-index reasons for unassigned shards, kept apart
     * from the class logger.
     */
    private static final Logger ES_STATS_LOGGER = Logger.getLogger("ESSTATSLOGGER");

    /**
     * Unit labels indexed by how many times formatFileSize has divided by 1024; index 0 is bytes
     * and index 4 is the largest label.
     */
    private static String[] fileSizePrefix = {"B", "KB", "MB", "GB", "TB"};
    public static final String UNARCHIVE_STATUS_IMPL_CLASS = "UNARCHIVE_STATUS_IMPL_CLASS";
    public static final String TOTAL_FILES_COUNT = "TOTAL_FILES_COUNT";
    public static final String COMPLETED_FILES_COUNT = "COMPLETED_FILES_COUNT";
    public static final String PENDING_FILES_COUNT = "PENDING_FILES_COUNT";
    public static final String EXPECTED_UNARCHIVE_SIZE = "EXPECTED_UNARCHIVE_SIZE";
    public static final String REQUIRED_SPACE_TO_UNARCHIVE = "REQUIRED_SPACE_TO_UNARCHIVE";
    public static final String UNARCHIVE_SIZE_IN_BYTES = "UNARCHIVE_SIZE_IN_BYTES";
    public static final String IS_ARCHIVE_LOCKED = "IS_ARCHIVE_LOCKED";
    public static final String AVAILABLE_SPACE = "AVAILABLE_SPACE";

    public static final String AVAILABLE_SPACE_IN_BYTES = "AVAILABLE_SPACE_IN_BYTES";
    public static final String RETENTION_DAYS = "RETENTION_DAYS";

    public static final String PREFIX = "INDEX_PREFIX";

    public static final String STATUS = "STATUS";
    public static final String MESSAGE = "MESSAGE";
    
    public static final String IS_UNARCHIVE_NEEDED = "IS_UNARCHIVE_NEEDED";
    public static final String IS_UNARCHIVE_RUNNING = "IS_UNARCHIVE_RUNNING";
    public static final String IS_UNARCHIVE_COMPLETED_IN_RANGE = "IS_UNARCHIVE_COMPLETED_IN_RANGE";
    public static final String UNARCHIVE_RUNNING_FORTYPE = "UNARCHIVE_RUNNING_FORTYPE";

    public static final String LAST_AVAILABLE_DATA = "LAST_AVAILABLE_DATA";

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    
    /**
     * Reads the IndexConfigurations row whose CONF_NAME is archiveTime and parses its CONF_VALUE
     * string as a long. Returns -1 when the query fails with DataAccessException or the result
     * holds no such table, so callers must treat a negative value as not configured.
     */
    public  static Long getIndexArchiveDays() {
        String ARCHIVE_CONFIG_TABLE = "IndexConfigurations";
        String CONF_NAME = "CONF_NAME";
        String CONF_VALUE = "CONF_VALUE";
        String ARCHIVE_TIME = "archiveTime";

        long indexArchiveDays = -1L;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ARCHIVE_CONFIG_TABLE));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn(ARCHIVE_CONFIG_TABLE, CONF_NAME), ARCHIVE_TIME, QueryConstants.EQUAL));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);

            // A row is read only when the result holds the table; otherwise the -1 default stands.
            if(dataObject.containsTable(ARCHIVE_CONFIG_TABLE)) {
                Row row = dataObject.getFirstRow(ARCHIVE_CONFIG_TABLE);
                indexArchiveDays = Long.parseLong((String) row.get(CONF_VALUE));
            }
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Error occurred while getting index archive days",e);
        }
        return indexArchiveDays;
    }

    /**
     * Returns the zip files in the archive folder whose index is not currently loaded in
     * Elasticsearch, is in the optional indices list, and has an index time within the start and
     * end bounds. With a prefix, both the zip names and the live indices are narrowed to names
     * containing it. With a null prefix every .zip is considered, and live indices are gathered
     * for every prefix in DAEUtils.ARCHIVEINDEX_PREFIX_LIST.
     */
    public static Set<File> getArchivesToBeUnzippedInRange(Long startTime, Long endTime, String indexPrefix, String... indices){

        File archiveFolder=ArchiveManager.getArchiveFolder();
        Set<String> allIndices=new HashSet<>();
        Set<File> unzipFileSet=new HashSet<>();
        FileFilter fileFilter;
        if(indexPrefix != null) {
            fileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.asFileFilter(file -> file.getName().contains(indexPrefix)), FileFilterUtils.suffixFileFilter(".zip"));
            allIndices=ElasticUtils.getIndicesSet(Node.getClient(), indexPrefix);
        }
        else {
            fileFilter = FileFilterUtils.suffixFileFilter(".zip");
            for(String index: DAEUtils.ARCHIVEINDEX_PREFIX_LIST) {
                allIndices.addAll(ElasticUtils.getIndicesSet(Node.getClient(), index));
            }
        }
        
        // Null means no name filter, so a null or empty varargs array accepts every index.
        Set<String> unarchiveIndicesSet = null;
        if(indices != null && indices.length > 0) {
            unarchiveIndicesSet = new HashSet<>(Arrays.asList(indices));
        }

        // File.listFiles returns null when the folder is missing or unreadable, so requireNonNull
        // makes that case fail with NullPointerException instead of looping over nothing.
        for(File archiveFile: Objects.requireNonNull(archiveFolder.listFiles(fileFilter))) {
            String archiveFileName = archiveFile.getName();
            // The index name is the file name minus its last extension: for example,
            // logs_1600000000.zip gives logs_1600000000.
            String index = archiveFileName.substring(0,archiveFileName.lastIndexOf("."));
            // Indices already present in the cluster are skipped, so an index is not restored
            // twice. Null is passed as the prefix because the file filter has already applied it.
            if(!allIndices.contains(index)
                    && (unarchiveIndicesSet == null || unarchiveIndicesSet.contains(index))
                    && canUnarchiveIndex(index, startTime, endTime, null)){
                unzipFileSet.add(archiveFile);
            }
        }
        return unzipFileSet;
    }

    /**
     * Every check runs, and any one can turn the result false: a name lacking the given prefix, or
     * a parsed time before startTime or after endTime. Both bounds are inclusive, and a null
     * prefix or bound is not checked. For example, with startTime 100 and endTime 200, an index
     * dated 200 passes and one dated 201 fails.
     */
    public static boolean canUnarchiveIndex(String indexName, Long startTime, Long endTime, String indexPrefix) {

        boolean status = Boolean.TRUE;
        if(indexPrefix != null && !indexName.contains(indexPrefix)) {
            status = Boolean.FALSE;
        }
        Long indexDayInSec = DAEUtils.getIndexTimeInSeconds(indexName);

        if(startTime != null && indexDayInSec < startTime) {
            status = Boolean.FALSE;
        }
        if(endTime != null && indexDayInSec > endTime) {
            status = Boolean.FALSE;
        }

        return status;
    }

    /**
     * Divides by 1024 and moves to the next unit while the value exceeds 1024, and only the last
     * call's formatted text is returned. Trace: 1536 bytes becomes 1.50 KB. Exactly 1024 stays
     * 1024.00 B because the test is strictly greater.
     */
    private static String formatFileSize(double sizeInBytes, int i) {
        String size = String.format("%.2f", sizeInBytes) + " " + fileSizePrefix[i];
        if(sizeInBytes > 1024){
            sizeInBytes = sizeInBytes/1024;
            i = i+1;
            return formatFileSize(sizeInBytes, i);
        }
        return size;
    }

    /**
     * Starts at unit index 0, so the input is taken as bytes.
     */
    public static String formatFileSize(double sizeInBytes) {
        return formatFileSize(sizeInBytes, 0);
    }
    
    /**
     * Copies the map entries and sorts the copy in descending order of the time parsed from each
     * key; passing the second time first to Long.compare gives that order. The raw iterator yields
     * Map.Entry<String, File> values, and the input map is not reordered.
     */
    public static Iterator getSortedFileList(Map<String, File> fileList) {
        //Sort the indices list based on latest time first
        List<Map.Entry<String, File>> indexList = new ArrayList<>( fileList.entrySet());
        Collections.sort(indexList, (index1, index2) -> {
            String index1Str=index1.getKey();
            Long index1Time = DAEUtils.getIndexTimeInSeconds(index1Str);
            String index2Str=index2.getKey();
            Long index2Time = DAEUtils.getIndexTimeInSeconds(index2Str);
            return Long.compare(index2Time,index1Time);
        });

        return indexList.iterator();
    }
    
    /**
     * A zero or negative day count does nothing. Archived indices between 0 and the cutoff are
     * brought back through ArchiveManager.unArchiveIndices before the index set is read. This lets
     * the delete-by-query below reach their documents too.
     */
    public static void deleteOldIndexData(int indexDeleteDays, String indexPrefix) {
        if (indexDeleteDays > 0) {

            logger.log(Level.INFO, "Going to delete Index data older than {0} days for prefix: {1}", new Object[]{indexDeleteDays, indexPrefix});
            // toTime needs to be in seconds
            long toTime = (System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(indexDeleteDays, TimeUnit.DAYS)) / 1000;
            // Example: 30 days is 2,592,000,000 ms, so toTime is now minus that, divided by 1000.
            ArchiveManager.unArchiveIndices(Node.getClient(), 0L, toTime, Boolean.TRUE, indexPrefix);

            // Picks the live indices for the prefix whose time lies between 0 and toTime; an empty
            // set skips the delete-by-query but not the later steps.
            HashSet<String> indicesInRange = LogSearchUtils.getIndicesInRange(ElasticUtils.getIndicesSet(Node.getClient(), indexPrefix), 0L, toTime);
            logger.log(Level.INFO, "Indices in range for deletion: {0}", indicesInRange);

            if (!indicesInRange.isEmpty()) {
                try {
                    // The TIME field is compared in milliseconds, so toTime is scaled back by
                    // 1000. get() blocks until the delete finishes, and a failure is only logged,
                    // so the index and archive cleanup below still runs.
                    DeleteByQueryAction.INSTANCE.newRequestBuilder(Node.getClient()).
                            filter(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("TIME").from(0L).to(toTime * 1000))).
                            source(indicesInRange.toArray(new String[indicesInRange.size()])).execute().get();
                    logger.log(Level.INFO, "Data deleted successfully");
                } catch (InterruptedException | ExecutionException e) {
                    logger.log(Level.SEVERE, "Error occurred while deleting old indices data", e);
                }
            } else {
                logger.log(Level.WARNING, "No indices found in the specified range. Skipping delete operation.");
            }

            // The cutoff is replaced by the monthly index start date that ElasticUtils computes
            // for it, and a day count is rebuilt from that, plus two. Example: if that start lies
            // 45.6 days back, integer division gives 45, and deleteOldIndices receives 47.
            long updatedToTimeForDelete = ElasticUtils.getMonthlyIndexStartDateInMillis(toTime * 1000) / 1000;
            long updatedDeleteDays = ((System.currentTimeMillis() / 1000 - updatedToTimeForDelete) / 86400) + 2;
            logger.log(Level.INFO, "Going to delete Indices older than {0} days for prefix: {1}", new Object[]{updatedDeleteDays, indexPrefix});
            ArchiveManager.deleteOldIndices((int) updatedDeleteDays, indexPrefix);
            // delete the archive files of archived indices falling in the deleted range
            HashSet<String> partialDataRemovedIndex = LogSearchUtils.getIndicesInRange(ArchiveManager.getArchivedIndicesSet(indexPrefix), ArchiveManager.ADJUSTED_START_TIME, toTime, false);
            for (String index :
                    partialDataRemovedIndex) {
                String currIndexArchivePath = ArchiveManager.getArchiveFolder().getPath() + File.separator + index + ".zip";
                logger.warning("deleting index archive:" + currIndexArchivePath);
                FileUtils.deleteFile(currIndexArchivePath);
            }
        }
    }

    /**
     * loadedArchiveRetention is an epoch-millisecond cutoff, not a day count. Each index returned
     * for archive_ has its last underscore-separated segment read as epoch seconds and scaled to
     * milliseconds. The index is deleted when that value is below the cutoff. Example:
     * archive_x_1600000000 gives 1,600,000,000,000 ms.
     */
    public static void deleteOldArchiveIndices(long loadedArchiveRetention) {
        logger.log(Level.INFO, "Going to delete Archive Indices older than {0} ", loadedArchiveRetention);
        HashSet<String> archiveIndices = ElasticUtils.getIndicesSet(Node.getClient(),"archive_");
        for (String index :
                archiveIndices) {
            // This is a contains test, so any name holding this text is kept.
            if(index.contains("archive_ela")){
                // archive_ela index should not be deleted
                continue;
            }
            try {
                String[] parts = index.split("_");
                long indexEpoch = Long.parseLong(parts[parts.length - 1]) * 1000; // starttime of the archive index.
                if (indexEpoch < loadedArchiveRetention) {
                    LogIndexer.deleteIndex(index);
                }
            } catch (NumberFormatException e) {
                // A non-numeric last segment skips only that index, and the loop goes on.
                logger.log(Level.WARNING, "Skipping index with invalid format " + index, e);
            }
        }
    }
    
    /**
     * Here retention is a day count. It is compared against each index's age in
     * getIndicesWithUnassignedShards, and every index returned is deleted through
     * ArchiveManager.deleteIndex.
     */
    public static void deleteUnassignedShardsPastRetention(long retention) {
        logger.info("Initiating cleanup process for unassigned shards older than " + retention + " days.");
        Set<String> indicesToBeDeleted = getIndicesWithUnassignedShards(retention);
        for (String index : indicesToBeDeleted) {
            logger.warning("deleting index:" + index);
            ArchiveManager.deleteIndex(Node.getClient(), index);
        }
    }

    /**
     * Selects indices with an unassigned shard or RED status whose last name segment, read as
     * epoch seconds, is more than retention whole days old. The per-index health comes from the
     * cluster health API. Names with fewer than three underscore-separated parts are ignored. For
     * each selected index, the allocation explanation for primary shard 0 is fetched and written
     * to ES_STATS_LOGGER.
     */
    public static Set<String> getIndicesWithUnassignedShards(long retention) {
        ClusterHealthResponse clusterHealthResponse = Node.getClient().admin().cluster().prepareHealth().get();
        Set<String> unassignedIndicesSet = new HashSet<>();
        clusterHealthResponse.getIndices().forEach((indexName,health)-> {
            if (health.getUnassignedShards() > 0 || health.getStatus() == ClusterHealthStatus.RED) {
                logger.info("IndexName : " + indexName);
                String[] splits = indexName.split("_");
                if (splits.length > 2) {
                    try {
                        Long epoch = Long.valueOf(splits[splits.length - 1]) * 1000;
                        TimeValue age = TimeValue.timeValueMillis(Instant.now().getMillis() - epoch);
                        // Integer division drops partial days: an index 2.9 days old counts as 2,
                        // so with retention 2 it is not selected.
                        long ageInDays = age.getMillis() / (24 * 60 * 60 * 1000); // Convert millis to days
                        if (ageInDays > retention) {
                            // If this explain call throws, the catch below skips the index, so it
                            // is left out even when past retention.
                            ClusterAllocationExplainResponse allocationExplainResponse = Node.getClient().admin().cluster()
                                    .prepareAllocationExplain()
                                    .setIndex(indexName)
                                    .setIncludeYesDecisions(true)
                                    .setShard(0)
                                    .setPrimary(true)
                                    .get();
                            ClusterAllocationExplanation explanation = allocationExplainResponse.getExplanation();
                            // Falls back to fixed text when no explanation or unassigned info
                            // comes back.
                            String unassignedReason = explanation != null && explanation.getUnassignedInfo() != null ? explanation.getUnassignedInfo().toString() : "No explanation available";
                            ES_STATS_LOGGER.info("Index: " + indexName + ", Age: " + ageInDays + " days, Reason: " + unassignedReason);
                            unassignedIndicesSet.add(indexName);
                        }
                    } catch (Exception e) {
                        // Any failure, including a non-numeric last segment, leaves only that
                        // index out, and forEach continues with the rest.
                        logger.warning("Error processing index: " + indexName + " due to exception: " + e.getMessage());
                    }
                }
            }
        });
        logger.info("Indices with unassigned shards: " + unassignedIndicesSet);
        return unassignedIndicesSet;
    }


}
