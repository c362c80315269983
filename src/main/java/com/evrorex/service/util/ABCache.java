/*
 * A process-wide, synchronized in-memory cache split by CacheType. Each type gets its own
 * access-ordered LinkedHashMap capped at that type's getCacheSize(), evicting the least recently
 * used entry beyond the cap. IMAGES_DYNAMIC skips these maps and reads and writes bitmaps through
 * IOHelper's cache storage instead. A miss returns an entry holding null, so callers check
 * isValid() rather than testing for null.
 */
package com.evrorex.service.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ABCache {

    private static ABCache instance = new ABCache();
    /**
     * Keyed by CacheType.getStrId(), with one map per type built in the constructor.
     */
    private HashMap<String, LinkedHashMap<String, ABCacheEntry>> cacheMap;
    private final float HASHTABLE_LOAD_FACTOR = 0.75f;

    private ABCache () {
        this.cacheMap = new HashMap<String,  LinkedHashMap<String, ABCacheEntry>>();

        // create an ABCache for each cache type
        for (final CacheType cacheType : CacheType.values()) {
            // size the map up front so it never needs to rehash
            LinkedHashMap<String, ABCacheEntry> linkedHashMap = new LinkedHashMap<String, ABCacheEntry>((int)Math.ceil(cacheType.getCacheSize() /
                    HASHTABLE_LOAD_FACTOR) + 1, HASHTABLE_LOAD_FACTOR, true) {
                private static final long serialVersionUID = 1L;

                // Called after each put. Every entry in a map has that map's type, so the eldest
                // entry's type gives the cap: with a size of 50, the 51st insert drops the entry
                // touched least recently.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ABCacheEntry> eldest) {
                    return size() > eldest.getValue().getCacheType().getCacheSize();
                }
            };

            this.cacheMap.put(cacheType.getStrId(), linkedHashMap);
        }
    }

    public static ABCache getInstance() {
        return instance;
    }

    private LinkedHashMap<String, ABCacheEntry> getSpecificCache(CacheType cacheType) {
        return this.cacheMap.get(cacheType.getStrId());
    }

    // get cached entry
    public synchronized ABCacheEntry getCacheEntry(CacheType cacheType, String cacheKey) {
        ABCacheEntry cacheEntry;

        // The entry gets a fresh creation time and the type's cache time, so its validity rests on
        // the bitmap read from storage being non-null and not recycled.
        if(cacheType == CacheType.IMAGES_DYNAMIC) {
            Bitmap bitmap = IOHelper.readImageFromCacheStorage(cacheKey);
            cacheEntry = new ABCacheEntry(cacheType, bitmap, CacheType.IMAGES_DYNAMIC.getCacheTime());

        } else {
            LinkedHashMap<String, ABCacheEntry> specificCache = this.getSpecificCache(cacheType);

            // get() on an access-ordered map also marks the entry as recently used, which delays
            // its eviction.
            if(specificCache.containsKey(cacheKey)) {
                cacheEntry = specificCache.get(cacheKey);

            } else {
                // A cacheTime of 0 and a null object make isValid() false for a miss.
                cacheEntry = new ABCacheEntry(cacheType, null, 0);
            }
        }

        return cacheEntry;
    }

    // set cache entry
    public synchronized void setCacheEntry(CacheType cacheType, String cacheKey, Object obj, int cacheTime) {
        if(cacheType == CacheType.IMAGES_DYNAMIC) {
            // obj must be a Bitmap for this type. The cacheTime argument is ignored, because reads
            // use the type's own cache time.
            IOHelper.writeImageToCacheStorage((Bitmap) obj, cacheKey);

        } else {
            LinkedHashMap<String, ABCacheEntry> specificCache = this.getSpecificCache(cacheType);
            // Replacing an existing key also resets its creation time, so the lifetime starts
            // again.
            specificCache.put(cacheKey, new ABCacheEntry(cacheType, obj, cacheTime));
        }
    }

    public synchronized void removeCacheEntry(CacheType cacheType, String cacheKey) {
        // Removing an IMAGES_DYNAMIC key has no effect, so its stored image stays readable.
        if (cacheType != CacheType.IMAGES_DYNAMIC) {
            LinkedHashMap<String, ABCacheEntry> specificCache = this.getSpecificCache(cacheType);
            if (specificCache != null) {
                specificCache.remove(cacheKey);
            }

        }
    }
}
