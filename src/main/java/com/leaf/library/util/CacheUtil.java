/*
 * Every method synchronizes on the class, so threads can share the cache. Entries are never
 * evicted; each stays until clearCache removes its key.
 */
package com.leaf.library.util;

import java.util.HashMap;
import java.util.Map;

/** A process-wide cache of objects by key. */
public class CacheUtil {

    private static final Map<String, Object> cache = new HashMap<String, Object>();

    public static synchronized Object getCache(String key) {
        return cache.get(key);
    }

    public static synchronized void putCache(String key, Object value) {
        cache.put(key, value);
    }

    public static synchronized void clearCache(String key) {
        cache.remove(key);
    }
}
