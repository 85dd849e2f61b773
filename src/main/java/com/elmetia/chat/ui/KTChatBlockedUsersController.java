/*
 * Shows the chat users that are blocked and lets the user unblock one or open a profile. The
 * constructor subscribes to four notifications, and building the view sends the blocklist request.
 * The reply arrives as a notification that switches between the list and the empty tip. It then
 * refreshes user profiles through KTChatHelper.updateUserProfile before sorting the targets and
 * filling the list. Row actions reach onAction, because each row item is given this controller as
 * its ActionListener. A successful unblock triggers a fresh request for the whole list.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.item.ChatTargetItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.controller.BaseController;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.profile.UserProfileController;
import com.elmetia.dialog.AlertDialogHelper;
import com.elmetia.res.R;
import com.elmetia.tools.PinyinUtil;
import com.elmetia.tools.ToastUtil;
import com.kryptanium.notification.Notification;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class KTChatBlockedUsersController extends BaseController implements ActionListener {

    /**
     * Filled from the layout in findSubView, and cleared again in onDestroy.
     */
    private ListView listView;
    private ImageView tipImage;
    /**
     * Shown in place of the list when the blocklist is empty or could not be fetched.
     */
    private LinearLayout emptyTipLayout;

    public KTChatBlockedUsersController(Context context, Intent intent) {
        super(context, intent);

        // Unblock results come back here: success reloads the list and failure shows a
        // network-busy toast.
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.unblock.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.unblock.failed");

        // loadBlockedList returns nothing, so the blocklist only reaches this controller through
        // these two notifications.
        NotificationCenter.addObserver(this, "elmetia.notification.chat.blocklist.get.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.blocklist.get.failed");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kyt_chat_blockedusers;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Runs after super.onViewCreated because findSubView reads getView().
        initViews();
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.title = context.getString(R.string.kyt_chat_block_users);
        options.showBack = true;
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    private void initViews() {
        findSubView();
        // Views are looked up before the request goes out, so the fields are set when the result
        // notification touches them.
        setValue();
        setEvent();
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onDestroy(Context context) {
        listView = null;
        tipImage = null;
        super.onDestroy(context);
    }

    public void findSubView() {
        listView = (ListView) getView().findViewById(R.id.kyt_list_view);
        ErrorHandler.setupListView(listView);
        emptyTipLayout = (LinearLayout) getView().findViewById(R.id.kyt_layout_empty_tip);
        tipImage = (ImageView) getView().findViewById(R.id.kyt_tip_image);
    }

    public void setValue() {
        loadBlockedList();
    }

    public void setEvent() {

    }

    /**
     * <p>
     * Loading the blocked users
     */
    protected void loadBlockedList() {
        // Only sends the request. The result is handled in handleNotification under the blocklist
        // get success or failed names.
        KTChat.requestBlockedList(getContext());
    }

    /**
     * Convert the userModel list to ListItem List.
     */
    private ArrayList<ListItem> convertToItems(List<KTChatTarget> models) {
        // Each row gets this controller as its listener, so its actions arrive in onAction. The
        // sort runs on the passed list itself, so the caller's list is reordered too.
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        /*sort based on pinyin*/
        sortByPinyin(models);
        for (KTChatTarget model : models) {
            ChatTargetItem item = new ChatTargetItem(this, model);
            items.add(item);
        }
        return items;
    }

    /**
     * Sorts the caller's list in place, so the list later turned into items is the reordered one.
     * Each element is a KTChatUser, which is a UserProfile.
     */
    private void sortByPinyin(List<KTChatTarget> models) {
        // Collator uses the default locale's ordering. For example, pinyin strings "zhang" and
        // "li" compare so that "li" comes first.
        final Collator instance = Collator.getInstance();
        // Every element must be a KTChatUser, or the casts inside compare throw
        // ClassCastException.
        Collections.sort(models, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                String pinyinName0 = PinyinUtil.toPinyin(((KTChatUser) first).nickname);
                String pinyinName1 = PinyinUtil.toPinyin(((KTChatUser) second).nickname);
                // If there is no pinyin form of the nickname, the comparison falls back to the id.
                pinyinName0 = pinyinName0 == null ? ((UserProfile) first).userId : pinyinName0;
                pinyinName1 = pinyinName1 == null ? ((UserProfile) second).userId : pinyinName1;
                return instance.compare(pinyinName0, pinyinName1);
            }
        });
    }

    /**
     * assemble and create adapter
     */
    private void setAdapterItems(ArrayList<ListItem> items) {
        // A new adapter is built for every load rather than updating the old one, so the rows
        // always match the latest result.
        ListAdapter adapter = new ListAdapter(getContext(), listView, items);
        listView.setAdapter(adapter);
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void handleNotification(Notification notification) {
        // Base-class handling runs before the names specific to this screen are checked.
        super.handleNotification(notification);
        if (notification.isNamed("elmetia.notification.chat.blocklist.get.success")) {
            final List<KTChatTarget> users = (List<KTChatTarget>) notification.data;
            // A null or empty list takes the else branch and shows the empty tip. The profile
            // refresh below still runs in both cases.
            if (users != null && !users.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
                emptyTipLayout.setVisibility(View.GONE);
                tipImage.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
                emptyTipLayout.setVisibility(View.VISIBLE);
                tipImage.setVisibility(View.GONE);
            }

            // hideLoading runs first in the callback for every message code, so the spinner is
            // cleared on success, on error and on any other code.
            showLoading();
            // The Handler is bound to the main Looper, so the callback can touch views whatever
            // thread KTChatHelper posts from. The returned tag is handed to addRequestTag.
            int tag = KTChatHelper.updateUserProfile(users, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    hideLoading();
                    switch (msg.what) {
                        // Code 3 means the profiles were updated. The rows are then built from the
                        // same users list captured above.
                        case 3:
                            setAdapterItems(convertToItems(users));
                            break;
                        case 4:
                            // Code 4 carries a KTError in msg.obj, and only its description is
                            // shown.
                            KTError error = (KTError) msg.obj;
                            ToastUtil.show(error.description);
                            break;
                    }
                    return false;
                }
            }));
            addRequestTag(tag);
        } else if (notification.isNamed("elmetia.notification.chat.blocklist.get.failed")) {
            // A failed fetch shows the same empty state as an empty list.
            listView.setVisibility(View.GONE);
            emptyTipLayout.setVisibility(View.VISIBLE);
            tipImage.setVisibility(View.GONE);
        } else if (notification.isNamed("elmetia.notification.chat.user.unblock.success")) {
            // After an unblock the whole list is fetched again instead of removing one row.
            loadBlockedList();
        } else if (notification.isNamed("elmetia.notification.chat.user.unblock.failed")) {
            ToastUtil.show(R.string.kyt_public_network_busy);
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{R.id.kyt_list_view};
    }

    private void confirmUnblock(Object obj) {
        // The tip text goes through ToastUtil.toFormatString before String.format fills in the
        // target's display name. obj must be a KTChatTarget here and a KTChatUser for the unblock
        // call.
        String message = String.format(ToastUtil.toFormatString(AppContext.getContext().getString(R.string.kyt_chat_unblock_tip)), ((KTChatTarget) obj).displayName());
        AlertDialogHelper.show(getContext(), AppContext.getContext().getString(R.string.kyt_public_unblock), message, R.string.kyt_public_ok, R.string.kyt_public_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button unblocks. The outcome comes back through the unblock
                // notifications observed in the constructor.
                KTChat.unblockUser(getContext(), (KTChatUser) obj);
            }
        }, true);
    }

    @Override
    public void onAction(ListItem item, int action, Object obj) {
        // Action 1 asks for confirmation before unblocking, and action 2 opens the profile. Any
        // other code is ignored.
        switch (action) {
            case 1:
                confirmUnblock(obj);
                break;
            case 2:
                openUserProfile((KTChatTarget) obj);
                break;
            default:
                break;
        }
    }

    private void openUserProfile(KTChatTarget chatTarget) {
        // Only the target's id is copied into a fresh UserProfile. The profile screen therefore
        // gets an id-only model under the "model" key.
        HashMap<String, Object> params = new HashMap<String, Object>();
        UserProfile targetUserModel = new UserProfile();
        targetUserModel.userId = chatTarget.getId();
        params.put("model", targetUserModel);
        UserProfileController controller = new UserProfileController(AppContext.getContext(), null, params);
        pushControllerInHorizontal(AppContext.getContext(), controller);
    }

}
