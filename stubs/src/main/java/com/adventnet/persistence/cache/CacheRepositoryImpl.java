// Stand-in for the maker's persistence layer: the query result store, least recently used first out.
package com.adventnet.persistence.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheRepositoryImpl implements CacheRepository {
    private int maxSize = -1;
    private boolean enabled;
    private final LinkedHashMap<String, Object> entries = new LinkedHashMap<String, Object>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return maxSize >= 0 && size() > maxSize;
        }
    };

    @Override
    public synchronized void initialize(int maxSize, boolean enabled) {
        this.maxSize = maxSize;
        this.enabled = enabled;
        entries.clear();
    }

    @Override
    public synchronized Object get(String key) {
        return enabled ? entries.get(key) : null;
    }

    @Override
    public synchronized void put(String key, Object value) {
        if (enabled) {
            entries.put(key, value);
        }
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }
}
