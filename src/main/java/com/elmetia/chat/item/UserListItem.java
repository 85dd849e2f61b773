package com.elmetia.chat.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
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
 * A user in a list: avatar and nickname; a tap raises action 1 with the user. A row to pick users
 * by has a box: checking it raises action 0 with the row, unchecking 1, and a tap 2 with the user;
 * once a friend request went to the user (event 1), "Sent" stands instead of the box.
 */
public class UserListItem extends ListItem {
    public final UserProfile user;
    private final ImageLoader avatarLoader = new ImageLoader(this, ImageCache.getThumbnailCache());
    private final boolean checkable;
    private boolean checked;
    protected boolean sent;

    public UserListItem(ActionListener listener, UserProfile user) {
        this(listener, user, false, false);
    }

    /**
     * @param checked whether the row starts picked, which it tells the listener at once
     */
    public UserListItem(ActionListener listener, UserProfile user, boolean checked) {
        this(listener, user, true, checked);
    }

    private UserListItem(ActionListener listener, UserProfile user, boolean checkable, boolean checked) {
        setActionListener(listener);
        this.user = user;
        this.checkable = checkable;
        this.checked = checked;
        avatarLoader.setPlaceholder(R.drawable.default_avatar);
        // The listener is set before this runs, so a row that starts checked reports action 0 at
        // once, before it is ever drawn.
        if (checked) {
            performAction(0, this);
        }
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
        CheckBox check = (CheckBox) view.findViewById(R.id.user_item_check);
        // Detached before setChecked, or restoring a recycled box's state would fire the previous
        // row's listener and raise a false action.
        check.setOnCheckedChangeListener(null);
        check.setChecked(checked);
        // After a friend request the box gives way to "Sent"; rows that are not checkable never
        // show the box.
        check.setVisibility(checkable && !sent ? View.VISIBLE : View.GONE);
        check.setOnCheckedChangeListener((box, isChecked) -> {
            checked = isChecked;
            performAction(isChecked ? 0 : 1, this);
        });
        view.findViewById(R.id.user_item_sent).setVisibility(sent ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });
        return view;
    }

    protected void onTap() {
        // In a picking list a tap raises 2, elsewhere 1, always with the user.
        performAction(checkable ? 2 : 1, user);
    }

    @Override
    public void onEvent(int what, int arg, Object obj) {
        // Event 1 also unchecks the row without telling the listener; the view shows the change on
        // the next bind.
        if (what == 1) {
            sent = true;
            checked = false;
        }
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
        // A null URL sets the default avatar directly so a recycled view drops the previous user's
        // picture.
        if (avatarUrl != null) {
            avatarLoader.load(ImageLoader.getResizedUrl(avatarUrl, 120, 120), avatar);
        } else {
            avatar.setImageResource(R.drawable.default_avatar);
        }
        return convertView;
    }
}
