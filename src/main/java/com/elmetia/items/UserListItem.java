package com.elmetia.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.model.UserModel2;
import com.elmetia.res.R;

/**
 * A user's row. A plain row raises action 1 with the user when tapped. A row to pick users by has a
 * box: checking it raises action 0 with the row, unchecking 1, and a tap 2 with the user; once a
 * friend request went to the user (event 1), "Sent" stands instead of the box.
 */
public class UserListItem extends ListItem {
    public final UserModel2 user;
    private final boolean checkable;
    private boolean checked;
    protected boolean sent;

    public UserListItem(ActionListener listener, UserModel2 user) {
        this(listener, user, false, false);
    }

    /**
     * @param checked whether the row starts picked, which it tells the listener at once
     */
    public UserListItem(ActionListener listener, UserModel2 user, boolean checked) {
        this(listener, user, true, checked);
    }

    private UserListItem(ActionListener listener, UserModel2 user, boolean checkable, boolean checked) {
        setActionListener(listener);
        this.user = user;
        this.checkable = checkable;
        this.checked = checked;
        if (checked) {
            performAction(0, this);
        }
    }

    @Override
    public Object getData() {
        return user;
    }

    @Override
    public void onEvent(int what, int arg, Object obj) {
        if (what == 1) {
            sent = true;
            checked = false;
        }
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.friend_item, null);
        }
        ((TextView) convertView.findViewById(R.id.friend_item_name)).setText(user.nickname);
        CheckBox check = (CheckBox) convertView.findViewById(R.id.friend_item_check);
        check.setOnCheckedChangeListener(null);
        check.setChecked(checked);
        check.setVisibility(checkable && !sent ? View.VISIBLE : View.GONE);
        check.setOnCheckedChangeListener((box, isChecked) -> {
            checked = isChecked;
            performAction(isChecked ? 0 : 1, this);
        });
        convertView.findViewById(R.id.friend_item_sent).setVisibility(sent ? View.VISIBLE : View.GONE);
        convertView.setOnClickListener(v -> onTap());
        return convertView;
    }

    protected void onTap() {
        performAction(checkable ? 2 : 1, user);
    }
}
