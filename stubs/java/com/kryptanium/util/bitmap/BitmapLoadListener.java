// Stand-in for the Kryptanium SDK's bitmap loading (outside code that no registry serves): what a
// BitmapLoader tells of one load, on the main thread. A listener overrides what it needs.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;

public interface BitmapLoadListener {
    default void onStart() {
    }

    default void onLoaded(Bitmap bitmap) {
    }

    /**
     * The load failed; a listener that does not override this hears it as onLoaded(null).
     */
    default void onFailed() {
        onLoaded(null);
    }
}
