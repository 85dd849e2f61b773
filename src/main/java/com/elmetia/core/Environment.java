package com.elmetia.core;

/**
 * Where the game runs, from its settings: region 0 is China.
 */
public class Environment {
    /**
     * Starts at 1, so until the settings set it the game counts as international.
     */
    public static int region = 1;

    public static int getRegion() {
        return region;
    }

    public static boolean isInternational() {
        return region != 0;
    }
}
