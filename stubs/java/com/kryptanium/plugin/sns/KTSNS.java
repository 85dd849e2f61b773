// Stand-in for the Kryptanium SDK's SNS plug-ins (outside code that no registry serves): the
// social networks that a game bundles for sign-in and sharing. A plain stand-in that offers one
// plug-in in every region, so the SNS branches of the screens run; what it would post is written
// to the log, the player's friends on it are those in KTSNS.friends, and it answers at once on the
// main thread.
package com.kryptanium.plugin.sns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.util.KTLog;

import java.util.ArrayList;
import java.util.Map;

public class KTSNS {
    /**
     * Hears how an action of a plug-in ended.
     */
    public interface ActionListener {
        void onActionResult(boolean success, String error);
    }

    /**
     * Hears the player's friends on a plug-in's network.
     */
    public interface FriendsListener {
        void onFriendsResult(boolean success, ArrayList<KTSNSUser> friends, String error);
    }

    private static final KTPlugin PLUGIN = new KTPlugin("standin-sns", "postStatus", "getFriends");
    /**
     * "friends_hint_visibility": "visible" tells the friends screens to say that friends show once
     * they play the game.
     */
    private static final Map<String, Object> PROPERTIES = Map.of("friends_hint_visibility", "visible");

    /**
     * The player's friends on the stand-in network (none at first).
     */
    public static final ArrayList<KTSNSUser> friends = new ArrayList<KTSNSUser>();

    /**
     * The plug-ins of a region ("China" or "International") that support an action.
     */
    public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region) {
        ArrayList<KTPlugin> plugins = new ArrayList<KTPlugin>();
        if (PLUGIN.supports(action)) {
            plugins.add(PLUGIN);
        }
        return plugins;
    }

    public static boolean isActionSupported(Context context, String snsType, String action) {
        return PLUGIN.getName(context).equals(snsType) && PLUGIN.supports(action);
    }

    /**
     * A setting of a plug-in, or null.
     */
    public static Object getProperty(Context context, String snsType, String key) {
        return PLUGIN.getName(context).equals(snsType) ? PROPERTIES.get(key) : null;
    }

    /**
     * The name that the player knows a plug-in by, or the fallback for an unknown one.
     */
    public static String localizedName(Context context, String snsType, String fallback) {
        return PLUGIN.getName(context).equals(snsType) ? "Stand-in SNS" : fallback;
    }

    /**
     * Posts a status with an image (a URL, or null) on the player's account of the plug-in.
     */
    public static void postStatus(Context context, String snsType, String text, String imageUrl, final ActionListener listener) {
        final boolean known = PLUGIN.getName(context).equals(snsType);
        KTLog.d("KTSNS", known ? snsType + " posts: " + text + (imageUrl == null ? "" : " " + imageUrl) : "no plug-in " + snsType);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onActionResult(known, known ? null : "No such plug-in");
            }
        });
    }

    /**
     * The player's friends on the network of a plug-in.
     */
    public static void getFriends(Context context, String snsType, final FriendsListener listener) {
        final boolean known = PLUGIN.getName(context).equals(snsType);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFriendsResult(known, known ? new ArrayList<KTSNSUser>(friends) : null, known ? null : "No such plug-in");
            }
        });
    }
}
