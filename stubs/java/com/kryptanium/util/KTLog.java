// Stand-in for the Kryptanium SDK's logger (outside code that no registry serves): writes to
// android.util.Log.
package com.kryptanium.util;

import android.util.Log;

public class KTLog {
    public static boolean isLogOn() {
        return true;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
