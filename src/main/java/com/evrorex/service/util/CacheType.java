package com.evrorex.service.util;

/**
 * The in-memory caches of ABCache. Each type has its own map key, a maximum number of entries
 * and a time in seconds; a time of 0 or less makes every entry of the type invalid.
 */
public enum CacheType {
    /** Filtered and sorted story lists, kept for the module's own cache time. */
    STORY("story", 20, 3600),
    /** Downloaded images; they live in file storage, the time limits how long a file is used. */
    IMAGES_DYNAMIC("images_dynamic", 1, 86400);

    private final String strId;
    private final int cacheSize;
    private final int cacheTime;

    CacheType(String strId, int cacheSize, int cacheTime) {
        this.strId = strId;
        this.cacheSize = cacheSize;
        this.cacheTime = cacheTime;
    }

    public String getStrId() {
        return strId;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public int getCacheTime() {
        return cacheTime;
    }
}
