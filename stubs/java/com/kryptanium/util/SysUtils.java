// Stand-in for the Kryptanium SDK's system helpers (outside code that no registry serves).
package com.kryptanium.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class SysUtils {
    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The device's own number, where the SIM tells it and the app may read it; else null.
     */
    public static String getPhoneNumber(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * An id of this installation, made once and kept in the preferences.
     */
    public static String generateDeviceId(Context context) {
        String id = PrefUtil.getPreferences(context).getString("kt_device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PrefUtil.commitEditor(PrefUtil.getEditor(context).putString("kt_device_id", id));
        }
        return id;
    }
}
