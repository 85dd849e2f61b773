package com.elmetia.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.kryptanium.util.PrefUtil;

/**
 * What the device knows of the game's own sign-in: the game's user that signed in here last.
 */
public class LoginInfo {
    /**
     * The game's user signed in here before and is signed out now: signing in again is offered.
     */
    public static final int STATUS_RELOGIN = 4;
    private static final String PREF_GAME_USER = "elmetia_game_user";

    public int status;
    public String gameUserId;

    public static LoginInfo of(Context context) {
        LoginInfo info = new LoginInfo();
        info.gameUserId = PrefUtil.getPreferences(context).getString(PREF_GAME_USER, null);
        // RELOGIN only when a game user was kept and nobody is signed in now; otherwise 0.
        info.status = info.gameUserId != null && !LoginManager.isLoggedIn() ? STATUS_RELOGIN : 0;
        return info;
    }

    /**
     * The id stays after sign-out, which is what lets of() offer signing in again.
     */
    static void save(Context context, String gameUserId) {
        SharedPreferences.Editor editor = PrefUtil.getEditor(context);
        editor.putString(PREF_GAME_USER, gameUserId);
        PrefUtil.commitEditor(editor);
    }
}
