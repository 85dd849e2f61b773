// Stand-in for the Kryptanium SDK's bitmap cache (outside code that no registry serves): bitmaps in
// memory by key, the least recently used dropped first. Used on the main thread.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class BitmapCache {
    private final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
    private final int maxCount;
    private final long maxBytes;
    private long bytes;

    /**
     * Holds at most maxCount bitmaps of at most maxMegabytes together; the newest one is kept
     * whatever its size.
     */
    public BitmapCache(int maxCount, int maxMegabytes) {
        this.maxCount = maxCount;
        this.maxBytes = maxMegabytes * 1024L * 1024L;
    }

    public Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        Bitmap old = bitmaps.put(key, bitmap);
        bytes += bitmap.getByteCount() - (old == null ? 0 : old.getByteCount());
        Iterator<Bitmap> eldest = bitmaps.values().iterator();
        while (bitmaps.size() > 1 && (bitmaps.size() > maxCount || bytes > maxBytes)) {
            bytes -= eldest.next().getByteCount();
            eldest.remove();
        }
    }

    public void clear() {
        bitmaps.clear();
        bytes = 0;
    }
}
