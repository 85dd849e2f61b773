package com.elmetia.open;

/**
 * The signed-in user as the game sees it.
 */
public class KTUser {
    public String userId;
    public String nickname;
    public String avatarUrl;

    /**
     * The key under which the account is stored on the device.
     */
    public String getAccountKey() {
        // The userId itself, so two accounts with the same id share one stored entry.
        return userId;
    }
}
