// Stand-in for the maker's persistence layer: holds the query result store persistence uses (none
// until one is set).
package com.adventnet.persistence.cache;

public class CacheManager {
    private static volatile CacheRepository cacheRepository;

    public static void setCacheRepository(CacheRepository repository) {
        cacheRepository = repository;
    }

    public static CacheRepository getCacheRepository() {
        return cacheRepository;
    }
}
