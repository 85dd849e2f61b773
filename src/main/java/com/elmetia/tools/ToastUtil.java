package com.elmetia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.kryptanium.util.CountdownTimer;
import com.elmetia.core.AppContext;

/**
 * Short messages to the player, and small helpers that the screens share.
 */
public class ToastUtil {
    private static CountdownTimer timer;

    public static void show(int resId) {
        show(AppContext.getContext().getString(resId));
    }

    public static void show(String text) {
        // Always uses the application context, so a message can outlive its screen. Toast needs a
        // thread with a Looper, normally the main one.
        Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A text template as String.format takes it: "%@" placeholders become "%s".
     */
    public static String toFormatString(String template) {
        // For example, "%@ won %@" becomes "%s won %s".
        return template == null ? null : template.replace("%@", "%s");
    }

    public static boolean isEmpty(String text) {
        // null, "" and text of blanks only all count as empty.
        return TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim());
    }

    /**
     * Opens a page in the browser.
     */
    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the start comes from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both large and xlarge screens count.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The one countdown that the verification-code screens share, 60 seconds long.
     */
    public static CountdownTimer getTimer() {
        if (timer == null) {
            // Made once and shared, so a countdown started on one screen goes on in the next.
            timer = new CountdownTimer(60, 1);
        }
        return timer;
    }
}
