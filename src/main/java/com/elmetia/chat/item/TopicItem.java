package com.elmetia.chat.item;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.model.ActionItem;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * An entry of the friends' activity: a tap on the friend's name raises action 0 with the friend, a
 * tap on the row 1 with the topic it is about (null for none).
 */
public class TopicItem extends ListItem {
    private final ActionItem action;
    private final ImageLoader avatarLoader = new ImageLoader(this, ImageCache.getThumbnailCache());

    public TopicItem(ActionListener listener, ActionItem action) {
        setActionListener(listener);
        this.action = action;
        avatarLoader.setPlaceholder(R.drawable.default_avatar);
    }

    @Override
    public Object getData() {
        return action;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        View view = UserListItem.bindUser(convertView, action.user.avatarUrl, action.user.nickname, avatarLoader);
        // The name is a tap target apart from the row, raising action 0 with the user instead of
        // the row's 1.
        view.findViewById(R.id.user_item_name).setOnClickListener(v -> performAction(0, action.user));
        TextView text = (TextView) view.findViewById(R.id.user_item_info);
        // Without a topic only the action's text shows; with one, the title follows after a colon,
        // as "text: title".
        text.setText(action.topic == null ? action.text : action.text + ": " + action.topic.title);
        text.setVisibility(View.VISIBLE);
        // Raised even when topic is null, so the listener must accept null.
        view.setOnClickListener(v -> performAction(1, action.topic));
        return view;
    }
}
