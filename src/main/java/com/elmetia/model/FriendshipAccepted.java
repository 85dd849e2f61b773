package com.elmetia.model;

/**
 * The reply to an accepted friend request: the new friend's profile.
 */
public class FriendshipAccepted extends UserProfile {
}
