/*
 * Shows one player's head as a bare ImageView that is built in code the first time and reused
 * after that. The head URL is loaded through the thumbnail cache.
 */
package com.elmetia.item;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.model.UserItem;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * A player's head in the strip under a notice.
 */
public class PlayerItem extends ListItem {
    private final UserItem model;
    private final ImageLoader loader = new ImageLoader(this, ImageCache.getThumbnailCache());

    public PlayerItem(UserItem model) {
        this.model = model;
        loader.setPlaceholder(R.drawable.default_avatar);
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        // Size and gap are read only when a view is made. The gap is right padding inside a wider
        // view: a 40-pixel head with an 8-pixel gap gives a view 48 wide and 40 high.
        if (convertView == null) {
            Resources res = AppContext.getContext().getResources();
            int size = res.getDimensionPixelSize(R.dimen.notice_player_head_size);
            int spacing = res.getDimensionPixelSize(R.dimen.notice_player_spacing);
            convertView = new ImageView(AppContext.getContext());
            convertView.setPadding(0, 0, spacing, 0);
            convertView.setLayoutParams(new ViewGroup.LayoutParams(size + spacing, size));
        }
        // Loaded on every call, since a recycled view may still show another player's head.
        loader.load(model.getHeadUrl(), (ImageView) convertView);
        return convertView;
    }
}
