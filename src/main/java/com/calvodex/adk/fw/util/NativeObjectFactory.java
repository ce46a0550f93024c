/*
 * Maps operation names to adapter class names and builds a fresh adapter for each lookup. During
 * class initialization it reads every row of the NativeActionsLoader table and stores each
 * operation-to-class pair in one map held in CacheHandler under a single key. getAction reads that
 * map, resolves the class name through WhitelistedReflectionHandler with the NativeActionAdapter
 * interface name, and instantiates the result. NativeHandler routes its calls through getAction.
 */
package com.calvodex.adk.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adk.fw.adapter.NativeActionAdapter;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeObjectFactory {
    private static final Logger LOGGER = Logger.getLogger(NativeObjectFactory.class.getName());

    static {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table(NativeActionConstants.NATIVEACTIONSLOADER.TABLE));
            selectQuery.addSelectColumn(new Column(NativeActionConstants.NATIVEACTIONSLOADER.TABLE, "*"));
            DataObject dataObject = DataAccess.get(selectQuery);
            for (Iterator<Row> iterator = dataObject.getRows(NativeActionConstants.NATIVEACTIONSLOADER.TABLE); iterator.hasNext(); ) {
                Row row = iterator.next();
                String className = (String) row.get(NativeActionConstants.NATIVEACTIONSLOADER.CLASSNAME);
                String opName = (String) row.get(NativeActionConstants.NATIVEACTIONSLOADER.OPERATION);

                // Rows that lack either the class name or the operation are skipped.
                if(className != null && opName != null) {
                    addToCache(opName, className);
                }
            }
        } catch (Exception e) {
            // A failure is only logged: pairs added before it stay in the cache, and getAction
            // returns null for any operation that was not added.
            LOGGER.log(Level.SEVERE, "Exception while populating native action", e);
        }
    }

    public static NativeActionAdapter getAction(String operation) throws Exception {
        String nativeAction = getFromCache(operation);
        if (nativeAction != null) {
            Class<?> nativeActionAdapter = new WhitelistedReflectionHandler().forName(nativeAction,"",NativeActionAdapter.class.getName());
            // Uses the no-argument constructor, so each call returns a new instance; only class
            // names are cached, never adapters.
            return (NativeActionAdapter) nativeActionAdapter.newInstance();
        }
        return null;
    }

    private static String getFromCache(String operation) {
        if (operation != null) {
            // A null operation or an absent cache entry both lead to null, which NativeHandler
            // turns into a null result.
            HashMap<String, String> nativeActionsMap = (HashMap<String, String>) CacheHandler.get("NATIVE_OBJECT_FACTORY");
            if (nativeActionsMap != null) {
                return nativeActionsMap.get(operation);
            }
        }
        return null;
    }

    private static void addToCache(String operation, String className) {
        if (operation == null || className == null)
            return;

        HashMap<String, String> nativeActionsMap = (HashMap<String, String>) CacheHandler.get("NATIVE_OBJECT_FACTORY");
        if (nativeActionsMap == null) {
            nativeActionsMap = new HashMap<String, String>();
        }
        // If several rows share an operation, each later row overwrites the earlier one, so the
        // last row read wins.
        nativeActionsMap.put(operation, className);
        // The map is put back after every insert, so a map created in this call also reaches the
        // cache.
        CacheHandler.put("NATIVE_OBJECT_FACTORY", nativeActionsMap);
    }
}
