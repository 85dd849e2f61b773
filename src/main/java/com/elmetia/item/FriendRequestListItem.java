/*
 * Extends the user row of UserListItem with accept and reject controls for one received request,
 * showing the user taken from that request. All three actions carry the request itself rather than
 * its user, and getDataSource returns the request as well.
 */
package com.elmetia.item;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ItemDataSource;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.chat.item.UserListItem;
import com.elmetia.model.FriendRequestItem;
import com.elmetia.res.R;

/**
 * A friend request that the user received: "Accept" raises action 1 with the request, "Reject" 2,
 * a tap 3.
 */
public class FriendRequestListItem extends UserListItem {
    private final FriendRequestItem request;

    public FriendRequestListItem(FriendRequestItem request, ActionListener listener) {
        super(listener, request.user);
        this.request = request;
    }

    @Override
    public ItemDataSource getDataSource() {
        return request;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        // The parent binds the user first; its action text and its reject view are then used as
        // accept and reject, and made visible on each call in case a recycled row had them hidden.
        View view = super.getView(convertView, isScrolling);
        TextView accept = (TextView) view.findViewById(R.id.user_item_action);
        accept.setText(R.string.friend_request_accept);
        accept.setVisibility(View.VISIBLE);
        accept.setOnClickListener(v -> performAction(1, request));
        View reject = view.findViewById(R.id.user_item_reject);
        reject.setVisibility(View.VISIBLE);
        reject.setOnClickListener(v -> performAction(2, request));
        return view;
    }

    @Override
    protected void onTap() {
        // A tap on the row itself raises action 3 with the request, apart from accept (1) and
        // reject (2).
        performAction(3, request);
    }
}
