/*
 * One row of the chat session list, which also serves as its own data source and is keyed by the
 * partner's id. It keeps the last message and unread count it was created with. Event 2 replaces
 * them with fresh values from KTChat for this partner, then redraws the row view passed with the
 * event, if any. getView and that event share bind, which fills avatar, name, preview, time and
 * unread badge and sets the tap and long-press actions.
 */
package com.elmetia.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemDataSource;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;
import com.elmetia.tools.Tools;

/**
 * A conversation of the session list: the partner, the last message and how many are unread. A
 * tap raises action 2, a long press action 3, both with the partner. Event 2 reads the session
 * again and redraws the row view it is given.
 */
public class SessionItem extends ListItem implements ItemDataSource {
    /**
     * The partner never changes; its id is returned as the item's id.
     */
    private final KTChatTarget target;
    /**
     * Replaced by event 2; null yields an empty preview and an empty time.
     */
    private KTChatMessage lastMessage;
    private int unreadCount;
    private final ImageLoader imageLoader = new ImageLoader(this, ImageCache.getThumbnailCache());

    public SessionItem(ActionListener listener, KTChatTarget target, KTChatMessage lastMessage, int unreadCount) {
        setActionListener(listener);
        this.target = target;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
        imageLoader.setPlaceholder(R.drawable.default_avatar);
    }

    @Override
    public String getItemId() {
        return target.getId();
    }

    @Override
    public ItemDataSource getDataSource() {
        return this;
    }

    @Override
    public void onEvent(int what, int arg, Object obj) {
        // Other event numbers are ignored. When obj is null the new values are only stored, and
        // they show at the next getView.
        if (what == 2) {
            lastMessage = KTChat.lastMessage(null, target);
            unreadCount = KTChat.unreadMessageCount(null, target);
            if (obj != null) {
                bind((View) obj);
            }
        }
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.kt_chat_session_item, null);
        }
        bind(convertView);
        return convertView;
    }

    /**
     * Every field is set, with empty strings when there is no message, so a recycled view keeps
     * nothing from another session.
     */
    private void bind(View view) {
        Context context = view.getContext();
        ImageView avatar = (ImageView) view.findViewById(R.id.kt_session_avatar);
        if (TextUtils.isEmpty(target.avatar())) {
            avatar.setImageResource(R.drawable.default_avatar);
        } else {
            imageLoader.load(ImageLoader.getResizedUrl(target.avatar(), 60, 60), avatar);
        }
        ((TextView) view.findViewById(R.id.kt_session_name)).setText(target.displayName());
        TextView message = (TextView) view.findViewById(R.id.kt_session_message);
        TextView time = (TextView) view.findViewById(R.id.kt_session_time);
        if (lastMessage == null) {
            message.setText("");
            time.setText("");
        } else {
            // Type 3 shows its text, type 2 the image label, and any other type the unsupported
            // label; a type-2 message never shows its text.
            message.setText(lastMessage.type == 3 ? lastMessage.text : context.getString(lastMessage.type == 2
                    ? R.string.chat_image_message : R.string.kt_chat_unsupported_message));
            time.setText(Tools.formatTime(context, lastMessage.time));
        }
        TextView unread = (TextView) view.findViewById(R.id.kt_session_unread);
        // A count of 0 still sets the text "0" but hides the badge; only positive counts are
        // shown.
        unread.setText(String.valueOf(unreadCount));
        unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(2, target);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                performAction(3, target);
                // Returning true consumes the long press, so the same gesture does not also raise
                // the tap's action 2.
                return true;
            }
        });
    }
}
