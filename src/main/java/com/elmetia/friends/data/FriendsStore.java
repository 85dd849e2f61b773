package com.elmetia.friends.data;

/**
 * What the friends screens keep between their showings.
 */
public class FriendsStore {
    /**
     * Set when the friends lists are out of date (another user signed in or out): they load again.
     */
    public static boolean needRefresh;
}
