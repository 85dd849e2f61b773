package com.elmetia.item;

import com.elmetia.core.ui.ActionListener;
import com.elmetia.chat.item.UserListItem;
import com.elmetia.model.UserProfile;

/**
 * A recommended user, picked by a box (see UserListItem).
 */
public class RecommendUserItem extends UserListItem {
    public RecommendUserItem(ActionListener listener, UserProfile user, boolean checked) {
        // checked is handed to UserListItem unchanged.
        super(listener, user, checked);
    }
}
