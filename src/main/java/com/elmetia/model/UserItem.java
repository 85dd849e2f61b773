package com.elmetia.model;

/**
 * A player shown by the head image alone, such as the random players under a notice.
 */
public class UserItem extends UserProfile {
    /**
     * The head image is the avatar: avatarUrl as it stands.
     */
    public String getHeadUrl() {
        return avatarUrl;
    }
}
