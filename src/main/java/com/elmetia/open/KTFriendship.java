package com.elmetia.open;

import java.util.ArrayList;

/**
 * What a game hears of its friends calls.
 */
public class KTFriendship {
    public interface OnAddFriendsListener {
        void onAddFriendResult(boolean success, int addedCount, KTError error);
    }

    public interface OnGetFriendsListener {
        /**
         * count is passed as its own value, apart from the friends list.
         */
        void onGetFriendsResult(boolean success, ArrayList<KTUser> friends, int count, KTError error);
    }
}
