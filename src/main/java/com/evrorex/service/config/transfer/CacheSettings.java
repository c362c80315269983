package com.evrorex.service.config.transfer;

/**
 * Where a feed is cached (its cache id, which starts the cache key) and how long, in seconds, a
 * cached copy stays fresh.
 */
public class CacheSettings {

    private String cacheId;
    private long cacheTime;

    public CacheSettings(String cacheId, long cacheTime) {
        this.cacheId = cacheId;
        this.cacheTime = cacheTime;
    }

    public String getCacheId() {
        return cacheId;
    }

    public long getCacheTime() {
        return cacheTime;
    }
}
