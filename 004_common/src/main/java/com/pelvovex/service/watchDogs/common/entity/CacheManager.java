/*
 * Process-wide in-memory cache with a time to live per entry. set stores a value that expires the
 * given number of milliseconds later; get returns null for a missing or expired key and drops an
 * expired entry when it meets it; remove deletes the key.
 */
package com.pelvovex.service.watchDogs.common.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    /**
     * 存入缓存，ttl 为有效期（毫秒）
     */
    public static void set(String key, Object value, long ttl) {
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + ttl));
    }

    /**
     * 取缓存，过期或不存在返回 null
     */
    public static Object get(String key) {
        if (key == null) {
            return null;
        }
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt <= System.currentTimeMillis()) {
            CACHE.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public static void remove(String key) {
        if (key != null) {
            CACHE.remove(key);
        }
    }

    private static final class Entry {
        private final Object value;
        private final long expireAt;

        private Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
