package com.elmetia.open;

/**
 * What a game hears of a sign-in.
 */
public class KTAccountManager {
    public interface KTLoginListener {
        void onLoginResult(boolean success, KTUser user, KTError error);
    }

    /**
     * Like KTLoginListener, plus the gameUserId of the sign-in.
     */
    public interface KTGameUserLoginListener {
        void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error);
    }
}
