package com.elmetia.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

/**
 * The device's location, through its location manager, for the community's window.
 */
public class LocationHelper {
    private static LocationManager manager() {
        return (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Whether the community may locate the device and a provider is on. Without the permission the
     * player is asked for it, and this answers false until it is given.
     */
    public static boolean isLocationEnabled() {
        Context context = AppContext.getContext();
        // Checks whether this process, by its own pid and uid, holds coarse location.
        if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            // Runtime requests exist only from Android 6.0 and need an Activity; otherwise it just
            // answers false. The request code is 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context instanceof Activity) {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
            return false;
        }
        // Either the network or the GPS provider is enough.
        return manager().isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The enabled provider that fits best, or null.
     */
    public static String getBestProvider() {
        return manager().getBestProvider(new Criteria(), true);
    }

    public static void requestLocationUpdates(String provider, LocationListener listener) {
        // Minimum time 0 and distance 0 deliver every update, on the main thread's looper.
        manager().requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
    }

    public static void removeUpdates(LocationListener listener) {
        manager().removeUpdates(listener);
    }
}
