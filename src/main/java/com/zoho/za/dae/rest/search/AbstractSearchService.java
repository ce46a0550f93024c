package com.zoho.za.dae.rest.search;

import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.Enumeration;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * A search over the log store; T is what a search gives back (e.g. a scroll id and a page of hits).
 */
public abstract class AbstractSearchService<T> {

    /** How long a scroll stays open between two pages. */
    protected static final TimeValue SCROLL_TIME = TimeValue.timeValueMinutes(2);

    public abstract T search(QueryBuilder query, long fromInMillis, long toInMillis, DAEUtils.IndexType... indexTypes);

    public abstract T incrementalSearch(QueryBuilder query, Enumeration<String> sortedIndices);

    protected abstract Logger getLogger();

    protected SearchResponse executeRequest(SearchRequest request) {
        return Node.getClient().search(request).actionGet();
    }

    protected SearchResponse executeRequest(SearchScrollRequest request) {
        return Node.getClient().searchScroll(request).actionGet();
    }

    protected void clearScroll(String scrollId) {
        Node.getClient().prepareClearScroll().addScrollId(scrollId).get();
    }
}
