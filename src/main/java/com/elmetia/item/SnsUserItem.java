package com.elmetia.item;

import android.view.View;
import android.widget.TextView;

import com.kryptanium.plugin.sns.KTSNSUser;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.chat.item.UserListItem;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;

/**
 * A player who is the user's friend on a social network, under both names: "Add" raises action 1
 * with the player, a tap 2; once the request went (event 1), "Sent" stands instead.
 */
public class SnsUserItem extends UserListItem {
    private final KTSNSUser snsUser;

    public SnsUserItem(ActionListener listener, UserProfile user, KTSNSUser snsUser) {
        super(listener, user);
        this.snsUser = snsUser;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        View view = super.getView(convertView, isScrolling);
        TextView info = (TextView) view.findViewById(R.id.user_item_info);
        // The name on the social network goes under the player's own name.
        info.setText(snsUser.getName());
        info.setVisibility(View.VISIBLE);
        TextView add = (TextView) view.findViewById(R.id.user_item_action);
        add.setText(R.string.friend_add);
        // Set on every bind, so the Add button stays hidden once sent is true, even in a reused
        // view.
        add.setVisibility(sent ? View.GONE : View.VISIBLE);
        // Carries the player, not the social network user.
        add.setOnClickListener(v -> performAction(1, user));
        return view;
    }

    @Override
    protected void onTap() {
        performAction(2, user);
    }
}
