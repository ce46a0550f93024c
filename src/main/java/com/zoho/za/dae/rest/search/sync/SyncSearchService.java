/*
 * Runs Elasticsearch scroll searches synchronously and returns each page as a pair of the scroll
 * id and up to 1000 hits, newest TIME first. search chooses the indices, opens the scroll and
 * returns the first page. scrollSearch then takes the id from the previous pair and fetches the
 * next page. When a page comes back empty, both methods clear the scroll and return an empty id
 * with SearchHits.empty(), which callers can treat as the end. The scroll keep-alive, request
 * execution and scroll clearing come from AbstractSearchService.
 */
package com.zoho.za.dae.rest.search.sync;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.rest.search.AbstractSearchService;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class SyncSearchService extends AbstractSearchService<Pair<String, SearchHits>> {

    private static final Logger LOGGER = Logger.getLogger(SyncSearchService.class.getName());


    @Override
    public Pair<String, SearchHits> search(QueryBuilder query, long fromInMillis, long toInMillis, DAEUtils.IndexType... indexTypes) {

        final String[] indices;
        // When index types are given, the indices come from those types alone, and fromInMillis
        // and toInMillis are not used to pick them.
        if (indexTypes.length > 0) {
            final HashSet<DAEUtils.IndexType> indexTypeSet = new HashSet<>(Arrays.asList(indexTypes));
            indices = LogIndexer.getAllIndicesSet(indexTypeSet).toArray(new String[0]);
            // If no index exists for the requested types, the method returns the empty result
            // without sending any request and without opening a scroll.
            if (indices.length == 0) {
                return Pair.of("", SearchHits.empty());
            }
        } else {
            // Here the indices come from the time range. An empty range is not checked and still
            // goes into the request.
            indices = LogSearchUtils.getAllLogIndicesInRange(fromInMillis, toInMillis).toArray(new String[0]);
        }

        SearchRequest searchRequest = new SearchRequest(indices)
                .source(new SearchSourceBuilder()
                        .query(query)
                        .size(1000)
                        .sort("TIME", SortOrder.DESC));

        // Opens a scroll context kept alive for SCROLL_TIME, so later pages can be fetched through
        // scrollSearch.
        searchRequest.scroll(SCROLL_TIME);

        SearchResponse response = executeRequest(searchRequest);

        SearchHits hits = response.getHits();
        // A null hits object skips this check, so the pair then carries the scroll id with null
        // hits.
        if (hits != null && hits.getHits().length == 0) {
            clearScroll(response.getScrollId());
            return Pair.of("", SearchHits.empty());
        }

        // The caller passes this scroll id to scrollSearch to fetch the next page.
        return Pair.of(response.getScrollId(), response.getHits());
    }

    public Pair<String, SearchHits> scrollSearch(String scrollID) {
        SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollID);
        scrollRequest.scroll(SCROLL_TIME);

        SearchResponse response = executeRequest(scrollRequest);
        SearchHits hits = response.getHits();
        // An empty page marks the end. The scroll is cleared here, so callers must not clear it
        // again. The returned id is the one carried by the latest response.
        if (hits != null && hits.getHits().length == 0) {
            clearScroll(response.getScrollId());
            return Pair.of("", SearchHits.empty());
        }

        return Pair.of(response.getScrollId(), response.getHits());
    }

    @Override
    public Pair<String, SearchHits> incrementalSearch(QueryBuilder query, Enumeration<String> sortedIndices) {
        // Incremental search is not offered by this service, so this call always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
