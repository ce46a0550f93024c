package com.zoho.za.dae.rest.search.async.store;

import java.io.IOException;

/**
 * Keeps the pages of a search's results under the search's id.
 */
public interface Store<T> {

    T read(String blobID, long page) throws IOException;

    void create(String blobID, long page, T payload) throws IOException;
}
