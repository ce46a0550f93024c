/*
 * Keeps values in a process-wide concurrent map. A get of an expired entry removes it, while
 * entries that are never read again stay in memory.
 */
package com.calvodex.ads.fw.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The framework's in-memory cache. An entry put with a time to live is dropped once it expires.
 */
public class CacheHandler
{
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private CacheHandler()
    {
    }

    public static Object get(String key)
    {
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        // An expiresAt of 0 marks an entry put without a time to live, which never expires.
        if (entry.expiresAt > 0 && entry.expiresAt <= System.currentTimeMillis()) {
            // Removes only this entry, so a fresh value put meanwhile under the same key survives.
            CACHE.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public static void put(String key, Object value)
    {
        CACHE.put(key, new Entry(value, 0));
    }

    /**
     * Keeps the value for timeToLive milliseconds.
     */
    public static void put(String key, Object value, long timeToLive)
    {
        // A timeToLive of 0 or less makes the value expire by the next get.
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + timeToLive));
    }

    private static final class Entry
    {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, long expiresAt)
        {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
