/*
 * Builds the hot page, which shows a topic carousel with a page indicator, an image strip and one
 * gallery that holds either games or active users. After the view is created, a main-page request
 * fills the topic, image and game lists. If that response has no games, an active-user request
 * follows. Both network listeners only fill the model lists and post a handler message, and
 * handleMessage then redraws the galleries from those lists through showGalleries. Community
 * notifications repeat the main-page load, and message-status notifications toggle the new-message
 * hint.
 */
package com.elmetia.ui.hot;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.api.ApiRequests;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.home.data.MainPageContent;
import com.elmetia.item.GameGalleryItem;
import com.elmetia.item.ImageGalleryItem;
import com.elmetia.item.TopicGalleryItem;
import com.elmetia.item.UserGalleryItem;
import com.elmetia.model.AccountState;
import com.elmetia.model.GameItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.msgbox.ui.MessageBoxPage;
import com.elmetia.open.KTError;
import com.elmetia.open.KryptaniumFeatureManager;
import com.elmetia.profile.UserProfileController;
import com.elmetia.report.ui.TopicDetailPage;
import com.elmetia.res.R;
import com.elmetia.stats.StatsReporter;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PageIndicator;
import com.elmetia.widget.YoGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * hot page
 *
 */
public class HotPage extends BaseController implements ActionListener {
    protected boolean pendingRefresh;

    private String lastCursor = "0";

    /**
     * The network listeners fill these model lists and showGalleries reads them. onDestroy sets
     * them to null, and both network callbacks check isDestroyed before touching them.
     */
    private ArrayList<TopicDetailModel> topicModels = new ArrayList<TopicDetailModel>();
    private ArrayList<TopicDetailModel> imageModels = new ArrayList<TopicDetailModel>();
    private ArrayList<GameItem> gameModels = new ArrayList<GameItem>();
    private ArrayList<BaseModel> userModels = new ArrayList<BaseModel>();

    
    /**
     * The topic and image adapters are created once and refilled on later loads. The player and
     * user adapters are rebuilt each time they are shown, because both are set on the same gallery
     * view.
     */
    private ListAdapter topicAdapter;
    private ListAdapter imageAdapter;
    private ListAdapter playerAdapter;
    private ListAdapter userAdapter;

    /**
     * This title sits above the shared gallery. showGameGallery and showUserGallery each set it,
     * so it names whichever list was drawn last.
     */
    private TextView sectionTitle;

    private boolean imageLoaded;
    private boolean playerLoaded;
    private boolean userLoaded;
    
    /**
     * The root view is kept from onViewCreated so the player and user click listeners can be bound
     * later, when their data is drawn.
     */
    private View contentView;
    
    private AdapterView.OnItemClickListener topicClickListener;
    private AdapterView.OnItemClickListener playerClickListener;
    private AdapterView.OnItemClickListener userClickListener;
    private AdapterView.OnItemClickListener imageClickListener;
    
    /**
     * Holds the most recent main-page listener; createPageListener replaces it on every load.
     */
    private KTNetRequestListener requestListener;
    
    private int requestIndex;
    
    /**
     * Limits which selected topic positions move the page indicator. It matches the five-topic cap
     * applied when a main page arrives.
     */
    private final int maxPageItems = 5;
    
    /**
     * Subscribes to four community events, which trigger a reload, and to the message status
     * event, which updates the hint. handleNotification handles all five.
     */
    public HotPage(Context context) {
        super(context);
        NotificationCenter.addObserver(this, "elmetia.notification.community.createdreply");
        NotificationCenter.addObserver(this, "elmetia.notification.community.deletedreply");
        NotificationCenter.addObserver(this, "elmetia.notification.community.createdtopic");
        NotificationCenter.addObserver(this, "elmetia.notification.community.deletedtopic");
        NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
    }

