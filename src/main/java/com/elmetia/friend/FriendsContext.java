package com.elmetia.friend;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.AppContext;
import com.elmetia.core.SettingsStore;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FriendRequestItem;
import com.elmetia.model.Pagination;
import com.elmetia.tools.Tools;

/**
 * What the friends tab keeps while it is rebuilt: whether its router must look at the friends again
 * before it picks a screen, which of its two tabs was last selected, and the newest friend request
 * seen.
 */
public class FriendsContext {
    /**
     * Starts true, so the first showing after launch also looks at the friends before choosing a
     * screen.
     */
    private static boolean needsRefresh = true;
    private static boolean friendsTabSelected = true;
    private static long newestRequest;

    /**
     * The friends tab is left: what it shows is looked at again when it comes back.
     */
    public static void pause() {
        needsRefresh = true;
    }

    public static boolean needsRefresh() {
        return needsRefresh;
    }

    public static void setNeedsRefresh(boolean refresh) {
        needsRefresh = refresh;
    }

    /**
     * Whether the friends (1) rather than the new friends (0) show first: when they were last
     * selected, and to a player who is not signed in.
     */
    public static boolean isFriendsTabSelected() {
        // The stored choice is kept while signed out, so it comes back once the player signs in
        // again.
        return friendsTabSelected || !LoginManager.isLoggedIn();
    }

    public static void setFriendsTabSelected(boolean selected) {
        friendsTabSelected = selected;
    }

    /**
     * Counts the signed-in user's open friend requests in the badge, and lights the new-request dot
     * (flag 4) when one came since the newest seen.
     */
    public static void checkRequests() {
        if (LoginManager.isLoggedIn()) {
            FriendApi.listFriendRequests(0, 1, 0, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                    // On failure the badge and the new-request dot stay as they were.
                    if (success) {
                        Pagination requests = (Pagination) result;
                        Tools.setBadgeCount(AppContext.getContext(), (int) requests.getTotalCount());
                        // An empty page counts as time 0. That never beats newestRequest, so it
                        // never lights the dot. newestRequest lives only in memory and starts at
                        // 0, so the first successful check after launch lights the dot for any
                        // request.
                        long newest = requests.getItems().isEmpty() ? 0 : ((FriendRequestItem) requests.getItems().get(0)).time;
                        if (newest > newestRequest) {
                            newestRequest = newest;
                            SettingsStore.setFlag(4, true);
                        }
                    }
                }
            });
        }
    }
}
