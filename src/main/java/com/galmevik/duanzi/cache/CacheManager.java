/*
 * Keeps a process-wide key-to-object cache in a HashMap that mirrors SQLite rows through
 * DbManager. The first getInstance call builds the cache and loads all stored rows into memory.
 * get() returns null until that first call has happened. put and remove change the map and the
 * table together, so reads after startup come only from memory.
 */
package com.galmevik.duanzi.cache;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheManager {

    private static CacheManager instance;
    private Context context;

    private Map<String, CacheItem> cache;
    private DbManager dbManager;

    public static synchronized CacheManager getInstance(Context context) {
        if (CacheManager.instance == null) {
            CacheManager.instance = new CacheManager(context.getApplicationContext());
        }

        return CacheManager.instance;
    }

    public static synchronized CacheManager get() {
        return CacheManager.instance;
    }

    private CacheManager(Context context) {
        this.context = context;
        this.cache = new HashMap<String, CacheItem>();

        this.dbManager = DbManager.getInstance(this.context);

        loadAll();
    }

    private void loadAll() {
        List<CacheItem> list = this.dbManager.findAll(CacheItem.class);

        if (list != null && list.size() > 0) {
            for (CacheItem item : list) {
                // A null value means the stored bytes did not deserialize or null was stored, so
                // the row is deleted from the table instead of cached.
                if (item.value != null) {
                    this.cache.put(item.key, item);
                } else {
                    this.dbManager.delete(item);
                }
            }
        }
    }

    public void put(String key, Object obj) {
        CacheItem cacheItem = new CacheItem();
        cacheItem.key = key;
        cacheItem.value = obj;

        // The table has no unique constraint, so the old row is deleted first to keep one row per
        // key; delete matches by key only.
        if (this.cache.containsKey(key)) {
            this.dbManager.delete(cacheItem);
        }

        this.cache.put(key, cacheItem);
        this.dbManager.insert(cacheItem);
    }

    public Object get(String key) {
        CacheItem cacheItem = this.cache.get(key);

        if (cacheItem == null) {
            return null;
        }

        return cacheItem.value;
    }

    public void remove(String key) {
        CacheItem cacheItem = new CacheItem();
        cacheItem.key = key;

        this.cache.remove(key);
        this.dbManager.delete(cacheItem);
    }

}
