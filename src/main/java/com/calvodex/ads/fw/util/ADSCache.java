/*
 * Thread-safe map that tolerates nulls: a null key reads as null, and a put with a null key or
 * value is ignored.
 */
package com.calvodex.ads.fw.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe in-memory map used as a cache.
 */
public class ADSCache<K, V>
{
    private final Map<K, V> entries = new ConcurrentHashMap<>();

    public V get(K key)
    {
        return key != null ? entries.get(key) : null;
    }

    public void put(K key, V value)
    {
        // ConcurrentHashMap refuses null keys and values, hence this guard.
        if (key != null && value != null) {
            entries.put(key, value);
        }
    }

    public void remove(K key)
    {
        entries.remove(key);
    }

    public void clear()
    {
        entries.clear();
    }
}
