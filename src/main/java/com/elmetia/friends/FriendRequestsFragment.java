/*
 * Shows incoming friend requests as a paged list loaded from FriendApi, 200 at a time, with the
 * rows already loaded as the offset and a time anchor taken from the first row of the first page.
 * Each row reports accept, reject or open-profile through onAction. Accept and reject call the
 * server, lower the app badge by one and remove the row, and the screen goes back once the list is
 * empty. The title bar's right icon asks for confirmation, then denies every request, sets the
 * badge to zero and closes. On destroy it posts a clear notification that tells listeners whether
 * any rows remained.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.dialog.AlertDialogHelper;
import com.elmetia.friend.FriendsContext;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.item.FriendRequestListItem;
import com.elmetia.model.FriendRequestItem;
import com.elmetia.model.FriendshipAccepted;
import com.elmetia.model.Pagination;
import com.elmetia.model.BaseModel;
import com.elmetia.open.KTError;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.R;
import com.elmetia.stats.StatsReporter;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示好友请求
 */
public class FriendRequestsFragment extends PagedListController implements ActionListener {
    /**
     * Set in initListView and nulled in onDestroy, so removeRequest ignores callbacks that arrive
     * after the screen is gone.
     */
    private ListView listView;
    /**
     * The time of the newest request of the first page: later pages hold only older ones.
     */
    private long newestTime;

    public FriendRequestsFragment(Context context, Intent intent) {
        super(context, intent);
        SettingsStore.setFlag(4, false);
        // A requester's profile covers the window, whose back key closes it.
        setNavigationContentManager(ControllerStack.getInstance());

    }

    @Override
    protected int getLayoutId() {
        return R.layout.friend_requests;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        // The list must be bound before startLoad, because the load callback writes rows into
        // listView through setAdapterItems.
        initListView();
        startLoad();
    }

    private void initListView() {
        listView = (ListView) getView().findViewById(R.id.friend_requests_list);
        bindAdapter(listView);
    }

