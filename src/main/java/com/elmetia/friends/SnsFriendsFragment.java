/*
 * Shows which of the user's SNS contacts, passed in through the constructor, have accounts here.
 * Their SNS ids are joined by commas and sent to listSnsFriends, and each returned profile is
 * matched back to its SNS user to build a row. No contacts, a failed request or an empty result
 * all show the empty state, whose text includes the SNS's localized name. The invite button and
 * bar share through ShareManager and are hidden when the SNS cannot post a status. Row action 1
 * sends a friend request and marks that row; action 2 goes to ErrorHandler.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.plugin.sns.KTSNSUser;
import com.kryptanium.util.DensityUtils;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.LanguageSettings;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.item.SnsUserItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountState;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.res.R;
import com.elmetia.share.ShareManager;
import com.elmetia.share.ShareOptions;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;

/**
 * 显示查找到的Sns好友列表
 *
 */
public class SnsFriendsFragment extends BaseController implements ActionListener {
    /**
     * Holds the last server result, set by showFriends.
     */
    private ArrayList<BaseModel> users;
    /**
     * Set only when an intent is given; a null or empty list leads straight to the empty state.
     */
    private ArrayList<KTSNSUser> snsUsers;
    private ListView listView;

    private final int pageSize = 20;
    /**
     * Null until showFriends binds rows; onAction refreshes it after a request is sent.
     */
    private ListAdapter adapter = null;
    /**
     * Read from the "sns-type" extra; it drives the title, the support checks, the SNS id lookup
     * and sharing.
     */
    private String snsType;

