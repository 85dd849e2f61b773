/*
 * Builds the row for a blocked chat target by reusing UserListItem.bindUser for the avatar and
 * name. It then hides the "new" marker and turns the action text into an unblock button. The
 * button raises action 1 and a tap on the row raises action 2, both with the target.
 */
package com.elmetia.item;

import android.view.View;
import android.widget.TextView;

import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.item.UserListItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * A blocked user of the chat: avatar, name and an unblock button (action 1); a tap on the row
 * raises action 2. Both carry the target.
 */
public class ChatTargetItem extends ListItem {
    private final KTChatTarget target;
    /**
     * One loader per item, backed by the shared thumbnail cache; the constructor sets its
     * placeholder before any load.
     */
    private final ImageLoader avatarLoader = new ImageLoader(this, ImageCache.getThumbnailCache());

    public ChatTargetItem(ActionListener listener, KTChatTarget target) {
        setActionListener(listener);
        this.target = target;
        avatarLoader.setPlaceholder(R.drawable.default_avatar);
    }

    @Override
    public Object getData() {
        return target;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        // The view returned may be a recycled one, so the marker and the button are set on every
        // call rather than once.
        View view = UserListItem.bindUser(convertView, target.avatar(), target.displayName(), avatarLoader);
        view.findViewById(R.id.user_item_new).setVisibility(View.GONE);
        TextView unblock = (TextView) view.findViewById(R.id.user_item_action);
        unblock.setText(AppContext.getContext().getString(R.string.kyt_public_unblock));
        unblock.setVisibility(View.VISIBLE);
        // Listeners are assigned again on each call, so a recycled view fires with this item's
        // target and not an earlier one's.
        unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(1, target);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(2, target);
            }
        });
        return view;
    }
}
