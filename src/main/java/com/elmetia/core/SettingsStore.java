package com.elmetia.core;

import android.content.SharedPreferences;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.PrefUtil;

/**
 * The red dots, kept across starts, one bit each: 1 messages, 4 friend requests, 8 topics,
 * 16 likes, 32 notices. A change is posted as com.elmetia.newmsgstatus.changed, with the bit as
 * its type and 1 or 0 as its count.
 */
public class SettingsStore {
    /**
     * All the dots live in one int under this key, 0 when it was never stored.
     */
    private static final String KEY = "elmetia_new_flags";

    public static boolean hasNewMessage(int flag) {
        // With several bits passed, this is true when any of them is set.
        return (flags() & flag) != 0;
    }

    public static void setFlag(int flag, boolean on) {
        // Read, change and write back, so the other bits are kept: flags 9 (1 and 8) with
        // setFlag(8, false) give 1.
        int flags = on ? flags() | flag : flags() & ~flag;
        SharedPreferences.Editor editor = PrefUtil.getEditor(AppContext.getContext());
        editor.putInt(KEY, flags);
        PrefUtil.commitEditor(editor);
        // Posted even when the bit already had this state.
        Notification notification = new Notification("com.elmetia.newmsgstatus.changed");
        notification.type = flag;
        notification.count = on ? 1 : 0;
        NotificationCenter.post(notification);
    }

    private static int flags() {
        return PrefUtil.getPreferences(AppContext.getContext()).getInt(KEY, 0);
    }
}
