package com.elmetia.activity;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Hears the photo that GetPhotoActivity got: the bitmap (null when the player gave up) and where
 * it came from (null for a photo just taken).
 */
public interface PhotoCallback {
    /**
     * The bitmap is also null with "path_only" or an unreadable picture.
     */
    void onPhotoResult(Bitmap bitmap, Uri uri);
}
