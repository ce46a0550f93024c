package com.zoho.za.dae.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.testsupport.TestServer;
import com.zoho.za.dae.rest.search.async.store.BlobStore;
import com.zoho.za.dae.rest.search.sync.SyncSearchService;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.nio.file.Path;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHits;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogIndexerTest {

    /** A log record goes through the bulk processor into the product's index of the day, and a search finds it. */
    @Test
    void recordIsIndexedAndFoundBySearch(@TempDir Path searches) throws Exception {
        TestServer.baseUrl();
        String marker = "q1marker" + System.nanoTime();
        LogIndexer.ESDocument doc = LogIndexer.indexRecord(new JSONObject().put("TIME", System.currentTimeMillis()).put("HOSTNAME", marker));
        assertTrue(doc.getIndexName().matches("dae_log360_[a-z0-9]+_logs_\\d+_\\d+"), doc.getIndexName());
        // the templates carry the product's unique id
        String uid = CommonUtil.getProductParamValue("PRODUCT_UNIQUE_ID");
        assertTrue(uid.matches("[a-z0-9]{6}\\d+"), uid);
        assertEquals(1, Node.getClient().admin().indices().prepareGetTemplates("dae_log360_" + uid + "_logs_indices_template").get().getIndexTemplates().size());

        LogIndexer.flush();
        for (int i = 0; i < 40 && Node.getClient().prepareSearch(doc.getIndexName()).setQuery(QueryBuilders.termQuery("HOSTNAME", marker)).get().getHits().getTotalHits() == 0; i++) {
            Thread.sleep(500);
        }
        LogIndexer.clearLogIndicesMap();
        SyncSearchService search = new SyncSearchService();
        Pair<String, SearchHits> page = search.search(QueryBuilders.termQuery("HOSTNAME", marker), 0, 0, DAEUtils.IndexType.LOGINDEX);
        assertEquals(1, page.getRight().getHits().length);

        BlobStore store = new BlobStore(searches, true);
        store.create("search1", 0, page.getRight());
        assertEquals(marker, store.read("search1", 0).getAt(0).getSourceAsMap().get("HOSTNAME"));
        // the next page is empty: the scroll ends
        assertEquals("", search.scrollSearch(page.getLeft()).getLeft());
        // no index of the type: nothing is searched
        assertEquals(0, search.search(QueryBuilders.matchAllQuery(), 0, 0, DAEUtils.IndexType.TECHAUDITINDEX).getRight().getHits().length);
    }

    /** At shutdown a request still waiting for the store is handed back, so the replay of failed requests keeps it on disk. */
    @Test
    void requestWaitingAtShutdownIsHandedBack() throws Exception {
        TestServer.baseUrl();
        LogIndexer.setIndexingDisabled(true);
        LogIndexer.setIsReadyToIndex(false);
        StandaloneService.IS_SHUTTING_DOWN.set(true);
        try {
            assertThrows(RuntimeException.class, () -> LogIndexer.addReqToBulkIndexer(new IndexRequest("logs_x", "logs")));
        } finally {
            StandaloneService.IS_SHUTTING_DOWN.set(false);
            LogIndexer.setIndexingDisabled(false);
            ElasticUtils.startPollingESForRecoveryStatus();
        }
    }
}
