/*
 * Lists up to 20 recommended users in one list with no further pages, lets the user tick some,
 * then sends friend requests for all of them in one call with the ids joined by commas. Rows
 * report select, deselect and other actions through onAction. The ticked ids are kept in
 * selectedIds, and the send button is enabled only while that list is not empty. Both the Skip
 * button and a successful send post the recommend-complete notification and leave with
 * backInVertical. loadData is empty and canLoadNextPage is false, so the list is loaded only once,
 * from onViewCreated.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.item.RecommendUserItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.res.R;

import java.util.ArrayList;

public class RecommendFriendsFragment extends PagedListController implements ActionListener {
    private ListView listView;
    /**
     * Gets an id on select, loses the first equal entry on deselect, and is cleared after a
     * successful send.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * Passed to listRecommendedUsers as the number of users to fetch.
     */
    private final int pageSize = 20;

    public RecommendFriendsFragment(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recommend_friends;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Loading is shown before the request is sent and hidden in its callback.
        showLoading();
        initViews();
    }

    private void initViews() {
        initListView();
        loadRecommendations();
    }

    public void initListView() {
        // No adapter is bound here; setAdapterItems binds one when the data arrives.
        listView = (ListView) getView().findViewById(R.id.recommend_list);
    }

    private void loadRecommendations() {
        requestRecommendations();
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.title = context.getResources().getString(R.string.recommend_friends_title);
        options.rightText = context.getString(R.string.recommend_friends_skip);
        options.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip posts the same notification that a successful send posts, so listeners
                // cannot tell the two apart.
                NotificationCenter.post(new Notification("com.elmetia.notification.friend.recommend.complete"));
                backInVertical(getContext());
            }
        };
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected boolean canLoadNextPage() {
        // Recommendations come as a single batch, so no next page is ever asked for.
        return false;
    }

    @Override
    protected boolean clearTitlebarListeners() {
        return false;
    }
    @Override
    public int[] viewsHasClickEvent() {
        return new int[] { R.id.send_requests_button };
    }

    protected void requestRecommendations() {
        int tag = FriendApi.listRecommendedUsers(pageSize,  new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                // If the screen has been destroyed, the callback returns before hideLoading.
                if(isDestroyed()) {
                    return;
                }

                hideLoading();
                if (success) {
                    Pagination pagination = (Pagination) successObj;
                    // A success with no pagination builds no list, but loading has already been
                    // hidden.
                    if (pagination == null) {
                        return;
                    }
                    ArrayList<BaseModel> models = pagination.getItems();
                    // The page argument is ignored; each call replaces the adapter.
                    RecommendFriendsFragment.this.setAdapterItems(RecommendFriendsFragment.this.buildItems(models), 0);
                } else {
                    ErrorHandler.handleError(failureObj);
                }
            }
        });
        addRequestTag(tag);
    }

    private ArrayList<ListItem> buildItems(ArrayList<BaseModel> users) {
        int len;
        if (users == null) {
            len = 0;
        } else {
            len = users.size();
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0;i < len;i++) {
            UserProfile model = (UserProfile) users.get(i);
            RecommendUserItem item = new RecommendUserItem(this, model, true);
            items.add(item);
        }
        return items;
    }

    /**
     * Always builds a fresh adapter, so any earlier rows are replaced.
     */
    private void setAdapterItems(ArrayList<ListItem> addItems, int page) {
        ListAdapter adapter = new ListAdapter(getContext(), listView,addItems);
        listView.setAdapter(adapter);
    }

    public void selectFriend(RecommendUserItem item) {
        selectedIds.add(item.user.userId);
        // The button is enabled exactly while at least one id is selected.
        getView().findViewById(R.id.send_requests_button).setEnabled(!selectedIds.isEmpty());
    }

    public void deselectFriend(RecommendUserItem item) {
        selectedIds.remove(item.user.userId);
        getView().findViewById(R.id.send_requests_button).setEnabled(!selectedIds.isEmpty());
    }

    /**
     * Left empty, because the list is loaded only by requestRecommendations.
     */
    @Override
    protected void loadData() {
    }

    private void sendFriendRequests() {
        if (ErrorHandler.checkNetworkAvailable(this)
                ) {
            // Joins the ids with commas and then strips the trailing one; for example, a and b
            // give "a,b," and then "a,b". With nothing selected the string stays "".
            String sendFriendRequestString = "";
            for (String id: selectedIds) {
                sendFriendRequestString += id + ",";
            }
            if (sendFriendRequestString.length() > 0) {
                sendFriendRequestString = sendFriendRequestString.substring(0, sendFriendRequestString.length() - 1);
            }
            showLoading();

            int tag = FriendApi.requestFriendship(sendFriendRequestString, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    hideLoading();
                    if(success) {
                        // The selection is cleared before the notification is posted and the
                        // screen leaves.
                        selectedIds.clear();

                        NotificationCenter.post(new Notification("com.elmetia.notification.friend.recommend.complete"));
                        backInVertical(getContext());
                    } else {
                        ErrorHandler.handleError(failureObj);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.send_requests_button) {
            sendFriendRequests();
        }
    }

    @Override
    public void onAction(ListItem item, int action, Object obj) {
        // Action 0 selects the row, 1 deselects it, and 2 is handed to ErrorHandler.handleAction.
        switch (action) {
            case 0:
                selectFriend((RecommendUserItem) obj);
                break;
            case 1:
                deselectFriend((RecommendUserItem) obj);
                break;
            case 2:
                ErrorHandler.handleAction(this, obj);
                break;
            default:
                break;
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[] { R.id.recommend_list };
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }
}
