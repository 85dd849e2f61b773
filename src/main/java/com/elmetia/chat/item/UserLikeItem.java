package com.elmetia.chat.item;

import com.elmetia.core.ui.ActionListener;
import com.elmetia.model.UserProfile;

/**
 * A user who liked a topic; on the player's own list, a like since the list was last seen is
 * marked new. A tap raises action 1 with the user.
 */
public class UserLikeItem extends UserListItem {
    private final boolean isNew;

    /**
     * @param lastQueryTime the server's time when the list was last loaded (0 for never)
     */
    public UserLikeItem(UserProfile user, ActionListener listener, long lastQueryTime, boolean mine) {
        super(listener, user);
        // A like whose time equals lastQueryTime is not new; on others' lists no like is.
        isNew = mine && user.time > lastQueryTime;
    }

    @Override
    protected boolean isNew() {
        return isNew;
    }
}
