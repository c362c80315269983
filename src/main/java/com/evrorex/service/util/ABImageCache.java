/*
 * Caches bitmaps by URL at two levels: weak references in memory, backed by IOHelper's cache
 * storage. get tries memory first and falls back to storage, wrapping the result for next time.
 * put always updates the memory reference and writes to storage only when asked. The map is not
 * synchronized.
 */
package com.evrorex.service.util;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ABImageCache {

    private static ABImageCache instance = new ABImageCache();
    private HashMap<String, WeakReference<Bitmap>> references;

    private ABImageCache () {
        this.references = new HashMap<String, WeakReference<Bitmap>>();
    }

    public static ABImageCache getInstance() {
        return instance;
    }

    public Bitmap get(String imageUrl) {
        Bitmap image = null;
        // A reference whose bitmap was collected counts as a miss and falls through to the storage
        // read.
        if (references.containsKey(imageUrl) && references.get(imageUrl).get() != null) {
            image = references.get(imageUrl).get();
        }


        if (image == null) {
            image = IOHelper.readImageFromCacheStorage(imageUrl);
            // Whatever the storage read returns is wrapped, replacing the cleared reference.
            references.put(imageUrl, new WeakReference<Bitmap>(image));
        }

        return image;
    }

    public void put(Bitmap image, String imageUrl, boolean persistInDiskCache) {
        if (persistInDiskCache) {
            IOHelper.writeImageToCacheStorage(image, imageUrl);
        }

        // Held weakly, so this cache alone does not keep the bitmap from being collected.
        references.put(imageUrl, new WeakReference<Bitmap>(image));
    }
}
