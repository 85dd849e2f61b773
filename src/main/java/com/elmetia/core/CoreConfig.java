package com.elmetia.core;

import org.json.JSONObject;

/**
 * Switches of the community that the game's settings turn on or off.
 */
public class CoreConfig {
    /**
     * These starting values equal apply's defaults, so a switch whose key is absent keeps the
     * value it started with.
     */
    public static boolean communityEnabled = true;
    public static boolean friendsEnabled = true;
    public static boolean addFriendEnabled = true;
    /**
     * Whether the topics tab has its second tab, the friends' activity.
     */
    public static boolean hasRightButton = true;
    /**
     * A game that signs its players in itself: the community offers no sign-in.
     */
    public static boolean loginDisabled;
    public static boolean hideBackButton;
    /**
     * Whether screens may show the more-games button.
     */
    public static boolean moreGameEnabled;
    public static boolean enableSoundRows;
    public static boolean enableSoundSwitch;

    /**
     * Every switch is reset, not only those present: a missing key turns the first four on and the
     * rest off.
     */
    public static void apply(JSONObject settings) {
        communityEnabled = settings.optBoolean("community_enabled", true);
        friendsEnabled = settings.optBoolean("friends_enabled", true);
        addFriendEnabled = settings.optBoolean("add_friend_enabled", true);
        hasRightButton = settings.optBoolean("has_right_button", true);
        loginDisabled = settings.optBoolean("login_disabled");
        hideBackButton = settings.optBoolean("hide_back_button");
        moreGameEnabled = settings.optBoolean("more_game_enabled");
        enableSoundRows = settings.optBoolean("sound_rows");
        enableSoundSwitch = settings.optBoolean("sound_switch");
    }
}
