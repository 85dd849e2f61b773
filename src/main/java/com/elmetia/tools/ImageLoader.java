package com.elmetia.tools;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.res.R;
import com.kryptanium.util.bitmap.BitmapLoadListener;

/**
 * Puts images of a BitmapCache into image views: a cached image at once, else the placeholder
 * until the load ends. A view that was handed another image meanwhile keeps that one.
 */
public class ImageLoader {
    private final BitmapCache cache;
    private int placeholder;

    /**
     * @param owner the view or the list row that the images are for
     */
    public ImageLoader(Object owner, BitmapCache cache) {
        this.cache = cache;
    }

    /**
     * The URL of the image scaled by the server to fit width by height.
     */
    public static String getResizedUrl(String url, int width, int height) {
        // For example, "a.png" becomes "a.png?w=100&h=80" and "a.png?x=1" becomes
        // "a.png?x=1&w=100&h=80". url must not be null.
        return url + (url.contains("?") ? "&" : "?") + "w=" + width + "&h=" + height;
    }

    public void setPlaceholder(int resId) {
        placeholder = resId;
    }

    public void load(String url, ImageView view) {
        load(url, 0, 0, view, true);
    }

    /**
     * Shows the image within width by height (0 for the cache's maximum size); unless loadNow is
     * set, only a cached image is shown.
     */
    public void load(final String url, int width, int height, final ImageView view, boolean loadNow) {
        // The tag is set before anything else. A load still running for an earlier URL on this
        // view then finds a different tag and leaves the view alone.
        view.setTag(R.id.elmetia_image_source, url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            onImageLoaded(view, cached);
            return;
        }
        // With no placeholder, the view keeps what it showed before until the load ends.
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        // Without loadNow, an image that isn't cached stays on the placeholder until a later call
        // loads it.
        if (loadNow) {
            cache.loadBitmap(url, width, height, new BitmapLoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    // A null bitmap leaves the placeholder in place.
                    if (bitmap != null && url.equals(view.getTag(R.id.elmetia_image_source))) {
                        onImageLoaded(view, bitmap);
                    }
                }
            });
        }
    }

    /**
     * The view is always the ImageView passed to load, so the cast holds.
     */
    protected void onImageLoaded(View view, Bitmap bitmap) {
        ((ImageView) view).setImageBitmap(bitmap);
    }
}
