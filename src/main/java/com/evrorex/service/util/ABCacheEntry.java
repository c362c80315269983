/*
 * Value held by ABCache: the cached object, its CacheType, and a lifetime in seconds counted from
 * when the entry was constructed.
 */
package com.evrorex.service.util;

import android.graphics.Bitmap;

public class ABCacheEntry {

    private long created = System.currentTimeMillis();
    private CacheType cacheType;
    private Object obj;
    private int cacheTime;

    ABCacheEntry(CacheType cacheType, Object obj, int cacheTime) {
        this.cacheType = cacheType;
        this.obj = obj;
        this.cacheTime = cacheTime;
    }

    /**
     * Valid only if the object is non-null, the type's cache time is positive, the age in whole
     * seconds is below cacheTime, and the bitmap, if any, has not been recycled. With cacheTime
     * 60, an age of 59.9 s (59) is valid and 60.2 s (60) is not.
     */
    public boolean isValid() {
        boolean recycled = false;

        //check if this is a bitmap and see if it has been recycled
        if (obj != null && obj instanceof Bitmap) {
            Bitmap bmp = (Bitmap) obj;
            if (bmp.isRecycled() && (bmp.isRecycled() || bmp.getWidth() <= 1 || bmp.getHeight() <= 1)) {
                recycled = true;
            }
        }

        return this.obj != null && this.cacheType.getCacheTime() > 0 &&
                ((System.currentTimeMillis() - this.created)/1000 < this.cacheTime) &&
                recycled == false;
    }

    CacheType getCacheType() {
        return cacheType;
    }

    public Object getObj() {
        return obj;
    }
}
