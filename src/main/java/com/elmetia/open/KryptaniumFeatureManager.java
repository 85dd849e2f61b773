package com.elmetia.open;

/**
 * The features that the game's settings turn on, one bit each.
 */
public class KryptaniumFeatureManager {
    public static long features;

    public static boolean hasFeature(long feature) {
        // True when any bit of feature is set; a mask of several bits does not need all of them.
        return (features & feature) != 0;
    }
}
