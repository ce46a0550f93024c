/*
 * Checks that deleting old index data removes old data both from the search engine and from the
 * archive folder, and keeps newer data. It indexes one document in each of two day-named indices,
 * one from 100 days ago and one from today, and writes a zip archive for a day 200 days ago. It
 * then runs ArchiveUtils.deleteOldIndexData with 30 days kept for the test prefix. Only today's
 * index and its one document should remain, and the archive should be gone. The finally block
 * drops every index under the prefix and the archive, whatever the outcome.
 */
package com.zoho.za.dae.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.testsupport.TestServer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.jupiter.api.Test;

class ArchiveUtilsTest {

    private static final String PREFIX = "cleanuptest_logs_";

    /**
     * The same day value fills both number slots. For example, day 1000 gives
     * dae_log360_cleanuptest_logs_1000_1000.
     */
    private static String index(long day) {
        return "dae_log360_" + PREFIX + day + "_" + day;
    }

    /** Data older than the days kept goes, from the store and from the archive; newer data stays. */
    @Test
    void dataOlderThanTheDaysKeptIsDeletedWithItsArchives() throws Exception {
        TestServer.baseUrl();
        ElasticUtils.waitForESRecovery();
        Client client = Node.getClient();
        // Days are counted in seconds, while the TIME field below holds milliseconds (day * 1000).
        long today = System.currentTimeMillis() / 1000;
        // 100 * 86400 seconds is 100 days back, well past the 30 days kept, so this index must be
        // deleted.
        long old = today - 100 * 86400L;
        // This day exists only as an archive file, never as an index.
        long archived = today - 200 * 86400L;
        for (long day : new long[] {old, today}) {
            // The IMMEDIATE refresh makes the document searchable before the hit count is checked.
            client.prepareIndex(index(day), "logs").setSource("{\"TIME\":" + day * 1000 + "}", XContentType.JSON)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
        }
        File archive = new File(ArchiveManager.getArchiveFolder(), index(archived) + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("docs.json"));
            zip.write(("{\"TIME\":" + archived * 1000 + "}\n").getBytes(StandardCharsets.UTF_8));
        }
        try {
            ArchiveUtils.deleteOldIndexData(30, PREFIX);

            assertEquals(Set.of(index(today)), ElasticUtils.getIndicesSet(client, PREFIX));
            assertEquals(1, client.prepareSearch(index(today)).get().getHits().getTotalHits());
            assertFalse(archive.exists());
        } finally {
            // The wildcard covers every index built by index(day), so reruns start without
            // leftovers.
            client.admin().indices().prepareDelete("dae_log360_" + PREFIX + "*").get();
            archive.delete();
        }
    }
}
