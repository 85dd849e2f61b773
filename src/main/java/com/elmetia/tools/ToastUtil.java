package com.elmetia.tools;

import android.widget.Toast;

import com.elmetia.core.AppContext;

/**
 * Short messages to the player.
 */
public class ToastUtil {
    public static void show(int resId) {
        show(AppContext.getContext().getString(resId));
    }

    public static void show(String text) {
        Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
