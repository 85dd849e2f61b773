package com.elmetia.item;

import com.elmetia.model.UserProfile;
import com.elmetia.res.R;

/**
 * An active player on the home page: the avatar and nickname.
 */
public class UserGalleryItem extends GalleryItem {
    public UserGalleryItem(UserProfile model) {
        // A null avatarUrl shows the default avatar without loading; a null nickname hides the
        // caption.
        super(model, model.avatarUrl, model.nickname, R.drawable.default_avatar);
    }
}
