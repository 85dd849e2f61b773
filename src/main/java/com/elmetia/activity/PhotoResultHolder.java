package com.elmetia.activity;

/**
 * Where a screen leaves the callback of the GetPhotoActivity it starts.
 */
public class PhotoResultHolder {
    /**
     * Read and cleared by GetPhotoActivity once it has an answer.
     */
    public static PhotoCallback callback;
}
