/*
 * Draws a friend to chat with from the kt_chat_friend_item layout, inflating it only when no view
 * is passed in for reuse. The avatar shows the default image when the friend has no avatar URL;
 * otherwise it loads a 60 by 60 resized copy through the thumbnail cache. Separate click listeners
 * on the avatar and on the row send the friend with action 1 or action 2.
 */
package com.elmetia.item;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * A friend to chat with: a tap on the avatar raises action 1 (the profile), on the row action 2
 * (the pick), both with the friend.
 */
public class FriendItem extends ListItem {
    private final UserProfile model;
    private final ImageLoader imageLoader = new ImageLoader(this, ImageCache.getThumbnailCache());

    public FriendItem(ActionListener listener, UserProfile model) {
        setActionListener(listener);
        this.model = model;
        imageLoader.setPlaceholder(R.drawable.default_avatar);
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            // A non-null convertView is reused as it is, so every field below is set again on each
            // call.
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.kt_chat_friend_item, null);
        }
        ImageView avatar = (ImageView) convertView.findViewById(R.id.kt_friend_avatar);
        // An empty or null URL shows the default image at once, without a request, and this also
        // replaces any picture a recycled row still holds.
        if (TextUtils.isEmpty(model.avatarUrl)) {
            avatar.setImageResource(R.drawable.default_avatar);
        } else {
            imageLoader.load(ImageLoader.getResizedUrl(model.avatarUrl, 60, 60), avatar);
        }
        ((TextView) convertView.findViewById(R.id.kt_friend_name)).setText(model.nickname);
        // The avatar's own listener takes its taps, so they raise only action 1, while taps
        // elsewhere on the row raise action 2.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(1, model);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(2, model);
            }
        });
        return convertView;
    }
}