    public SnsFriendsFragment(Context context, Intent intent, ArrayList<KTSNSUser> snsUsers) {
        super(context, intent);
        // Without an intent, snsType and snsUsers both stay null.
        if (intent != null) {
            snsType = intent.getStringExtra("sns-type");
            this.snsUsers = snsUsers;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sns_friends;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        setupViews();
    }

    private void setupViews() {
        // initViews must assign listView before loadFriends, because showFriends adds a header and
        // footer to it.
        initViews();
        setupListeners();
        loadFriends();
    }

    @Override
    protected View createTitlebar(final Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.showBack = true;
        String space = "";
        // For example, in a space-separated language the title becomes the SNS name, a space, then
        // the suffix; otherwise the two are joined directly.
        if (LanguageSettings.isSpaceSeparated()) {
            space = " ";
        }
        options.title = KTSNS.localizedName(context, snsType, null) + space
                + context.getResources().getString(R.string.sns_friends_title_suffix);
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    public void initViews() {
        listView = (ListView) getView().findViewById(R.id.sns_friends_list);

        // hide invite button if sns doesn't post feed.
        if (!KTSNS.isActionSupported(getContext(), snsType, "postStatus")) {
            final View view = getView();
            view.findViewById(R.id.sns_invite_button).setVisibility(View.GONE);
            view.findViewById(R.id.sns_invite_bar).setVisibility(View.GONE);
        }
    }

    public void loadFriends() {
        // request FriendsInfos.
        requestFriendsInfo();
    }

    public void setupListeners() {
    }

    private void requestFriendsInfo() {
        if (snsUsers == null || snsUsers.isEmpty()) {
            // users empty
            showEmptyState();
        } else {
            // Joins the SNS ids with commas, skipping the comma after the last one (index == size
            // - 1); for example, a, b and c give "a,b,c".
            StringBuffer ids = new StringBuffer();
            int index = 0;
            int size = snsUsers.size();
            for(KTSNSUser user : snsUsers) {
                ids.append(user.getUserId());
                if (index == size - 1) {
                    // last element
                } else {
                    ids.append(",");
                }
                index++;
            }

            showLoading();
            int tag = FriendApi.listSnsFriends(snsType, ids.toString(), new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    // Loading is hidden on both outcomes; a failure shows the empty state rather
                    // than an error.
                    hideLoading();

                    if (success) {
                        Pagination paginator = (Pagination) successObj;
                        SnsFriendsFragment.this.showFriends(paginator.getItems());
                    } else {
                        showEmptyState();
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    private void showEmptyState() {
        Context context = getContext();
        String s = context.getString(R.string.sns_no_friends_hint);
        // The hint string is turned into a format string and given the SNS's localized name as its
        // argument.
        s = String.format(ToastUtil.toFormatString(s), KTSNS.localizedName(context, snsType, null));
        final View view = getView();
        String hint_visibility = (String) KTSNS.getProperty(context, snsType, "friends_hint_visibility");
        // The hint is shown only when the SNS property is exactly "visible"; null, empty or any
        // other value hides it.
        if (TextUtils.isEmpty(hint_visibility) || !hint_visibility.equals("visible")) {
            view.findViewById(R.id.sns_friends_hint).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.sns_friends_hint).setVisibility(View.VISIBLE);
        }
        // Shows the empty layout in place of the friends layout.
        view.findViewById(R.id.sns_empty_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.sns_friends_layout).setVisibility(View.GONE);
        TextView textView = (TextView) view.findViewById(R.id.sns_empty_text);
        textView.setText(s);
    }

    private void showFriends(ArrayList<BaseModel> users) {
        this.users = users;
        if (this.users == null || this.users.isEmpty()) {
            showEmptyState();
        } else {
            // if have friends , invite button shown below list view if needed
            Context context = getContext();
            final View view = getView();
            String hint_visibility = (String) KTSNS.getProperty(context, snsType, "friends_hint_visibility");
            // The footer is added only when the hint property is "visible", and always before the
            // adapter is set.
            if (!TextUtils.isEmpty(hint_visibility) && (hint_visibility.equals("visible"))) {
                // Requires the context to be an Activity in order to get its layout inflater.
                Activity activity = (Activity) getContext();
                View v = activity.getLayoutInflater().inflate(R.layout.sns_friends_footer, null);
                TextView textTV = (TextView) v.findViewById(R.id.footer_text);
                textTV.setText(context.getString(R.string.sns_friends_footer_text));
                listView.addFooterView(v);
            }

            view.findViewById(R.id.sns_empty_layout).setVisibility(View.GONE);
            view.findViewById(R.id.sns_friends_layout).setVisibility(View.VISIBLE);
            String s = context.getString(R.string.sns_friends_header_text);
            // The header text is formatted with the app's label from appLabel.
            s = String.format(ToastUtil.toFormatString(s), appLabel(context));
            View headerView = ErrorHandler.createHeaderView(context, s, null);
            // The header goes in before setAdapter, which ListView requires on older Android
            // versions.
            listView.addHeaderView(headerView);

            setAdapterItems(buildItems(this.users), 0);
        }
    }

    private String appLabel(Context context) {
        PackageManager manager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // The label may be styled text, so its characters are taken as a String.
        return manager.getApplicationLabel(applicationInfo).toString();
    }

    private ArrayList<ListItem> buildItems(ArrayList<BaseModel> users) {
        int len;
        if (users == null) {
            len = 0;
        } else {
            len = users.size();
        }
        ArrayList<ListItem> items = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            // Each summary is cast to UserProfile, so the server items must be of that type.
            UserProfile model = (UserProfile) users.get(i);
            KTSNSUser snsUser = null;
            // Profiles with no id for this SNS give no row.
            String snsId = model.getSnsId(this.snsType);
            if(snsId != null) {
                // Searches the contacts in order for the first one with a matching id; a profile
                // with no match is dropped, so 5 profiles with 2 unmatched give 3 rows.
                for (KTSNSUser user : snsUsers) {
                    if (snsId.equals(user.getUserId())) {
                        snsUser = user;
                        break;
                    }
                }
                if (snsUser != null) {
                    SnsUserItem item = new SnsUserItem(this, model, snsUser);
                    items.add(item);
                }
            }
        }
        return items;
    }

    private void setAdapterItems(ArrayList<ListItem> addItems, int page) {
        adapter = new ListAdapter(getContext(), listView, addItems);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[]{R.id.sns_invite_button, R.id.sns_invite_bar};
    }

    @Override
    public void onPause(Context context) {
        // The soft keyboard is hidden before the base pause runs.
        DensityUtils.hideSoftInput(getView());
        super.onPause(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The button and the bar both start the same share.
        if (id == R.id.sns_invite_button || id == R.id.sns_invite_bar) {
            ShareOptions options = new ShareOptions();
            String title = AccountState.gameName;
            String s = AppContext.getContext().getString(R.string.sns_share_text);
            // The share title is formatted with the game name and the current user's nickname.
            options.title = String.format(ToastUtil.toFormatString(s), title, LoginManager.getCurrentUser().nickname);
            options.clickEvent = "elmetia_sns_share_click";
            options.successEvent = "elmetia_sns_share_from_addfriends_success";
            // snsType is passed as both of the first two arguments.
            ShareManager.share(snsType, snsType, null, options);
        }
    }

    @Override
    public void onAction(final ListItem item, int action, Object obj) {
        switch (action) {
            // Action 1 sends a friend request for the UserProfile passed in obj.
            case 1:
                final UserProfile user = (UserProfile) obj;
                showLoading();
                // The request is sent by the profile's user id, with no network check first.
                int tag = FriendApi.requestFriendship(user.getUserId(), new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                        hideLoading();
                        if (success) {
                            ToastUtil.show(R.string.friend_request_sent);
                            // The row is marked with update code 1 and the list redrawn; this
                            // relies on the adapter that showFriends created.
                            item.update(1, 0, null);
                            SnsFriendsFragment.this.adapter.refresh();
                        } else {
                            ErrorHandler.handleError(failureObj);
                        }
                    }
                });
                addRequestTag(tag);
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
        return new int[]{R.id.sns_friends_list};
    }
}
