package com.elmetia.tools;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.elmetia.res.R;

/**
 * Small checks that the screens share.
 */
public class Tools {
    /**
     * A password has 6 to 20 characters and no blanks; otherwise the player is told so.
     */
    public static boolean checkPassword(Context context, String password) {
        if (password.length() < 6 || password.length() > 20 || !password.matches("\\S+")) {
            ToastUtil.show(context.getString(R.string.password_invalid));
            return false;
        }
        return true;
    }

    private static long lastClick = -1000;

    /**
     * Whether this tap comes within half a second of the last one, so that it is ignored.
     */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.uptimeMillis();
        boolean fast = now - lastClick < 500;
        lastClick = now;
        return fast;
    }

    /**
     * The time of a message: the hour today, with the date on other days.
     */
    public static CharSequence formatTime(Context context, long time) {
        int flags = DateUtils.FORMAT_SHOW_TIME | (DateUtils.isToday(time) ? 0 : DateUtils.FORMAT_SHOW_DATE);
        return DateUtils.formatDateTime(context, time, flags);
    }
}
