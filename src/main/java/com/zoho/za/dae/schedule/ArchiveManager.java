/*
 * Maps archive zips to index names and back: an index's name is its zip name without ".zip".
 * unArchiveIndices reads each zip's docs.json line by line into one bulk request for that index,
 * after skipping indices already in the store or outside the time range. The deletion helpers
 * compare the time at the end of each index name with a cutoff. Failures on one index are logged
 * and the loop moves on.
 */
package com.zoho.za.dae.schedule;

import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * The archived indices: each a zip in the ES home's archive folder, named after its index
 * (<index>.zip), holding the index's documents as one JSON object a line (docs.json).
 */
public class ArchiveManager {

    private static final Logger LOGGER = Logger.getLogger(ArchiveManager.class.getName());
    /** The earliest day an archive can hold, in epoch seconds. */
    public static final long ADJUSTED_START_TIME = 0L;
    static final String DOCUMENTS = "docs.json";

    public static File getArchiveFolder() {
        File folder = new File(DAEUtils.daEfolderPath, "archive");
        // The folder is created on first use, so later listFiles calls find a folder.
        folder.mkdirs();
        return folder;
    }

    /** The indices archived with that prefix in their name. */
    public static HashSet<String> getArchivedIndicesSet(String indexPrefix) {
        HashSet<String> indices = new HashSet<>();
        // The prefix can match anywhere in the file name, and a null prefix takes every zip.
        File[] archives = getArchiveFolder().listFiles((dir, name) -> name.endsWith(".zip") && (indexPrefix == null || name.contains(indexPrefix)));
        if (archives != null) {
            for (File archive : archives) {
                // For example "dae_log360_x_logs_1700000000.zip" gives
                // "dae_log360_x_logs_1700000000".
                indices.add(archive.getName().substring(0, archive.getName().length() - ".zip".length()));
            }
        }
        return indices;
    }

    /**
     * Loads the archived indices whose day lies in [from, to] (epoch seconds) back into the store,
     * unless the store has them; with deleteArchive, each loaded zip is removed.
     */
    public static void unArchiveIndices(Client client, long from, long to, Boolean deleteArchive, String indexPrefix) {
        // Indices already in the store are skipped, so their documents are not loaded twice.
        HashSet<String> present = ElasticUtils.getIndicesSet(client, indexPrefix);
        for (String index : getArchivedIndicesSet(indexPrefix)) {
            Long day = DAEUtils.getIndexTimeInSeconds(index);
            // A name with no numeric tail gives null and is skipped. Both bounds are inclusive:
            // with from=100 and to=200, day 200 loads and day 201 does not.
            if (day == null || day < from || day > to || present.contains(index)) {
                continue;
            }
            File archive = new File(getArchiveFolder(), index + ".zip");
            try (ZipFile zip = new ZipFile(archive)) {
                ZipEntry documents = zip.getEntry(DOCUMENTS);
                // All lines of one archive go into a single bulk request.
                BulkRequestBuilder bulk = client.prepareBulk();
                if (documents != null) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(documents), StandardCharsets.UTF_8))) {
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            if (!line.isEmpty()) {
                                // Each non-blank line becomes one document of type "logs" in the
                                // index named after the zip.
                                bulk.add(client.prepareIndex(index, "logs").setSource(line, XContentType.JSON));
                            }
                        }
                    }
                }
                // A zip with no docs.json, or only blank lines, still gets its index created
                // (empty), so the store counts it as present next time.
                if (bulk.numberOfActions() > 0) {
                    BulkResponse response = bulk.get();
                    if (response.hasFailures()) {
                        // Throwing sends control to the catch below, so an archive with failed
                        // documents keeps its zip.
                        throw new IllegalStateException(response.buildFailureMessage());
                    }
                } else {
                    client.admin().indices().prepareCreate(index).get();
                }
                LOGGER.log(Level.INFO, "Index {0} loaded from its archive", index);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to load the archive " + archive, e);
                // Skips the deletion, so a zip that failed to load stays for a later try.
                continue;
            }
            // A null deleteArchive counts as false.
            if (Boolean.TRUE.equals(deleteArchive)) {
                archive.delete();
            }
        }
    }

    /** Deletes the store's indices with that prefix whose day is more than the days ago. */
    public static void deleteOldIndices(int days, String indexPrefix) {
        // The cutoff in epoch seconds: with days=30 it is now minus 2592000 s. The test is strict,
        // so an index dated exactly at the cutoff is kept.
        long before = (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)) / 1000;
        for (String index : ElasticUtils.getIndicesSet(com.zoho.za.dae.elastic.Node.getClient(), indexPrefix)) {
            Long day = DAEUtils.getIndexTimeInSeconds(index);
            if (day != null && day < before) {
                deleteIndex(com.zoho.za.dae.elastic.Node.getClient(), index);
            }
        }
    }

    /**
     * Errors are logged, not thrown, so deleteOldIndices goes on with the remaining indices.
     */
    public static void deleteIndex(Client client, String index) {
        try {
            client.admin().indices().prepareDelete(index).get();
            LOGGER.log(Level.INFO, "Index {0} deleted", index);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to delete the index " + index, e);
        }
    }
}
