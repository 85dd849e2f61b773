package com.elmetia.tools;

import android.content.SharedPreferences;

import com.kryptanium.util.PrefUtil;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;

/**
 * The sound switch of the signed-in user, kept on the device under "kt_sound" plus the user's id
 * (on when never set).
 */
public class SoundSettings {
    public static void setSoundEnabled(boolean enabled) {
        SharedPreferences.Editor editor = PrefUtil.getEditor(AppContext.getContext());
        // The key holds the user's id, so id 42 writes "kt_sound42". Each user on the device keeps
        // a switch of their own.
        editor.putBoolean("kt_sound" + LoginManager.getCurrentUserId(), enabled);
        PrefUtil.commitEditor(editor);
    }
}
