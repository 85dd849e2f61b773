// Stand-in for the Kryptanium SDK's bitmap cache settings (outside code that no registry serves):
// the bounds of a BitmapCache.
package com.kryptanium.util.bitmap;

public class CacheParams {
    public final int maxCount;
    public final int maxMegabytes;

    public CacheParams(int maxCount, int maxMegabytes) {
        this.maxCount = maxCount;
        this.maxMegabytes = maxMegabytes;
    }
}
