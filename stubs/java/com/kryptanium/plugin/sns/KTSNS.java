// Stand-in for the Kryptanium SDK's SNS plug-ins (outside code that no registry serves): the
// social networks that a game bundles for sign-in and sharing. A plain stand-in that offers one
// plug-in in every region, so the SNS branches of the screens run; what it would post is written
// to the log, and it answers at once on the main thread. Its authorization signs in the device's
// player of the stand-in network (one per device, kept in preferences) and yields the token
// "standin-sns:PLAYER", which the community stand-in server accepts; the token is written to the log.
// The player's friends on the network are those in KTSNS.friends, by their player names.
package com.kryptanium.plugin.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.util.KTLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class KTSNS {
    /**
     * Hears how an action of a plug-in ended.
     */
    public interface ActionListener {
        void onActionResult(boolean success, String error);
    }

    /**
     * Hears how an authorization ended: the token of the player's account, or the error.
     */
    public interface AuthorizeListener {
        void onAuthorizeResult(boolean success, String token, String error);
    }

    /**
     * Hears the player's friends on a plug-in's network.
     */
    public interface FriendsListener {
        void onFriendsResult(boolean success, ArrayList<KTSNSUser> friends, String error);
    }

    private static final KTPlugin PLUGIN = new KTPlugin("standin-sns", "postStatus", "authorize", "getFriends");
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
     * @param availableOnly leave out the plug-ins whose app is not installed (the stand-in needs none)
     */
    public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region, boolean availableOnly) {
        return pluginsWithActionSupported(context, action, region);
    }

    /**
     * The plug-in's icon at a size ("size_login", "medium"), or the fallback for an unknown one.
     */
    public static Drawable localizedIcon(Context context, String snsType, String size, Drawable fallback) {
        return PLUGIN.getName(context).equals(snsType) ? new ColorDrawable(0xFF3B7DD8) : fallback;
    }

    /**
     * Signs the player in with the plug-in's network and hands back the token of the account.
     */
    public static void authorize(Context context, String snsType, final AuthorizeListener listener) {
        final boolean known = PLUGIN.getName(context).equals(snsType);
        SharedPreferences prefs = context.getSharedPreferences("standin_sns", Context.MODE_PRIVATE);
        String player = prefs.getString("player", null);
        if (player == null) {
            player = UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString("player", player).commit();
        }
        final String token = "standin-sns:" + player;
        KTLog.d("KTSNS", known ? snsType + " authorizes player " + player + ", token " + token : "no plug-in " + snsType);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthorizeResult(known, known ? token : null, known ? null : "No such plug-in");
            }
        });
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
