package com.elmetia.item;

import com.elmetia.model.GameItem;
import com.elmetia.res.R;

/**
 * A game that the home page promotes: its icon and name.
 */
public class GameGalleryItem extends GalleryItem {
    public GameGalleryItem(GameItem model) {
        // Icon URL, name as the caption, and the game placeholder.
        super(model, model.getIconUrl(), model.name, R.drawable.kt_game_placeholder);
    }
}
