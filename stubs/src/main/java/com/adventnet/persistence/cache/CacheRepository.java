// Stand-in for the maker's persistence layer: a store of query results. DataAccess reads a select's
// records from it and empties it on every write.
package com.adventnet.persistence.cache;

public interface CacheRepository {

    /** Sets the most entries kept (no limit for a negative size) and whether the cache is used. */
    void initialize(int maxSize, boolean enabled);

    /** The entry of the key, or null (always null while the cache is not enabled). */
    Object get(String key);

    void put(String key, Object value);

    void clear();
}
