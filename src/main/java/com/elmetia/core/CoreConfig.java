package com.elmetia.core;

/**
 * Switches of the community that the game's settings turn on.
 */
public class CoreConfig {
    /**
     * Whether screens may show the more-games button.
     */
    public static boolean moreGameEnabled;
}
