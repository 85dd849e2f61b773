/*
 * Runs a profile screen that shows either the logged-in user's own profile or another user's
 * profile; the "is_myprofile" intent extra picks which, once, in the constructor. When the view
 * exists, findViews binds the widgets and bindHeader sets the static texts and calls loadUserInfo.
 * The server reply replaces the model, updateProfile fills the name, counts and avatar, and then
 * loadData fetches the user's games into a horizontal list. On another user's profile with friends
 * enabled, a friendship lookup sets relationState, which drives one button that adds or removes
 * the friend. Notifications registered in the constructor re-run parts of this chain, and a login
 * change on the own profile goes through the handler as message 1.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.callback.TopicCallback;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.dialog.AlertDialogHelper;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.chat.item.ContentListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountState;
import com.elmetia.model.FriendshipStatus;
import com.elmetia.model.GameItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.res.R;
import com.elmetia.stats.StatsReporter;
import com.elmetia.tools.ImageLoader;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.ItemTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observer;

/**
 * Registers itself with NotificationCenter in the constructor, and the matching events are handled
 * in handleNotification.
 */
public class UserProfileController extends PagedListController implements Observer {
    /**
     * Static, so every instance shares it; within this class it is only ever cleared, when the own
     * profile opens the user list.
     */
    public static boolean needRefresh = false;

    /**
     * Set once in the constructor and never changed; it picks the layout, the title bar, the
     * notifications observed and which model getUser returns.
     */
    private boolean isMyProfile;

    private ImageView avatarView;
    private TextView nameView;
    private TextView introView;
    private TextView fansCountView;
    private TextView followCountView;
    private TextView topicCountView;
    private TextView relationButton;
    private ImageView levelBadgeView;

    private View topicEntryView;
    private View likeEntryView;
    private TextView firstTipView;
    private TextView secondTipView;

    private HorizontalListView gameListView;

    /**
     * Holds 0 (not friends), 1 (friends), 2 (invitation sent) or 3 (self); onClick reads it to
     * choose between adding and deleting a friend, and it starts at 0.
     */
    private int relationState;

    /**
     * Starts as the "model" entry from the constructor params and is replaced by each successful
     * loadUserInfo reply; on the own profile getUser bypasses it.
     */
    private UserProfile userModel;

    /**
     * Created only on the first setupGameClick call, so later showGames calls reuse the same
     * listener instead of attaching a new one.
     */
    private AdapterView.OnItemClickListener gameClickListener;

    private View introContainer;
    private TextView introText;

