package com.elmetia.tools;

import android.graphics.Bitmap;

import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.kryptanium.util.bitmap.BitmapLoader;
import com.kryptanium.util.bitmap.CacheParams;

/**
 * The images of one size class: loaded from URLs or files within a maximum size, optionally
 * processed, and kept in memory within the bounds of its CacheParams.
 */
public class BitmapCache {
    private final BitmapLoader loader = new BitmapLoader();
    private com.kryptanium.util.bitmap.BitmapCache memory;
    private int maxWidth;
    private int maxHeight;

    public void setParams(CacheParams params) {
        // Each call builds a new memory cache and hands it to the loader, so images kept before
        // are dropped. get and clear need this to have run first.
        memory = new com.kryptanium.util.bitmap.BitmapCache(params.maxCount, params.maxMegabytes);
        loader.setCache(memory);
    }

    public void setMaxImageSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    /**
     * Applied to every image loaded from now on, before it is kept; null for none.
     */
    public void setProcessor(BitmapLoader.BitmapProcessor processor) {
        loader.setProcessor(processor);
    }

    public Bitmap get(String url) {
        return memory.get(url);
    }

    public void loadBitmap(String url, BitmapLoadListener listener) {
        loadBitmap(url, 0, 0, listener);
    }

    /**
     * Loads within width by height, each 0 for the cache's maximum size.
     */
    public void loadBitmap(String url, int width, int height, BitmapLoadListener listener) {
        // A width or height of 0 or less falls back to the maximum. For example, (0, 200) with a
        // maximum of 800 by 600 loads within 800 by 200.
        loader.load(url, width > 0 ? width : maxWidth, height > 0 ? height : maxHeight, listener);
    }

    public void clear() {
        memory.clear();
    }
}
