/*
 * Binds a game row to the game list layout, inflating it only when no view is recycled. It sets
 * the name and passes the icon URL to a thumbnail-cache loader, which shows the game placeholder
 * until the icon arrives. ModelListItem calls this getView and shades the view it returns.
 */
package com.elmetia.chat.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.model.GameItem;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * A row that shows a game: its icon and name.
 */
public class ContentListItem extends ListItem {
    private GameItem model;
    private final ImageLoader iconLoader = new ImageLoader(this, ImageCache.getThumbnailCache());

    public ContentListItem(GameItem model) {
        this.model = model;
        iconLoader.setPlaceholder(R.drawable.kt_game_placeholder);
    }

    public GameItem getModel() {
        return model;
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.kt_game_list_item, null);
        }
        ((TextView) convertView.findViewById(R.id.kt_game_name)).setText(model.name);
        // The icon is requested on every bind, whether or not the list is scrolling.
        iconLoader.load(model.getIconUrl(), (ImageView) convertView.findViewById(R.id.kt_game_icon));
        return convertView;
    }
}
