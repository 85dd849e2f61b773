package com.elmetia.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.kryptanium.util.PrefUtil;
import com.kryptanium.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.res.R;

/**
 * Small checks that the screens share.
 */
public class Tools {
    /**
     * A password has 6 to 18 letters, digits or _; otherwise the player is told so.
     */
    public static boolean checkPassword(Context context, String password) {
        // The whole text must match, and password must not be null. "abc_12" passes; "abc12" (5
        // characters) and "abc-123" fail.
        if (!password.matches("[a-zA-Z0-9_]{6,18}")) {
            ToastUtil.show(context.getString(R.string.password_invalid));
            return false;
        }
        return true;
    }

    /**
     * Starts at -1000 so the first tap is never fast, even within half a second of boot.
     */
    private static long lastClick = -1000;

    /**
     * Whether this tap comes within half a second of the last one, so that it is ignored.
     */
    public static boolean isFastDoubleClick() {
        // Uptime does not move when the wall clock is changed.
        long now = SystemClock.uptimeMillis();
        boolean fast = now - lastClick < 500;
        // Every tap, fast or not, restarts the window. Taps 400 ms apart therefore all count as
        // fast after the first.
        lastClick = now;
        return fast;
    }

    /**
     * The time of a message: the hour today, with the date on other days.
     */
    public static CharSequence formatTime(Context context, long time) {
        // time is in milliseconds since the epoch, and "today" is judged in the device's time
        // zone.
        int flags = DateUtils.FORMAT_SHOW_TIME | (DateUtils.isToday(time) ? 0 : DateUtils.FORMAT_SHOW_DATE);
        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * The social network that the game started the community from (the start's extra
     * "sns_type"), or null.
     */
    public static String getSnsType() {
        // Needs a current intent; without the extra, the result is null.
        return ControllerStack.getCurrentIntent().getStringExtra("sns_type");
    }

    /**
     * The device's own number, where the SIM tells it; else null.
     */
    public static String getPhoneNumber() {
        return SysUtils.getPhoneNumber(AppContext.getContext());
    }

    public static int getTextLength(String text) {
        // null counts as 0. Length is in UTF-16 units, so a character outside the BMP counts as 2.
        return text == null ? 0 : text.length();
    }

    /**
     * The game's distribution channel (the application's meta-data "ELMETIA_CHANNEL"), or null.
     */
    public static String getChannelInfo() {
        Context context = AppContext.getContext();
        try {
            // Without GET_META_DATA, metaData stays null.
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? null : meta.getString("ELMETIA_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The number of the signed-in user's open friend requests, kept across starts.
     */
    public static int getBadgeCount(Context context) {
        // The key holds no user id, so there is one count per device, 0 until set.
        return PrefUtil.getPreferences(context).getInt("elmetia_friend_requests", 0);
    }

    public static void setBadgeCount(Context context, int count) {
        PrefUtil.commitEditor(PrefUtil.getEditor(context).putInt("elmetia_friend_requests", count));
    }
}
