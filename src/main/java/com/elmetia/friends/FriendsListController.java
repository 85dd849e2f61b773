/*
 * Lists friends as rows, either from a Pagination passed in under "pagination" or, when none was
 * passed, from FriendApi.listFriends. The constructor registers for the friend-request-accepted
 * notification, and each delivery reloads the list from the server. A row action hands the user on
 * to ErrorHandler.handleAction. When there are no rows, the friends_empty view becomes visible.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.chat.item.UserListItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The signed-in user's friends, from the "pagination" the router fetched or else from the server;
 * a row opens the friend's profile. An accepted request lists them again.
 */
public class FriendsListController extends BaseController implements ActionListener {
    private final Pagination pagination;

    public FriendsListController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        // A null params map and a map without "pagination" both leave this null, which makes
        // onViewCreated load from the server instead.
        pagination = params == null ? null : (Pagination) params.get("pagination");
        setNavigationContentManager(ControllerStack.getInstance());
        // Each later notification with this name reaches handleNotification, which reloads the
        // list.
        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.request.accepted");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.friends_list;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        if (pagination != null) {
            show(pagination);
        } else {
            load();
        }
    }

    private void load() {
        showLoading();
        addRequestTag(FriendApi.listFriends((request, success, result, error) -> {
            // Loading is hidden before either branch; a failure goes to ErrorHandler and leaves
            // the current list as it was.
            hideLoading();
            if (success) {
                show((Pagination) result);
            } else {
                ErrorHandler.handleError(error);
            }
        }));
    }

    private void show(Pagination friends) {
        // Every item is cast to UserProfile, so the pagination must hold UserProfile models; each
        // call replaces the list's adapter with a new one.
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (Object user : friends.getItems()) {
            items.add(new UserListItem(this, (UserProfile) user));
        }
        ListView list = (ListView) getView().findViewById(R.id.friends_list);
        list.setAdapter(new ListAdapter(getContext(), list, items));
        getView().findViewById(R.id.friends_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void handleNotification(Notification notification) {
        // Any notification delivered here triggers a full reload; the constructor registers only
        // the accepted-request name.
        load();
    }

    @Override
    public void onAction(ListItem item, int action, Object user) {
        // The action number is ignored; only the user object passed with it goes to
        // ErrorHandler.handleAction.
        ErrorHandler.handleAction(this, user);
    }

    @Override
    protected int[] viewsHasClickEvent() {
        // null: no view of this layout gets click handling here, which is why onClick below is
        // empty.
        return null;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{R.id.friends_list};
    }
}
