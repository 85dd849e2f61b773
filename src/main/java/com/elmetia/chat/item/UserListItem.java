package com.elmetia.chat.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.model.UserModel2;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * A user in a list: avatar and nickname; a tap raises action 1 with the user.
 */
public class UserListItem extends ListItem {
    private final UserModel2 user;
    private final ImageLoader avatarLoader = new ImageLoader(this, ImageCache.getThumbnailCache());

    public UserListItem(ActionListener listener, UserModel2 user) {
        setActionListener(listener);
        this.user = user;
        avatarLoader.setPlaceholder(R.drawable.default_avatar);
    }

    @Override
    public Object getData() {
        return user;
    }

    /**
     * Whether the row shows the "new" mark.
     */
    protected boolean isNew() {
        return false;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        View view = bindUser(convertView, user.avatarUrl, user.nickname, avatarLoader);
        view.findViewById(R.id.user_item_new).setVisibility(isNew() ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(1, user);
            }
        });
        return view;
    }

    /**
     * The row of the user list layout (user_list_item) with the avatar and the name.
     */
    public static View bindUser(View convertView, String avatarUrl, String name, ImageLoader avatarLoader) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.user_list_item, null);
        }
        ((TextView) convertView.findViewById(R.id.user_item_name)).setText(name);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.user_item_avatar);
        if (avatarUrl != null) {
            avatarLoader.load(ImageLoader.getResizedUrl(avatarUrl, 120, 120), avatar);
        } else {
            avatar.setImageResource(R.drawable.default_avatar);
        }
        return convertView;
    }
}
