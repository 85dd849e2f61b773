package com.elmetia.item;

import com.elmetia.model.UserModel2;
import com.elmetia.res.R;

/**
 * An active player on the home page: the avatar and nickname.
 */
public class UserGalleryItem extends GalleryItem {
    public UserGalleryItem(UserModel2 model) {
        super(model, model.avatarUrl, model.nickname, R.drawable.default_avatar);
    }
}
