/*
 * Lists chat sessions with their last message and unread count, and keeps them current from chat
 * notifications. Every onResume requests the session list. The success notification refreshes
 * profiles and then rebuilds the adapter, while a failure pushes the splash-screen controller. New
 * messages and session-content changes redraw one existing row. Otherwise, and whenever messages
 * are fetched, needsReload is set, and onAllNotificationHandled turns it into one new request. Row
 * actions open a conversation or a delete menu, and a chat logout pushes the login controller.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.item.SessionItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.controller.BaseController;
import com.elmetia.open.KTError;
import com.elmetia.res.R;
import com.elmetia.tools.PopupMenuHelper;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.menu.PopupMenuDialog;
import com.elmetia.widget.menu.PopupMenuDialog.OnMenuItemClickListener;
import com.kryptanium.notification.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KTChatListController extends BaseController implements ActionListener {

    private ListView listView;
    /**
     * Set by notification handlers and cleared in onAllNotificationHandled. Several triggers
     * handled before that method runs lead to a single list request.
     */
    private boolean needsReload;

    public KTChatListController(Context context, Intent dataIntent) {
        super(context, dataIntent);

        NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.failed");

        // A received message redraws the sender's row, or flags a reload when the sender has no
        // row yet.
        NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_success");

        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");

        NotificationCenter.addObserver(this, "elmetia.notification.chat.session.content.changed");

        // A messages fetch only sets the reload flag, so the list is re-read once the current
        // notifications are handled.
        NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.success");

        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.logout.success");
    }


    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Requested on every resume rather than once at creation, so last messages and unread
        // counts are re-read each time the screen comes back.
        requestSessionList();
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.title = context.getString(R.string.kyt_public_chat);

		/* right button */
        options.rightIconRes = R.drawable.kyt_chat_add;
        options.rightBgStyle = 1;
        options.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button opens friend selection, passing an empty Intent.
                KTChatSelectFriendController controller = new KTChatSelectFriendController(AppContext.getContext(), new Intent());
                pushControllerInHorizontal(AppContext.getContext(), controller);
            }
        };
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        initViews();
    }

    private void initViews() {
        findViews();
    }

    /**
     * Assemble the  items and set to adapter.
     */
    private void setAdapterItems(ArrayList<ListItem> items) {
        // A new adapter replaces the old one on every rebuild.
        ListAdapter adapter = new ListAdapter(getContext(), listView, items);
        listView.setAdapter(adapter);
    }

    private void findViews() {
        listView = (ListView) getView().findViewById(R.id.kyt_session_list);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * <p>
     * Loading sessionList.
     */
    private void requestSessionList() {
        KTChat.requestSessionList(getContext());
    }

    /**
     * Convert the sessionModel list to ListItem List.
     */
    private ArrayList<ListItem> convertToItems(List<KTChatTarget> models) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (KTChatTarget model : models) {
            // The last message and unread count are read once per row during conversion. Rows keep
            // these values until a row update or the next rebuild.
            SessionItem item = new SessionItem(this, model, KTChat.lastMessage(AppContext.getContext(), model), KTChat.unreadMessageCount(AppContext.getContext(), model));
            items.add(item);
        }
        return items;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kyt_chat_sessionfragment;
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[]{R.id.kyt_user_level};
    }

    @Override
    public void handleNotification(Notification notification) {
        if (notification.isNamed("elmetia.notification.chat.sessionlist.get.success")) {
            final List<KTChatTarget> users = (List<KTChatTarget>) notification.data;
            // hideLoading is called first in the callback for every message code, so the spinner
            // never outlives the profile update.
            showLoading();
            // The main-Looper Handler delivers the result on the UI thread, where the adapter can
            // be set.
            int tag = KTChatHelper.updateUserProfile(users, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    hideLoading();
                    switch (msg.what) {
                        // Code 3 is success and builds rows from the captured users list. Code 4
                        // carries a KTError whose description is shown.
                        case 3:
                            setAdapterItems(convertToItems(users));
                            break;
                        case 4:
                            KTError error = (KTError) msg.obj;
                            ToastUtil.show(error.description);
                            break;
                    }
                    return false;
                }
            }));
            addRequestTag(tag);
        } else if (notification.isNamed("elmetia.notification.chat.sessionlist.get.failed")) {
            // A failed session-list fetch pushes the splash-screen controller through this
            // controller's own manager.
            KTChatSplashscreenController controller = new KTChatSplashscreenController(AppContext.getContext(), null);
            getManager().push(getContext(), controller, null, null);
        } else if (notification.isNamed("elmetia.notification.chat.message.receive_success")) {
            KTChatMessage message = (KTChatMessage) notification.data;
            // The sender identifies which session row to refresh.
            refreshItem(message.sender);
        } else if (notification.isNamed("com.elmetia.notification.friend.delete")) {
            // A deleted friend needs no update here.
        } else if (notification.isNamed("elmetia.notification.chat.session.content.changed")) {
            refreshItem((KTChatTarget) notification.data);
        } else if (notification.isNamed("elmetia.notification.chat.messages.get.success")) {
            needsReload = true;
        } else if (notification.isNamed("elmetia.notification.chat.user.logout.success")) {
            // After logout the login prompt is pushed on top of this list.
            KTChatLoginController controller = new KTChatLoginController(getContext());
            pushControllerInHorizontal(getContext(), controller);
        }
    }

    /**
     * Refreshes one row in place. An empty id, or a list that has not been looked up yet, does
     * nothing. An id with no row (or no rows yet) flags a reload, because the session is new to
     * the list.
     */
    private void refreshItem(KTChatTarget target) {
        String id = target.getId();
        if (!TextUtils.isEmpty(id) && listView != null) {
            ListAdapter adapter = ListAdapter.from(listView);
            ListItem item = adapter == null ? null : adapter.findItemByRecordId(id);
            if (item != null) {
                // The row's current view is found so the update can be drawn into it.
                View v = ErrorHandler.findItemView(listView, item);
                // Event 2 is sent to the row item itself, with its current view, so it redraws.
                item.update(2, 0, v);
            } else {
                needsReload = true;
            }
        }
    }

    @Override
    public void onAction(ListItem item, int action, Object objectData) {
        // Action 2 opens the conversation with the session passed under "target". Actions 1 and 3
        // both open the delete menu, and other codes do nothing.
        switch (action) {
            case 2:
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("target", objectData);
                KTChatController controller = new KTChatController(getContext(), null, params);
                pushController(controller);
                break;
            case 1:
            case 3:
                showSessionMenu(objectData);
                break;
        }
    }

    private void showSessionMenu(Object objectData) {
        // The shared application context is cast to Activity, so it must be an Activity when the
        // menu opens.
        PopupMenuHelper.showMenu((Activity) AppContext.getContext(), getView(), R.menu.kyt_chat_sessionlist_longclick, new OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(PopupMenuDialog dialog, MenuItem item) {
                if (item.getItemId() == R.id.kyt_chat_sessionlist_delete) {
                    // The session is deleted first, so the new-status update and the list request
                    // that follow both see it gone.
                    KTChat.deleteSession(getContext(), (KTChatTarget) objectData, true);
                    KTChatHelper.updateNewStatus(getContext());
                    requestSessionList();
                }
            }

            @Override
            public void onCancel(PopupMenuDialog menu) {
            }
        });
    }

    @Override
    public void onAllNotificationHandled() {
        // The flag is cleared before the request, so each pass sends at most one request however
        // many handlers set it.
        if (needsReload) {
            needsReload = false;
            requestSessionList();
        }
    }
}
