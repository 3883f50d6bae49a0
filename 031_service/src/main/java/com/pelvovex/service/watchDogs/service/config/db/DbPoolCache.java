/*
 * Keeps DbPool instances in a static map by key and frees idle ones. Each get pushes an entry's
 * expiry an hour ahead. A timer task started in the static initializer runs every 60000 ms and
 * destroys and removes pools that are expired and have no connection lent out.
 */
package com.pelvovex.service.watchDogs.service.config.db;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存连接池，1个小时未访问且无正在使用的连接时销毁连接池
 */
public class DbPoolCache {

    private static Map<String, CacheData> cacheDbPool = new ConcurrentHashMap<>();

    static {
        // new Timer() runs its task on a non-daemon thread, with the first run immediately.
        Timer t = new Timer();
        t.schedule(new ClearTimerTask(cacheDbPool), 0, 60000);
    }

    /**
     * Replacing an existing key drops the old CacheData without destroying its pool.
     */
    public static void set(String key, DbPool dbPool) {
        cacheDbPool.put(key, new CacheData(dbPool));
    }

    public static synchronized DbPool get(String key) {
        CacheData data = cacheDbPool.get(key);
        if (null == data) {
            return null;
        }
        return data.getDbPool();
    }

    public static void distroy(String key, DbPool dbPool) {
        dbPool.destroyed();
        cacheDbPool.remove(key);
    }


    private static class ClearTimerTask extends TimerTask {

        Map<String, CacheData> cache;

        public ClearTimerTask(Map<String, CacheData> cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            Set<String> keySet = cache.keySet();
            Iterator<String> keyIterator = keySet.iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                CacheData data = cache.get(key);
                // A pool past expiry that still has lent connections is kept and checked again on
                // the next run. Removing during iteration is allowed because the map is a
                // ConcurrentHashMap.
                synchronized (DbPoolCache.class) {
                    if (data != null && data.expireTime <= Calendar.getInstance().getTimeInMillis() && data.getDbPool().notUsed()) {
                        data.getDbPool().destroyed();
                        cache.remove(key);
                    }
                }
            }
        }
    }

    private static class CacheData {
        private DbPool dbPool;
        private long expireTime;

        public CacheData(DbPool dbPool) {
            this.dbPool = dbPool;
            this.expireTime = Calendar.getInstance().getTimeInMillis() + 3600000;
        }

        public DbPool getDbPool() {
            // Every read renews the one-hour lease, so a pool used at least once an hour never
            // expires.
            this.expireTime = Calendar.getInstance().getTimeInMillis() + 3600000;
            return dbPool;
        }
    }
}
