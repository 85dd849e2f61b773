/*
 * Keeps three process-wide BitmapCache tiers (thumbnail, medium, large) in static fields. Each
 * static getter builds and configures its tier on first access. The ImageCache singleton is used
 * only on the release path: release and clearAll clear the medium and large tiers and drop them,
 * and the next getter call rebuilds a fresh cache with the same settings. The thumbnail tier is
 * left in place.
 */
package com.elmetia.imagecache;

import android.content.Context;

import com.kryptanium.util.bitmap.CacheParams;
import com.elmetia.core.AppContext;
import com.elmetia.res.R;
import com.elmetia.tools.BitmapCache;

/**
 * Image cache container.
 */
public class ImageCache {
    /**
     * Created lazily by getInstance and set back to null by release, so each clearAll may work on
     * a new instance.
     */
    private static ImageCache instance;

    private static BitmapCache thumbnailCache;
    private static BitmapCache mediumCache;
    private static BitmapCache largeCache;

    private ImageCache() {
    }

    /**
     * Get ImageCache instance
     * @return Singleton ImageCache instance, created on the first call
     */
    public static ImageCache getInstance() {
        // Lazy creation with a plain null check; callers get the same object until release sets
        // the field to null.
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Get thumbnail size cache
     */
    public static BitmapCache getThumbnailCache() {
        // Configured only when first created; later calls return the same cache with its contents.
        if (thumbnailCache == null) {
            thumbnailCache = new BitmapCache();
            thumbnailCache.setParams(new CacheParams(20, 10));
            thumbnailCache.setMaxImageSize(180, 180);
        }
        return thumbnailCache;
    }

    /**
     * Get middle Size to show
     */
    public static BitmapCache getMediumCache() {
        if (mediumCache == null) {
            mediumCache = new BitmapCache();
            mediumCache.setParams(new CacheParams(3, 6));
            Context context = AppContext.getContext();
            context.getResources().getDimensionPixelSize(R.dimen.medium_image_size);
            // The maximum size passed here is fixed at 480 by 480. The dimension read just above
            // does not change it.
            mediumCache.setMaxImageSize(480, 480);
        }
        return mediumCache;
    }

    /**
     * Get large size to show
     */
    public static BitmapCache getLargeCache() {
        if (largeCache == null) {
            largeCache = new BitmapCache();
            largeCache.setParams(new CacheParams(1, 2));
            Context context = AppContext.getContext();
            context.getResources().getDimensionPixelSize(R.dimen.large_image_size);
            // As with the medium tier, the size is fixed at 1280 by 1280.
            largeCache.setMaxImageSize(1280, 1280);
        }
        return largeCache;
    }

    /**
     * Release the large size cache
     */
    public void releaseLargeCache() {
        if (largeCache != null) {
            largeCache.clear();
            // Clearing the field lets getLargeCache build a new empty cache instead of returning
            // the cleared one.
            largeCache = null;
        }
    }

    /**
     * Release image caches
     */
    public void release() {
        // This call already nulls largeCache, so only the medium tier is left for the checks
        // below.
        releaseLargeCache();
        if (mediumCache != null) {
            mediumCache.clear();
            mediumCache = null;
        }
        if (largeCache != null) {
            largeCache.clear();
            largeCache = null;
        }
        // The caches are static and do not depend on this instance, so dropping it only affects
        // what getInstance returns next.
        instance = null;
    }

    /**
     * Clear All the image cache
     */
    public static void clearAll() {
        // getInstance may create an instance only so it can be released; the work is on the static
        // fields either way.
        getInstance().release();
    }
}