    @Override
    public void onDestroy(Context context) {
        // Drops the model lists, adapters and click listeners before the base teardown. The
        // network callbacks check isDestroyed before using these fields.
        gameModels = null;
        imageAdapter = null;
        imageClickListener = null;
        imageModels = null;
        lastCursor = null;
        playerAdapter = null;
        playerClickListener = null;
        topicAdapter = null;
        topicClickListener = null;
        topicModels = null;
        userAdapter = null;
        userClickListener = null;
        userModels = null;
        super.onDestroy(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_hotpage;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        // The views are set up and the listeners bound before loading starts, so sectionTitle and
        // contentView are already set when a result is drawn.
        super.onViewCreated(context, view);
        contentView = view;

        setupViews();
        bindTopicGallery(view);
        bindImageGallery();
        startFirstLoad(view);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Opens the message box when the current intent carries the open-msgbox action and
        // ControllerStack reports that action as not yet handled. Any other action leaves the page
        // as it is.
        String action = ControllerStack.getCurrentIntent().getStringExtra("action");
        if ("action-open-msgbox".equals(action)) {
            if (!ControllerStack.isActionHandled(action)) {
                MessageBoxPage msgBox = new MessageBoxPage(context, null);
                pushController(msgBox);
            }
        }
    }

    /**
     * Sets the indicator drawables and shows the message box and news entries. The hint's starting
     * state comes from the stored new-message flag for type 1, the same type that
     * handleNotification checks.
     */
    private void setupViews() {
        View parentView = getView();
        PageIndicator topicPageIndicator = (PageIndicator) parentView.findViewById(R.id.hotpage_topic_indicator);
        topicPageIndicator.setActiveDrawable(R.drawable.page_indicator_selected);
        topicPageIndicator.setInactiveDrawable(R.drawable.page_indicator_normal);
        
        sectionTitle = (TextView) parentView.findViewById(R.id.hotpage_section_title);
        View msgBoxView = parentView.findViewById(R.id.hotpage_msgbox);
        msgBoxView.setVisibility(View.VISIBLE);
        View newsView = parentView.findViewById(R.id.hotpage_news);
        newsView.setVisibility(View.VISIBLE);
        View msgHintView = getView().findViewById(R.id.hotpage_msg_hint);
        msgHintView.setVisibility(SettingsStore.hasNewMessage(1) ? View.VISIBLE : View.GONE);
        
        
       Context c = AppContext.getContext();
       // large screens get taller galleries
       if(ToastUtil.isLargeScreen(c)){
           Resources resource = c.getResources();
           // The topic gallery container is resized only when the layout contains it; the image
           // list height is then set to its large-screen dimension.
           View galleryView = parentView.findViewById(R.id.hotpage_topic_gallery_container);
           if(galleryView != null){
               ViewGroup.LayoutParams layoutParams = galleryView.getLayoutParams();
               layoutParams.height = resource.getDimensionPixelSize(R.dimen.hotpage_topic_gallery_height_large);
               galleryView.setLayoutParams(layoutParams);
           }
           HorizontalListView imageList = (HorizontalListView) parentView.findViewById(R.id.hotpage_image_gallery);
           ViewGroup.LayoutParams layoutParams = imageList.getLayoutParams();
           layoutParams.height = resource.getDimensionPixelSize(R.dimen.hotpage_image_gallery_height_large);
           imageList.setLayoutParams(layoutParams);
       }
    }

    /**
     * Shows the loading state before the first request. The page listener hides it when the
     * response arrives, unless the page has been destroyed.
     */
    private void startFirstLoad(View view) {
        YoGallery topicGallery = (YoGallery)view.findViewById(R.id.hotpage_topic_gallery);
        topicGallery.setScrollFactor(-1f);
        showLoading();
        loadMainPage(AppContext.getContext());
    }
    
    private void loadMainPage(Context c) {
        requestIndex = -1;

        // The request id is tagged through addRequestTag. handleNotification calls this method
        // again to reload, and that path does not show the loading state.
        int requestId = ApiRequests.requestMainPage(createPageListener());
        addRequestTag(requestId);
    }

    /**
     * Redraws from the current lists in a fixed order, with games before users. When both lists
     * hold items, the user gallery replaces the games on the shared view and title. The user
     * gallery is skipped when its list is empty, while the other galleries are redrawn even with
     * zero items.
     */
    private void showGalleries() {
        
        if (topicModels != null)
            showTopicGallery(topicModels);

        if (imageModels != null)
            showImageGallery(imageModels);

        if (gameModels != null)
            showGameGallery(gameModels);
        
        if (userModels != null && userModels.size() > 0)
            showUserGallery(userModels);
    }

    private void bindImageGallery() {
        // The listener is created only once and reused. A click passes the tapped item's data as
        // "model" to a TopicDetailPage, which is pushed horizontally.
        if (imageClickListener == null) {
            imageClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("model", ((ListItem) imageAdapter.getItem(position)).getData());
                    TopicDetailPage topicDetail = new TopicDetailPage(HotPage.this.getContext(),
                            null, params);
                    pushControllerInHorizontal(HotPage.this.getContext(), topicDetail);
                }
            };
        }
        HorizontalListView imageGallery = (HorizontalListView) getView().findViewById(R.id.hotpage_image_gallery);
        imageGallery.setOnItemClickListener(imageClickListener);
    }

    private void bindPlayerGallery(View view) {
        // This is bound after the game adapter is installed, so taps read from playerAdapter. A
        // tap reports a stats event and opens the game URL, and does nothing when the item, its
        // game or the URL is null.
        if (playerClickListener == null) {
            playerClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    ListItem item = (ListItem) playerAdapter.getItem(position);
                    if (item != null) {
                        GameGalleryItem prodItem = (GameGalleryItem) item;
                        GameItem gameModel = (GameItem) prodItem.getData();
                        if (gameModel != null) {
                            String gameLink = gameModel.getUrl();
                            if (gameLink != null) {
                                StatsReporter.report(getContext(), "elmetia_cross_promotion_main", null);
                                ToastUtil.openUrl(gameLink);
                            }
                        }
                    }
                }
            };
        }

        HorizontalListView playerGallery = (HorizontalListView) view.findViewById(R.id.hotpage_player_gallery);
        playerGallery.setOnItemClickListener(playerClickListener);
    }

    private void bindUserGallery(View view) {
        // Binds to the same player gallery view as bindPlayerGallery and replaces its listener, so
        // taps read from userAdapter once users are shown. A tap reports a stats event and pushes
        // the user's profile horizontally.
        if (userClickListener == null) {
            userClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    ListItem item = (ListItem) userAdapter.getItem(position);
                    if (item != null) {
                        UserGalleryItem userItem = (UserGalleryItem) item;
                        UserProfile userModel = (UserProfile) userItem.getData();
                        if (userModel != null) {
                        	HashMap<String, Object> params = new HashMap<String, Object>();
                        	StatsReporter.report(getContext(), "elmetia_cross_active_users_main", null);
                        	params.put("model", userModel);
                        	UserProfileController upc = new UserProfileController(getContext(), null, params);
                        	pushControllerInHorizontal(getContext(), upc);
                        }
                    }
                }
            };
        }

        HorizontalListView playerGallery = (HorizontalListView) view.findViewById(R.id.hotpage_player_gallery);
        playerGallery.setOnItemClickListener(userClickListener);
    }

    /**
     * 
     * @param view
     */
    private void bindTopicGallery(View view) {
        // Besides the click listener that opens the topic detail, a selection listener moves the
        // page indicator to the selected position.
        YoGallery topicGallery = (YoGallery) view.findViewById(R.id.hotpage_topic_gallery);
        if (topicClickListener == null) {
            topicClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("model", ((ListItem) topicAdapter.getItem(position)).getData());
                    TopicDetailPage topicDetail = new TopicDetailPage(HotPage.this.getContext(),
                            null, params);
                    pushControllerInHorizontal(HotPage.this.getContext(), topicDetail);
                }
            };
        }

        topicGallery.setOnItemClickListener(topicClickListener);

        class PositionHolder {
            public int position = 0;
        }
        ;
        final PositionHolder counter = new PositionHolder();
        topicGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                counter.position = position;
                // Positions outside 0 to 4 leave the indicator unchanged; selecting position 3
                // sets the indicator to page index 3, the fourth page.
                if (position >= 0 && position < maxPageItems) {
                    PageIndicator topicPageIndicator = (PageIndicator) getView().findViewById(
                            R.id.hotpage_topic_indicator);
                    topicPageIndicator.setCurrentPage(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    
    /**
     * Builds the listener for the main-page request and stores it in requestListener. The listener
     * hides the loading state and refills the lists, then either posts a redraw at once or leaves
     * the redraw to the active-user request.
     */
    private KTNetRequestListener createPageListener(){
        requestListener = new KTNetRequestListener(){

            @Override
            public void onNetRequestComplete(KTNetRequest request,
                    boolean success, Object successObj, Object failureObj) {
                // A response that arrives after the page is destroyed is dropped before the nulled
                // lists or views are touched.
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                if (success) {
                    MainPageContent page = (MainPageContent) successObj;
                    // A successful but null page leaves the lists and galleries unchanged.
                    if (page != null) {
                        if (topicModels != null)
                            topicModels.clear();
                        
                        // keeps at most five topics
                        int limitCount = 0;
                        for(TopicDetailModel model : page.getTopics()) {
                            topicModels.add(model);
                            limitCount++;
                            // The check comes after the add, so the fifth topic is kept: after it,
                            // limitCount is 5, which is more than 4, and the loop stops.
                            if (limitCount > 4) {
                                break;
                            }
                        }
                        
                        if (imageModels != null)
                            imageModels.clear();
                        
                        // Image topics are copied in full, with no cap.
                        imageModels.addAll(page.getImageTopics());
                        
                        if (gameModels != null)
                            gameModels.clear();
                        
                        // When there are games, the gallery is redrawn at once through the
                        // handler, without the users of an earlier load. Otherwise active users
                        // are requested as a fallback for the shared gallery.
                        if (page.getGames().size()>0) {
                            gameModels.addAll(page.getGames());
                            // Clearing the users keeps showGalleries from drawing them after the
                            // games, which would replace the games on the shared gallery.
                            userModels.clear();
                            getHandler().sendMessage(getHandler().obtainMessage());
                        }else {
                            requestActiveUsers();
                        }
                    }
                }else {
                    // On failure, the error description is shown as a toast; no redraw is posted,
                    // so the galleries keep their previous content.
                    KTError error = (KTError)failureObj;
                    ToastUtil.show(error.description);
                }
            }
            
        };
        
        return requestListener;
    }
    
    
    /**
     * Fallback for a main page with no games: calls FriendApi.listLivelyUsers with 10 and tags the
     * request id.
     */
    protected void requestActiveUsers() {
        int userRequestId = FriendApi.listLivelyUsers(10, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request,
                    boolean success, Object successObj, Object failureObj) {

                if (isDestroyed()) {
                    return;
                }
                if (success) {
                    Pagination userPage = (Pagination) successObj;

                    if (userPage != null) {
                        // The user list is replaced only on success with a non-null page;
                        // otherwise it keeps its earlier contents.
                        if (userModels != null)
                            userModels.clear();
                        userModels.addAll(userPage.getItems());
                    }

                }

                // The redraw is posted whether or not the request succeeded, so the emptied game
                // gallery and the other lists are drawn even when no users arrive.
                getHandler().sendMessage(getHandler().obtainMessage());
            }
        });
        addRequestTag(userRequestId);
    }
    
    /**
     * @param modelList
     */
    private void showTopicGallery(ArrayList<TopicDetailModel> modelList) {
        final Context c = getContext();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        int len = modelList == null ? 0 : modelList.size();

        // The indicator page count equals the topic count, so a page with three topics shows three
        // pages.
        PageIndicator topicPageIndicator = (PageIndicator) getView().findViewById(R.id.hotpage_topic_indicator);
        topicPageIndicator.setPageCount(len);
        topicPageIndicator.setIndicatorSpacing(c.getResources().getDimensionPixelSize(R.dimen.page_indicator_spacing));

        for (int i = 0; i < len; i++) {
            // Each topic is wrapped with this page as its action listener, so item actions reach
            // onAction.
            items.add(new TopicGalleryItem(modelList.get(i), this));
        }

        YoGallery topicGallery = (YoGallery) getView().findViewById(R.id.hotpage_topic_gallery);
        // The adapter is created and set on the gallery only once. Later loads refill it, and the
        // selection returns to the first item each time.
        if (topicAdapter == null) {
            topicAdapter = new ListAdapter(c, topicGallery, items);
            topicGallery.setAdapter(topicAdapter);
        } else {
            topicAdapter.clearItems();
            topicAdapter.addItems(items);
        }

        topicGallery.setSelection(0);

        topicAdapter.notifyDataSetChanged();
        topicAdapter.refresh();
        KTLog.d("YpHotPage", "setTopicGallery size=" + items.size());
    }

    private void showImageGallery(ArrayList<TopicDetailModel> modelList) {
        HorizontalListView imageGallery = (HorizontalListView) getView().findViewById(R.id.hotpage_image_gallery);

        final Context c = getContext();
        if (!imageLoaded) {
            imageLoaded = true;
        }

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        int len = modelList == null ? 0 : modelList.size();
        for (int i = 0; i < len; i++) {
            // Each image item also receives the gallery view it is drawn in.
            items.add(new ImageGalleryItem(modelList.get(i), this, imageGallery));
        }

        // Same reuse rule as the topic adapter: create and attach once, then clear and refill.
        if (imageAdapter == null) {
            imageAdapter = new ListAdapter(c, imageGallery, items);
            imageGallery.setListAdapter(imageAdapter);
        } else {
            imageAdapter.clearItems();
            imageAdapter.addItems(items);
        }

        imageGallery.setSelection(0);

        imageAdapter.notifyDataSetChanged();
        imageAdapter.refresh();

        KTLog.d("YpHotPage", "setImageGallery size=" + items.size());
    }

    private void showGameGallery(ArrayList<GameItem> gameModelList) {
        final Context c = getContext();
        if (!playerLoaded) {
            playerLoaded = true;
        }

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        int len = gameModelList == null ? 0 : gameModelList.size();

        for (int i = 0; i < len; i++) {
            items.add(new GameGalleryItem(gameModelList.get(i)));
        }

        HorizontalListView playerGallery = (HorizontalListView) getView().findViewById(R.id.hotpage_player_gallery);
        // A new adapter is installed on every call because the user gallery may have replaced it
        // on the shared view. The click listener is rebound after it so the two stay matched.
        playerAdapter = new ListAdapter(c, playerGallery, items);
        playerGallery.setListAdapter(playerAdapter);
        playerGallery.setSelection(0);
        sectionTitle.setText(R.string.hotpage_games_title);
        bindPlayerGallery(contentView);

        playerAdapter.notifyDataSetChanged();
        playerAdapter.refresh();

        KTLog.d("YpHotPage", "setGamesGallery size=" + gameModelList.size());
    }
    
    
    private void showUserGallery(ArrayList<BaseModel> userModelList) {
        final Context c = getContext();
        if (!userLoaded) {
            userLoaded = true;
        }

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        int len = userModelList == null ? 0 : userModelList.size();

        for (int i = 0; i < len; i++) {
            // Each entry is cast to UserProfile, so this list must hold only profiles, as filled
            // from the active-user page.
            items.add(new UserGalleryItem((UserProfile)userModelList.get(i)));
        }

        HorizontalListView playerGallery = (HorizontalListView) getView().findViewById(R.id.hotpage_player_gallery);
        // Replaces the game adapter and title on the shared gallery, then rebinds the click
        // listener to the user handler.
        userAdapter = new ListAdapter(c, playerGallery, items);
        playerGallery.setListAdapter(userAdapter);
        playerGallery.setSelection(0);
        sectionTitle.setText(R.string.hotpage_active_users_title);
        bindUserGallery(contentView);

        userAdapter.notifyDataSetChanged();
        userAdapter.refresh();

        KTLog.d("YpHotPage", "setUserGallery size=" + userModelList.size());
    }


    @Override
    protected void handleNotification(Notification notification) {
        // Creating or deleting any topic or reply reloads the main page.
        if (notification.isNamed("elmetia.notification.community.deletedtopic")
                || notification.isNamed("elmetia.notification.community.createdtopic")
                || notification.isNamed("elmetia.notification.community.deletedreply")
                || notification.isNamed("elmetia.notification.community.createdreply")) {
            this.loadMainPage(getContext());
        } else if (notification.isNamed("com.elmetia.newmsgstatus.changed")) {
            // Only type 1 changes the hint: a count above zero shows it, and zero hides it.
            if (notification.type == 1) {
                View msgHintView = getView().findViewById(R.id.hotpage_msg_hint);
                msgHintView.setVisibility(notification.count > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public int[] viewsHasClickEvent() {
        ArrayList<Integer> array = new ArrayList<Integer>();
        if(KryptaniumFeatureManager.hasFeature(8192L)){
            array.add(R.id.hotpage_msgbox);
        }
        int[] views = null;
        if(!array.isEmpty()){
            int count = array.size();
            views = new int[count];
            for(int i = 0; i < count; i++){
                views[i] = array.get(i);
            }
        }
        return views;
    }


    @Override
    public int[] adapterViewIds() {
        // Returns the ids of the three gallery views to the base controller.
        return new int[] { R.id.hotpage_topic_gallery, R.id.hotpage_image_gallery, R.id.hotpage_player_gallery };
    }
    
    @Override
    protected Hashtable<String, Object> getMoreGameConfig() {
        // Returns a map with "analytics" set to "mainpage" only when CoreConfig enables more games
        // and AccountState.isEnabled(0) holds; otherwise it returns null.
        if (CoreConfig.moreGameEnabled && AccountState.isEnabled(0)) {
            Hashtable<String, Object> map = new Hashtable<String, Object>();
            map.put("analytics", "mainpage");
            return map;
        }
        return null;
    }

    @Override
    public void onClick(final View v) {
        // Only the message box id is handled, and it pushes a MessageBoxPage vertically. onResume
        // uses pushController for the same page instead.
        int id = v.getId();
        if (id == R.id.hotpage_msgbox) {
            Context c = getContext();
            MessageBoxPage messageBox = new MessageBoxPage(c, null);
            pushControllerInVertical(c,messageBox);
            
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        if (pendingRefresh) {
        } else {
        }
        // Every message, from either network listener, redraws the galleries from the current
        // lists and is reported as handled.
        showGalleries();
        return true;
    }
    
    @Override
    public void onAction(ListItem item, int action, Object params) {
		// Actions 1001 and 2001 from gallery items are passed with their params to ErrorHandler;
		// any other action is ignored.
		switch (action) {
		case 1001:
		case 2001: {
		    ErrorHandler.handleAction(this, params);
		}
			break;
		}

	}
}