    private void startLoad() {
        loadData();
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.showBack = true;
        options.title = AppContext.getContext().getResources().getString(R.string.friend_requests_title);
        options.rightIconRes = R.drawable.deny_all_requests;
        // The right icon denies all requests, but only after the user confirms the dialog.
        options.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                AlertDialogHelper.show(context, null, context.getString(R.string.deny_all_requests_confirm), R.string.confirm, R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If the network check fails, nothing is sent and the loading
                                // indicator is never shown.
                                if (ErrorHandler.checkNetworkAvailable(FriendRequestsFragment.this)) {
                                    showLoading();
                                    int tag = FriendApi.denyAllFriendRequests(new KTNetRequestListener() {
                                        @Override
                                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                                            hideLoading();
                                            if (success) {
                                                Context context = AppContext.getContext();
                                                // Success clears the whole badge and closes the
                                                // screen; a failure leaves the list as it was and
                                                // shows the server's error text.
                                                Tools.setBadgeCount(context, 0);
                                                close(context, null, null);
                                            } else {
                                                // failureObj is taken to be a KTError on every
                                                // failed reply.
                                                KTError err = (KTError)failureObj;
                                                ToastUtil.show(err.description);
                                            }
                                        }
                                    });
                                    // Registers the returned tag with the controller, in the same
                                    // way as every other request here.
                                    addRequestTag(tag);
                                }
                            }
                        }, true);
            }
        };
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    public void onDestroy(Context context) {
        final ListAdapter adapter = ListAdapter.from(listView);
        // The count is 1 when there is no adapter or no rows are left, else 0; for example, three
        // rows left give 0.
        final boolean hasNoRequests = adapter == null || adapter.getCount() == 0;
        Notification notification = new Notification("com.elmetia.notification.friend.ui.clear.newrequests");
        notification.count = hasNoRequests ? 1 : 0;
        NotificationCenter.post(notification);

        // Cleared before super.onDestroy, so any later callback reaching removeRequest returns at
        // its null check.
        listView = null;
        FriendsContext.setNeedsRefresh(false);
        super.onDestroy(context);
    }

    @Override
    protected void loadData() {
        if(ErrorHandler.checkNetworkAvailable(this)) {
            loadRequests();
        }
    }

    private void loadRequests() {
        // Captured before sending, so the callback works with the page that was asked for, even if
        // the current page has changed by the time the reply arrives.
        final int curPage = getCurrentPage();
        if (isFirstPage(curPage)) {
            // Loading the first page again drops the old anchor, so the request asks from the
            // newest end.
            newestTime = 0;
        }
        showLoading();
        // Asks for up to 200 requests per page, from the rows loaded so far; the same number is
        // passed to onPageLoaded.
        int tag = FriendApi.listFriendRequests((int) getDataCount(), 200, newestTime, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                hideLoading();
                // Once destroyed, the callback only hides loading and returns, without touching
                // any view.
                if (isDestroyed()) {
                    return;
                }
                // The pull-to-refresh spinner stops on both success and failure.
                findPullRefreshView().onRefreshComplete();
                // Stays null on failure, so onPageLoaded gets null with the error flag set.
                Pagination pagination = null;
                if (success) {
                    pagination = (Pagination) successObj;
                    ArrayList<BaseModel> requests = pagination.getItems();
                    // The anchor is taken only from the first page and only when it has a row; its
                    // first item must be a FriendRequestItem.
                    if (isFirstPage(curPage) && !requests.isEmpty()) {
                        newestTime = ((FriendRequestItem) requests.get(0)).time;
                    }
                    FriendRequestsFragment.this.setAdapterItems(FriendRequestsFragment.this.buildItems(requests), curPage);
                } else {
                    KTError err = (KTError)failureObj;
                    ToastUtil.show(err.description);
                }
                // Called on both outcomes with the same 200 that was used as the request's page
                // size.
                FriendRequestsFragment.this.onPageLoaded(pagination, !success, 200);
            }
        });
        addRequestTag(tag);
    }

    /**
     * A null list gives no rows; each model must be a FriendRequestItem, and this fragment is the
     * row's listener, so row actions come back to onAction.
     */
    private ArrayList<ListItem> buildItems(ArrayList<BaseModel> models) {
        int len;
        if (models == null) {
            len = 0;
        } else {
            len = models.size();
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0;i < len;i++) {
            FriendRequestItem model= (FriendRequestItem) models.get(i);
            final FriendRequestListItem item = new FriendRequestListItem(model, this);
            items.add(item);
        }
        return items;
    }

    private void setAdapterItems(ArrayList<ListItem> addItems, int page) {
        // The first page builds a new adapter, so a refresh drops every older row; later pages
        // append to the existing adapter and redraw.
        if (isFirstPage(page)) {
            ListAdapter adapter = new ListAdapter(getContext(), listView, addItems);
            listView.setAdapter(adapter);
        } else {
            // This path expects the adapter that an earlier first page installed.
            ListAdapter adapter = (ListAdapter) listView.getAdapter();
            adapter.addItems(addItems);
            adapter.refresh();
        }
    }

    public void removeRequest(FriendRequestItem model) {
        // Does nothing once the list is gone or when the request has no sender id.
        if (listView == null || model.getUserId() == null) {
            return;
        }
        ListAdapter adapter = ListAdapter.from(listView);
        // Removes the row of the request, which its sender's id names.
        adapter.removeItemByRecordId(model.getUserId());
        adapter.refresh();
        // Removing the last row leaves the screen with backInHorizontal.
        if(adapter.getCount() <= 0) {
        	backInHorizontal(getContext());
        }
    }

    @Override
    protected boolean canLoadNextPage() {
        // Further pages can always be requested; the base controller decides when to ask.
        return true;
    }

    @Override
    protected boolean clearTitlebarListeners() {
        return true;
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Pending notifications are dispatched only after the base refresh has run.
        dispatchPendingNotifications();
    }

    @Override
    public void onClick(View v) {
    }

     private void rejectRequest(final FriendRequestItem model) {
        if (ErrorHandler.checkNetworkAvailable(this)
                ) {
            showLoading();

            // The server is told by the requester's user id; on success the badge drops by one and
            // the row is removed.
            int tag = FriendApi.denyFriendRequest(model.userId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    hideLoading();
                    if(success) {
                        Context ctxt = AppContext.getContext();
                        Tools.setBadgeCount(ctxt, Tools.getBadgeCount(ctxt) - 1);
                        FriendRequestsFragment.this.removeRequest(model);
                    } else {
                        ErrorHandler.handleError(failureObj);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    private void acceptRequest(final FriendRequestItem model) {
        if (ErrorHandler.checkNetworkAvailable(this)) {
            showLoading();
            // Same flow as a reject, followed by a toast and a broadcast that carries the accepted
            // friendship.
            int tag = FriendApi.acceptFriendRequest(model.userId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    hideLoading();
                    if(success) {
                        Context ctxt = getContext();
                        // The badge drops by one for each accepted request, as it does for each
                        // rejected one.
                        Tools.setBadgeCount(ctxt, Tools.getBadgeCount(ctxt) - 1);
                        FriendRequestsFragment.this.removeRequest(model);
                        ToastUtil.show(R.string.friend_request_accepted);
                        Notification notification = new Notification("com.elmetia.notification.friend.request.accepted");
                        FriendshipAccepted acceptModel = (FriendshipAccepted) successObj;
                        // The reply's userId is overwritten with the requester's user id before it
                        // is broadcast.
                        acceptModel.userId = model.user.userId;
                        notification.data = acceptModel;
                        NotificationCenter.post(notification);
                    } else {
                        ErrorHandler.handleError(failureObj);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    @Override
    public void onAction(final ListItem item, int action,  Object model) {
        switch (action) {
            // 1 accepts, 2 rejects, 3 opens the requester's profile with the requester passed as
            // "model".
            case 1:
                acceptRequest((FriendRequestItem) model);
                break;
            case 2:
                rejectRequest((FriendRequestItem) model);
                break;
            case 3:
                HashMap<String,Object> params = new HashMap<String,Object>();
                // The stats event is reported before the profile is pushed.
                StatsReporter.report(AppContext.getContext(), "elmetia_cross_active_users_main", null);
                params.put("model", ((FriendRequestItem) model).user);
                // The profile controller gets no intent; the requester is passed only in params
                // under "model".
                UserProfileController profile = new UserProfileController(AppContext.getContext(), null, params);
                pushControllerInHorizontal(AppContext.getContext(), profile);
                break;
            default:
                break;
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{R.id.friend_requests_list};
    }

}
