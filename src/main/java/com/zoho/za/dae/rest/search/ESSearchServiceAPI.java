package com.zoho.za.dae.rest.search;

import com.zoho.za.dae.rest.search.async.store.BlobStore;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The searches whose results are kept in the result store (data/es/searches, one folder a search,
 * one file a page; a finished search has its "complete" marker).
 */
public class ESSearchServiceAPI {

    private static final Logger LOGGER = Logger.getLogger(ESSearchServiceAPI.class.getName());
    static final String COMPLETE = "complete";

    static BlobStore getStore() {
        Path root = Paths.get(System.getProperty("server.home"), "data", "es", "searches");
        return new BlobStore(root, true);
    }

    /**
     * At the start: a search the last run left unfinished is dropped from the store, so that it is
     * run again in full when its results are asked for.
     */
    public static void restartFailedSearches() throws Exception {
        BlobStore store = getStore();
        File[] searches = store.root().toFile().listFiles(File::isDirectory);
        if (searches == null) {
            return;
        }
        for (File search : searches) {
            if (!new File(search, COMPLETE).exists()) {
                LOGGER.log(Level.INFO, "Dropping the unfinished search {0}", search.getName());
                store.delete(search.getName());
            }
        }
    }
}