    /**
     * On another user's profile, params must carry the UserProfile under "model"; on the own
     * profile, getUser reads the login user, so a current user must exist before construction.
     */
    public UserProfileController(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent);
        // HashMap.get returns null when the key is absent, which would leave userModel null.
        userModel = (UserProfile) params.get("model");
        // A null intent counts as someone else's profile.
        isMyProfile = intent != null && intent.getBooleanExtra("is_myprofile", false);
        NotificationCenter.addObserver(this, "elmetia.notification.account.loginstatuschanged");
        if (isMyProfile) {
            // This line depends on isMyProfile being assigned first, because getUser already
            // returns the login user here; the email and phone bind events are only observed while
            // that field is still empty.
            if (TextUtils.isEmpty(getUser().email)) {
                NotificationCenter.addObserver(this, "elmetia.notification.account.email.bind");
            }
            if (TextUtils.isEmpty(getUser().phone)) {
                NotificationCenter.addObserver(this, "elmetia.notification.account.phone.bind");
            }

            NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
            NotificationCenter.addObserver(this, "com.elmetia.notification.account.nickname.changed");
            NotificationCenter.addObserver(this, "com.elmetia.notification.account.gender.changed");
            NotificationCenter.addObserver(this, "elmetia.notification.account.useravatarchanged");

            // The deleted-topic event is observed only when the community feature is on, the same
            // flag that decides whether the topic views exist.
            if (CoreConfig.communityEnabled) {
                NotificationCenter.addObserver(this, "elmetia.notification.community.deletedtopic");
            }
        } else {
            // Viewing someone else's profile is reported as a stats event with from=others; the
            // own profile reports nothing here.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", "others");
            StatsReporter.report(getContext(), "elmetia_community_view_userprofile", map);
        }
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        if (view != null) {
            // The loading indicator stays visible until the loadUserInfo callback calls
            // hideLoading.
            showLoading();
            loadProfile();
        }
    }

    @Override
    protected int getLayoutId() {
        if (isMyProfile)
            return R.layout.kt_activity_myprofile;
        else
            return R.layout.kt_activity_userprofile;
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        if (isMyProfile) {
            options.rightIconRes = R.drawable.kryptanium_top_setting_icon;
            options.rightClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatsReporter.report(getContext(), "elmetia_community_profile_click_setting", null);
                    AccountSettingsPage controller = new AccountSettingsPage(context, null);
                    pushControllerInHorizontal(context, controller);

                }
            };
            options.title = context.getString(R.string.kt_profile);
        } else {
            options.showBack = true;
            options.title = context.getString(R.string.kt_profile_title);
        }

        return TitleBarFactory.createTitleBar(getContext(), this, options);
    }

    /**
     * Depends on findViews having run. Both branches differ only in the word put into the
     * introduction template, and each ends with loadUserInfo(false), so the games load once the
     * user info arrives.
     */
    private void bindHeader() {
        Activity mActivity = (Activity) getContext();
        if (isMyProfile) {
            // likeEntryView and the tip views are only bound when community is enabled, so this
            // guard also keeps them non-null.
            if (CoreConfig.communityEnabled) {
                likeEntryView.setVisibility(View.VISIBLE);
                firstTipView.setText(mActivity.getString(R.string.kt_profile_create_topic));
                secondTipView.setText(mActivity.getString(R.string.kt_community_like));
            }
            String template = mActivity.getString(R.string.kt_game_introduction);
            introView.setText(String.format(ToastUtil.toFormatString(template), mActivity.getString(R.string.kt_profile)));

            loadUserInfo(false);

        } else {

            if (CoreConfig.communityEnabled) {
                likeEntryView.setVisibility(View.VISIBLE);
                firstTipView.setText(mActivity.getString(R.string.kt_profile_create_topic));
                secondTipView.setText(mActivity.getString(R.string.kt_community_like));
            }

            String template = mActivity.getString(R.string.kt_game_introduction);
            introView.setText(String.format(ToastUtil.toFormatString(template), mActivity.getString(R.string.kt_userprofile_game_intro)));

            loadUserInfo(false);
        }

        // Gender 1 selects the boy badge and 2 the girl badge; any other value leaves the badge
        // background as the layout set it. The values come from the model before the fetch, and
        // updateLevelBadge applies them again after it.
        if (getUser().gender == 1) {
            levelBadgeView.setBackgroundResource(R.drawable.kt_boy_badge);
        } else if (getUser().gender == 2) {
            levelBadgeView.setBackgroundResource(R.drawable.kt_girl_badge);
        }
    }

    /**
     * Order matters: bindHeader and updateRedDots use the fields that findViews assigns.
     */
    private void loadProfile() {
        findViews();
        bindHeader();
        updateRedDots();
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    /**
     * Fields for disabled features stay null: followCountView and relationButton are set only for
     * other users with friends enabled, and the topic and like views only with community enabled.
     * Later code guards them with the same flags.
     */
    private void findViews() {
        View parentView = getView();
        avatarView = (ImageView) parentView.findViewById(R.id.kt_profile_img);

        nameView = (TextView) parentView.findViewById(R.id.kt_profile_name);

        if (!isMyProfile) {
            if (CoreConfig.friendsEnabled) {
                followCountView = (TextView) parentView.findViewById(R.id.kt_profile_follow_count);
                relationButton = (TextView) parentView.findViewById(R.id.kt_add_friend);
            } else {
                // The add-friend view is hidden, and relationButton stays unassigned.
                parentView.findViewById(R.id.kt_add_friend).setVisibility(View.GONE);
            }
        }

        if (CoreConfig.communityEnabled) {
            topicEntryView = parentView.findViewById(R.id.kt_topic_entry);
            likeEntryView = parentView.findViewById(R.id.kt_like_entry);

            topicCountView = (TextView) parentView.findViewById(R.id.kt_profile_topic_count);
            fansCountView = (TextView) parentView.findViewById(R.id.kt_profile_fans_count);
            firstTipView = (TextView) parentView.findViewById(R.id.kt_topic_text);
            secondTipView = (TextView) parentView.findViewById(R.id.kt_like_text);

            // ItemTouchListener is attached to both entries; their clicks reach onClick through
            // viewsHasClickEvent.
            topicEntryView.setOnTouchListener(new ItemTouchListener());
            likeEntryView.setOnTouchListener(new ItemTouchListener());
        } else {
            parentView.findViewById(R.id.kt_topic_entry).setVisibility(View.GONE);
            parentView.findViewById(R.id.kt_like_entry).setVisibility(View.GONE);
        }
        gameListView = (HorizontalListView) parentView.findViewById(R.id.kt_moregame_horizontallistview);
        introView = (TextView) parentView.findViewById(R.id.kt_profile_introduction);

        levelBadgeView = (ImageView) parentView.findViewById(R.id.kt_sex_img);

        introContainer = parentView.findViewById(R.id.kt_introduction_container);
        introText = (TextView) parentView.findViewById(R.id.kt_userprofile_introduction_text);
    }

    /**
     * With refresh true the game list is not reloaded, so bind notifications update only the
     * header. With false, loadData runs after the header is filled.
     */
    private void updateProfile(boolean refresh) {
        updateAvatar();

        nameView.setText(getUser().nickname);

        if (CoreConfig.communityEnabled) {
            // Counts are shown in parentheses; a topic count of 5 is shown as "(5)".
            int topicFollowCount = getUser().topicCount;
            topicCountView.setText("(" + topicFollowCount + ")");
            fansCountView.setText("(" + getUser().fansCount + ")");
        }

        if (CoreConfig.friendsEnabled && !isMyProfile) {
            followCountView.setText("(" + getUser().followCount + ")");
        }

        if (CoreConfig.friendsEnabled && !isMyProfile) {
            // A logged-out viewer sees the add-friend state (0). A viewer who is the profile's own
            // user sees state 3, which hides the button. Only otherwise is the server asked.
            if (!LoginManager.isLoggedIn()) {
                showRelationState(0);
            } else if (getUser().isSelf()) {
                showRelationState(3);
            } else {
                requestRelationState();
            }
        }

        if (!refresh)
            loadData();
    }

    private void requestRelationState() {
        // Asks for the friendship between the current login user and this profile's user, so it
        // needs a logged-in user. The returned tag goes to addRequestTag.
        int tag = FriendApi.showFriendship(LoginManager.getCurrentUser().userId, getUser().userId, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (success) {
                    FriendshipStatus status = (FriendshipStatus) successObj;
                    if (status != null) {
                        relationState = status.status;
                        // The header_far area, which opens the user list, is shown only while the
                        // status is 1 (friends).
                        getView().findViewById(R.id.kt_profile_header_far).setVisibility(relationState == 1 ? View.VISIBLE : View.GONE);
                        showRelationState(relationState);
                    } else {
                        ErrorHandler.handleError(failureObj);
                    }
                }
            }
        });
        addRequestTag(tag);
    }

    // 0: not friends, 1: friends, 2: invitation sent; any other state hides the button
    private void showRelationState(int state) {
        if (CoreConfig.friendsEnabled) {
            // The state is stored here so that onClick, which reads relationState, acts on what
            // the button shows. Only the friends state (1) gets a touch listener.
            relationState = state;
            relationButton.setVisibility(View.VISIBLE);
            switch (relationState) {
                case 0:
                    relationButton.setBackgroundResource(R.drawable.kt_addfriend_corner_normal);
                    relationButton.setText(R.string.kt_add_friend);
                    break;
                case 1:
                    relationButton.setBackgroundResource(R.drawable.kt_delete_friend);
                    relationButton.setText(R.string.kt_friend);
                    relationButton.setOnTouchListener(new ItemTouchListener());
                    break;
                case 2:
                    relationButton.setBackgroundResource(R.drawable.kt_done_friend);
                    relationButton.setText(R.string.kt_request_sent);
                    break;
                default:
                    relationButton.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Wraps each returned model as a ContentListItem, which assumes every element is a GameItem.
     * The first page gets a fresh adapter; any other page replaces the items of the existing one.
     */
    private void showGames(ArrayList<BaseModel> games, int page) {
        Activity mActivity = (Activity) getContext();
        ArrayList<ListItem> gameItemList = new ArrayList<ListItem>();

        // The list view is looked up again from the current view rather than relying on the field.
        gameListView = (HorizontalListView) getView().findViewById(R.id.kt_moregame_horizontallistview);

        gameItemList.clear();
        // A null list is treated as empty, so the first page still gets an adapter, just with no
        // items.
        int len = (games == null) ? 0 : games.size();
        for (int i = 0; i < len; i++) {
            gameItemList.add(new ContentListItem((GameItem) games.get(i)));
        }
        // On a later page the old items are cleared before adding, so the list shows only the
        // newest page rather than an accumulation.
        if (!isFirstPage(page)) {
            ListAdapter adapter = (ListAdapter) gameListView.getAdapter();
            adapter.clearItems();
            adapter.addItems(gameItemList);
        } else {
            ListAdapter adapter = new ListAdapter(mActivity, gameListView, gameItemList);
            gameListView.setListAdapter(adapter);
        }
        setupGameClick();
    }

    private void setupGameClick() {
        if (gameClickListener == null) {
            gameClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is read from the adapter at the clicked position. A missing item,
                    // model or URL makes the click do nothing.
                    ContentListItem adapterItem = (ContentListItem) gameListView.getAdapter().getItem(position);
                    GameItem gameModel;
                    if (adapterItem != null) {
                        gameModel = adapterItem.getModel();
                        if (gameModel != null) {
                            String url = gameModel.getUrl();
                            if (url != null) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                if (isMyProfile)
                                    map.put("from", "self");
                                else
                                    map.put("from", "others");
                                // The report carries from=self or from=others before the game URL
                                // is opened.
                                StatsReporter.report(AppContext.getContext(), "elmetia_cross_promotion_profile", map);
                                ToastUtil.openUrl(url);
                            }
                        }
                    }
                }
            };

            gameListView.setOnItemClickListener(gameClickListener);
        }

    }

    @Override
    protected void loadData() {
        // The page is captured when the request is made, and showGames uses that value to choose
        // between creating an adapter and replacing the items.
        final int curPage = getCurrentPage();
        int tag = FriendApi.listUserGames(getUser().userId, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                // A reply that arrives after destruction is dropped, because onDestroy has nulled
                // the views that showGames would touch.
                if (!isDestroyed() && success) {
                    Pagination pagination = (Pagination) successObj;
                    if (pagination != null) {
                        ArrayList<BaseModel> gameList = pagination.getItems();
                        showGames(gameList, curPage);
                    } else {
                        // A success with a null pagination is passed to ErrorHandler with
                        // failureObj.
                        ErrorHandler.handleError(failureObj);
                    }
                }
            }
        });
        addRequestTag(tag);
    }

    /**
     * Does nothing when getUser() is null. Otherwise the reply replaces userModel and feeds
     * updateProfile, updateLevelBadge and, on the own profile, the introduction box.
     */
    protected void loadUserInfo(final boolean refresh) {
        if (getUser() != null) {
            int tag = AccountApi.requestUserInfo(getUser().userId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    // The destroyed check comes before hideLoading and every view update, since
                    // onDestroy nulls those views.
                    if (!isDestroyed()) {
                        hideLoading();
                        if (success) {
                            UserProfile user = (UserProfile) successObj;
                            if (user != null) {
                                // extras is copied from the current model onto the fetched one, so
                                // it survives the replacement.
                                user.extras = getUser().extras;
                                userModel = user;

                                // On your own profile the fetched user becomes the login user and is
                                // written to storage, so the stored copy matches what the server
                                // just returned.
                                if (isMyProfile)
                                    LoginManager.saveUserInfo(getContext(), user);

                                updateProfile(refresh);

                                updateLevelBadge();

                                // The introduction box is shown only on the own profile with
                                // non-empty text; nothing here hides it again.
                                if (isMyProfile) {
                                    if (!TextUtils.isEmpty(getUser().introduction)) {
                                        introContainer.setVisibility(View.VISIBLE);
                                        introText.setText(getUser().introduction);
                                    }
                                }
                            }
                        } else {
                            ErrorHandler.handleError(failureObj);
                        }
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    @Override
    protected boolean canLoadNextPage() {
        return false;
    }

    @Override
    protected boolean clearTitlebarListeners() {
        return false;
    }

    @Override
    public void onDestroy(Context context) {
        gameListView = null;
        userModel = null;
        avatarView = null;
        nameView = null;
        introView = null;
        fansCountView = null;
        followCountView = null;
        topicCountView = null;
        topicEntryView = null;
        likeEntryView = null;
        firstTipView = null;
        secondTipView = null;
        gameClickListener = null;
        super.onDestroy(context);
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[]{
                R.id.kt_topic_entry,
                R.id.kt_profile_header_far, R.id.kt_like_entry,
                R.id.kt_add_friend};
    }

    /**
     * Reports the click first, then goes on only if ErrorHandler.checkLogin passes. On success it
     * posts an invitation-sent notification carrying the user and switches the button to state 2.
     */
    private void addFriend() {
        StatsReporter.report(getContext(), "elmetia_community_profile_click_add_friend", null);
        if (ErrorHandler.checkLogin(this)) {
            showLoading();
            int tag = FriendApi.requestFriendship(getUser().userId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                    hideLoading();
                    if (success) {
                        Notification notification = new Notification("com.elmetia.notification.friend.invitation.sent");
                        notification.data = getUser();
                        NotificationCenter.post(notification);
                        showRelationState(2);
                        ToastUtil.show(R.string.kt_friend_invitation_sent);
                    } else {
                        ErrorHandler.handleError(failureObj);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    /**
     * The removal request is built inside the listener passed to the confirmation dialog, whose
     * message is formatted with the user's nickname. On success the button returns to state 0 and
     * a friend-delete notification carrying the user is posted.
     */
    private void deleteFriend() {
        if (CoreConfig.friendsEnabled) {
            Activity activity = (Activity) getContext();
            String message = String.format(ToastUtil.toFormatString(activity.getString(R.string.kt_delete_friend_message)), getUser().nickname);
            AlertDialogHelper.show(activity, null, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The login check runs again when the dialog button is pressed, not when the
                    // dialog opens.
                    if (ErrorHandler.checkLogin(UserProfileController.this)) {
                        showLoading();
                        int tag = FriendApi.removeFriendship(getUser().userId, new KTNetRequestListener() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                                hideLoading();
                                if (success) {
                                    showRelationState(0);
                                    ToastUtil.show(R.string.kt_delete_friend_success);
                                    Notification notification = new Notification("com.elmetia.notification.friend.delete");
                                    notification.data = getUser();
                                    NotificationCenter.post(notification);
                                } else {
                                    ErrorHandler.handleError(failureObj);
                                }
                            }
                        });
                        addRequestTag(tag);
                    }
                }
            }, true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.kt_topic_entry) {
            String eventId = "elmetia_community_profile_click_topic";
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", isMyProfile ? "myself" : "others");
            StatsReporter.report(getContext(), eventId, map);
            Intent intent = new Intent();

            intent.putExtra("is_myprofile", isMyProfile);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("model", getUser());
            // When the topics page reports a change, this profile rebuilds itself through
            // onViewCreated so that its counts are fetched again.
            TopicCallback callback = new TopicCallback() {
                @Override
                public void onDataChanged() {
                    UserProfileController.this.onViewCreated(AppContext.getContext(), getView());
                }
            };
            params.put("callback", callback);
            UserTopicsController controller = new UserTopicsController(AppContext.getContext(), intent, params);
            pushControllerInHorizontal(AppContext.getContext(), controller);
        } else if (id == R.id.kt_profile_header_far) {
            Intent intent = new Intent();
            intent.putExtra("is_myprofile", isMyProfile);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("model", getUser());
            UserListController controller = new UserListController(AppContext.getContext(), intent, params);
            pushControllerInHorizontal(AppContext.getContext(), controller);
            // Opening the user list from the own profile clears the shared needRefresh flag.
            if (isMyProfile)
                needRefresh = false;
        } else if (id == R.id.kt_like_entry) {
            String eventId = "elmetia_community_profile_click_like";
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from", isMyProfile ? "myself" : "others");
            StatsReporter.report(getContext(), eventId, map);
            Intent intent = new Intent();
            HashMap<String, Object> params = new HashMap<String, Object>();
            intent.putExtra("is_myprofile", isMyProfile);
            params.put("model", getUser());
            UserLikesPage controller = new UserLikesPage(AppContext.getContext(), intent, params);
            pushControllerInHorizontal(AppContext.getContext(), controller);

        } else if (id == R.id.kt_add_friend) {
            // Only states 0 and 1 act; a click in state 2 (invitation sent) or any other state
            // does nothing.
            if (relationState == 0) {
                addFriend();
            } else if (relationState == 1) {
                deleteFriend();
            } else if (relationState == 2) {

            }
        }
    }

    @Override
    protected Hashtable<String, Object> getMoreGameConfig() {
        Hashtable<String, Object> param = null;
        if (CoreConfig.moreGameEnabled && isMyProfile && AccountState.isEnabled(3)) {
            param = new Hashtable<String, Object>();
            param.put("analytics", "profile");
        }
        return param;
    }

    /**
     * Applies the same gender-to-badge mapping as bindHeader, but checks for a null view first,
     * since notifications can call it.
     */
    private void updateLevelBadge() {
        if (levelBadgeView != null) {
            if (getUser().gender == 1) {
                levelBadgeView.setBackgroundResource(R.drawable.kt_boy_badge);
            } else if (getUser().gender == 2) {
                levelBadgeView.setBackgroundResource(R.drawable.kt_girl_badge);
            }
        }
    }

    /**
     * On the own profile the login user is read on every call, so updates kept by LoginManager
     * show without reassigning userModel.
     */
    private UserProfile getUser() {
        return isMyProfile ? LoginManager.getCurrentUser() : userModel;
    }

    /**
     * With an empty avatar URL, the default image is set and the click handler is removed.
     * Otherwise a click shows the full image; the own profile uses the login user's bitmap, and
     * another user's avatar is fetched as a 120 by 120 thumbnail.
     */
    private void updateAvatar() {
        if (!TextUtils.isEmpty(getUser().avatarUrl)) {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ErrorHandler.showImage(null, null, getUser().avatarUrl);
                }
            });
            if (isMyProfile) {
                UserProfile user = LoginManager.getCurrentUser();
                avatarView.setImageBitmap(user.getAvatarBitmap());
            } else {
                ImageCache.getThumbnailCache().loadBitmap(ImageLoader.getResizedUrl(getUser().avatarUrl, 120, 120), new BitmapLoadListener() {

                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        // The loaded bitmap is applied only if it is non-null and the screen still
                        // exists. A failed load leaves the current image in place.
                        if (bitmap != null && !isDestroyed()) {
                            avatarView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }
        } else {
            avatarView.setImageResource(R.drawable.kt_default_avatar);
            avatarView.setOnClickListener(null);
        }
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if ("elmetia.notification.account.loginstatuschanged".equals(notification.name)) {
            if (isMyProfile) {
                getHandler().sendEmptyMessage(1);
            } else {
                if (LoginManager.isLoggedIn()) {
                    // Reads userModel directly rather than through getUser, which is the same
                    // object on another user's profile.
                    if (userModel.isSelf()) {
                        showRelationState(3);
                    } else {
                        requestRelationState();
                    }
                } else {
                    showRelationState(0);
                }
            }

        } else if ("elmetia.notification.account.email.bind".equals(notification.name) || "elmetia.notification.account.phone.bind".equals(notification.name)) {
            // Bind events reload the user info with refresh true, so the header updates while the
            // game list is left as it is.
            loadUserInfo(true);
        } else if (notification.isNamed("com.elmetia.newmsgstatus.changed")) {
            updateRedDots();
        } else if (notification.isNamed("com.elmetia.notification.account.nickname.changed")) {
            if (isMyProfile) {
                nameView.setText(LoginManager.getCurrentUser().nickname);
            }
        } else if (notification.isNamed("com.elmetia.notification.account.gender.changed")) {
            if (isMyProfile) {
                updateLevelBadge();
            }
        } else if (notification.isNamed("elmetia.notification.account.useravatarchanged")) {
            if (isMyProfile) {
                updateAvatar();
            }
        } else if (notification.isNamed("elmetia.notification.community.deletedtopic")) {
            // A deleted topic reloads with refresh false, which also fetches the game list again.
            loadUserInfo(false);
        }
    }

    // 8 and 16 select the topic and like badges in the message status
    private void updateRedDots() {
        // The null checks cover the case where the community views were never bound or have been
        // nulled by onDestroy.
        if (isMyProfile && CoreConfig.communityEnabled) {
            if (topicEntryView != null)
                topicEntryView.findViewById(R.id.kt_user_redot).setVisibility(SettingsStore.hasNewMessage(8) ? View.VISIBLE : View.GONE);
            if (likeEntryView != null){
                likeEntryView.findViewById(R.id.kt_user_like_redot).setVisibility(SettingsStore.hasNewMessage(16) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (isMyProfile) {
                    if (LoginManager.isLoggedIn()) {
                        replaceTitlebar();
                    } else {
                        if (topicEntryView != null && topicEntryView.findViewById(R.id.kt_user_redot) != null) {
                            topicEntryView.findViewById(R.id.kt_user_redot).setVisibility(View.GONE);
                        }
                        if (likeEntryView != null && likeEntryView.findViewById(R.id.kt_user_like_redot) != null) {
                            likeEntryView.findViewById(R.id.kt_user_like_redot).setVisibility(View.GONE);
                        }
                    }
                    onViewCreated(AppContext.getContext(), getView());
                }
                break;
        }
        return super.handleMessage(msg);
    }
}
