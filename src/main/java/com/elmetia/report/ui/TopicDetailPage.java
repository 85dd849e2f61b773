/*
 * Shows one topic's detail page: a header built from the topic model, then a list of replies
 * loaded ten at a time from the network, with an add-reply button that is shown only while the
 * topic is unlocked. The constructor takes the model, an optional callback and an entry flag from
 * the intent and extra map. onViewCreated then wires the header, footer and adapter and starts a
 * refresh, and loadData fills pages through showReplies. Taps in the header and reply rows come
 * back through onAction as numeric ids and go to report, delete and like helpers. These helpers
 * either push another controller or send a request whose tag is registered with addRequestTag.
 * Reply creation and deletion, and topic deletion, are tied to NotificationCenter names, and
 * deleting a reply may also call the optional TopicCallback.
 */
package com.elmetia.report.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.util.KTLog;
import com.elmetia.callback.TopicCallback;
import com.elmetia.core.AppContext;
import com.elmetia.core.Environment;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.chat.item.ReplyItemViewModel;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Pagination;
import com.elmetia.model.ReplyDataModel;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.model.BaseModel;
import com.elmetia.open.KTError;
import com.elmetia.report.api.NetApi;
import com.elmetia.res.R;
import com.elmetia.share.ShareOptions;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.dialog.AlertDialogHelper;
import com.elmetia.view.HeaderPresenter;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.SharePopup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The paging hooks used here (getCurrentPage, isFirstPage, onPageLoaded, getDataCount) come from
 * PagedListController. Implementing ActionListener lets the header presenter and reply view models
 * report taps back through onAction.
 */
public class TopicDetailPage extends PagedListController implements ActionListener {
    /**
     * Taken from the "model" entry of the extra map. It is shared with the header presenter and
     * the reply publish page, and its replyCount and likeCount are changed locally after
     * successful requests. onDestroy sets it to null.
     */
    private TopicDetailModel model;

    private HeaderPresenter headerPresenter;

    /**
     * Optional: every use checks it for null first.
     */
    private TopicCallback callback;

    // 是否从话题列表中点击进入的
    private boolean fromTopicList = false;

    /**
     * extra must not be null and must hold a TopicDetailModel under "model". data may be null, in
     * which case fromTopicList stays false. For example, an intent carrying from_topic_list=true
     * sets it to true.
     */
    public TopicDetailPage(Context context, Intent data, HashMap<String, Object> extra) {
        super(context, data, extra);
        model = (TopicDetailModel) extra.get("model");
        fromTopicList = data != null && data.getBooleanExtra("from_topic_list", false);
        callback = (TopicCallback) extra.get("callback");
    }

    @Override
    protected void onViewCreated(Context context, View rootview) {
        super.onViewCreated(context, rootview);
        ListView lv = (ListView) rootview.findViewById(R.id.list_view);
        View lockFlag = rootview.findViewById(R.id.lock_flag);
        View btnAdd = rootview.findViewById(R.id.add_reply_button);
        // A locked topic loses the add-reply button and its listener, so no reply can be started
        // from this page, and the lock marker is shown instead.
        if (!model.locked) {
            btnAdd.setVisibility(View.VISIBLE);
            lockFlag.setVisibility(View.GONE);
        } else {
            btnAdd.setOnClickListener(null);
            btnAdd.setVisibility(View.GONE);
            lockFlag.setVisibility(View.VISIBLE);
        }
        // The header and footer are added before the adapter is installed, because on older
        // Android versions addHeaderView throws once an adapter is set. The refresh then asks for
        // the first page as soon as the list is wired.
        addHeaderAndFooter(rootview);
        bindAdapter(lv);
        findPullRefreshView().refresh();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.topic_detail;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // onResume can run before onViewCreated has built the presenter, hence the null check.
        // Refreshing redraws the header from the model, whose counts may have changed on another
        // page.
        if (headerPresenter != null) {
            headerPresenter.refresh();
        }
    }

    @Override
    public void onDestroy(Context context) {
        // References are cleared before the superclass tears down the page.
        model = null;
        headerPresenter = null;
        callback = null;
        super.onDestroy(context);
    }

    private void addHeaderAndFooter(View rootview) {
        Activity activity = (Activity) getContext();
        // 显示头部
        headerPresenter = new HeaderPresenter(model, this);
        ListView lv = (ListView) rootview.findViewById(R.id.list_view);
        // The header is added with no data and as not selectable, so tapping it is not treated as
        // a list-item click.
        lv.addHeaderView(headerPresenter.getView(), null, false);

        // 显示底部视图
        View v = activity.getLayoutInflater().inflate(R.layout.list_footer, null);
        lv.addFooterView(v);

        // listview的adapter
        ListAdapter adapter = new ListAdapter(activity, lv, null);

        // An empty adapter is installed at once. Because header and footer views exist, the
        // ListView wraps it in a HeaderViewListAdapter, and showReplies relies on that wrapping
        // for later pages.
        lv.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        showLoading();
        // The page is captured as a final local so the response is handled against the page that
        // was requested, even if the current page moves on before the reply arrives.
        final int curPage = getCurrentPage();
        // The page size 10 is the same value given to onPageLoaded below, so change both together.
        int tag = NetApi.loadReplies(model.topicId, curPage, 10, 0, 0, getDataCount(), new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean successful, Object respObj,
                                             Object errObj) {
                // Loading and the pull-to-refresh animation end on both success and failure.
                hideLoading();
                PullRefreshView refreshView = findPullRefreshView();
                refreshView.onRefreshComplete();
                Pagination pagination = null;
                if (successful) {
                    pagination = (Pagination) respObj;
                    ArrayList<BaseModel> models = pagination.getItems();
                    showReplies(models, curPage);
                } else {
                    KTError err = (KTError) errObj;
                    ToastUtil.show(err.description);
                }
                // Runs on both outcomes. On failure pagination is null and the error flag is true,
                // so the paging state still advances or stops correctly.
                onPageLoaded(pagination, !successful, 10);
            }
        });
        // Registering the tag ties the request to this page.
        addRequestTag(tag);
    }

    private void showReplies(ArrayList<BaseModel> models, int curPage) {
        Activity activity = (Activity) getContext();
        // A null list counts as zero replies. On the first page that still installs an empty
        // adapter, which clears rows left from before a refresh.
        int len = (models == null ? 0 : models.size());
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            ReplyItemViewModel item = new ReplyItemViewModel(this, (ReplyDataModel) models.get(i));
            items.add(item);
        }
        ListView lv = (ListView) getView().findViewById(R.id.list_view);
        // Later pages are added to the adapter wrapped inside the ListView's HeaderViewListAdapter.
        // The first page installs a new adapter, which drops whatever was shown before a refresh.
        if (!isFirstPage(curPage)) {
            // This cast holds only while the ListView wraps the adapter because header or footer
            // views are present.
            ListAdapter adapter = (ListAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
            adapter.addItems(items);
            adapter.refresh();
        } else {
            ListAdapter adapter = new ListAdapter(activity, lv, items);
            lv.setAdapter(adapter);
        }
    }

    /**
     * Decrements replyCount and removes the row. When the page was opened from the topic list, the
     * callback always fires. Otherwise it fires only when the count has just reached zero, a user
     * is logged in, and that user is not the topic's author. For example, replyCount 1 becomes 0
     * and, for a logged-in non-author, the callback runs.
     */
    public void onReplyDeleted(ListItem item) {
        model.replyCount--;
        ListView lv = (ListView) getView().findViewById(R.id.list_view);
        ListAdapter adapter = ListAdapter.from(lv);
        adapter.removeItem(item);
        adapter.refresh();
        if (fromTopicList) {
            // 如果是论坛讨论区跳转进话题详情页面
            if (callback != null) {
                callback.onDataChanged();
            }
        } else {
            // 不是从话题列表进入的
            if (model.replyCount == 0) {
                if (LoginManager.getCurrentUser() != null) {
                    // 已登录
                    if (!model.user.userId.equals(LoginManager.getCurrentUser().userId)) {
                        if (callback != null) {
                            callback.onDataChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The share icon appears only when at least one SNS plugin supports "postStatus" for the
     * region. Region 0 is looked up as "China" and any other value as "International"; without
     * such plugins the title bar has only back and title.
     */
    @Override
    protected View createTitlebar(Context context) {
        final Activity activity = (Activity) context;
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.title = context.getString(R.string.topic_detail_title);
        options.showBack = true;
        boolean isChina = Environment.getRegion() == 0;
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus",
                isChina ? "China" : "International");
        boolean supportShare = plugins != null && !plugins.isEmpty();
        if (supportShare) {
            options.rightIconRes = R.drawable.share_icon;
            options.rightClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeated taps are ignored, so only one popup is built.
                    if (!Tools.isFastDoubleClick()) {
                        // 分享弹出框
                        int height = activity.getResources().getDimensionPixelSize(R.dimen.share_popup_height);
                        int offset = activity.getResources().getDimensionPixelSize(R.dimen.share_popup_offset);
                        boolean portrait = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                        if (portrait) {
                            int doubledOffset = offset * 2;
                        }

                        View anchorView = getView();

                        // This local ShareOptions shadows the outer title-bar options. It holds
                        // the shared title, the analytics event names, and the flags for SNS
                        // platforms and copy-link.
                        ShareOptions options = new ShareOptions();
                        options.title = model.title;
                        options.clickEvent = "elmetia_sns_share_click";
                        options.successEvent = "elmetia_sns_share_success";
                        options.showSnsPlatforms = true;
                        options.showCopyLink = false;
                        // Only the first image of the topic is shared, and only if one exists.
                        ArrayList<String> urls = model.imageUrls;
                        if (urls != null && !urls.isEmpty()) {
                            options.imageUrl = urls.get(0);
                        }
                        SharePopup popup = SharePopup.create(activity, anchorView.getWidth(), height, options);
                        if (anchorView == null) {
                            anchorView = activity.getWindow().getDecorView();
                        }
                        if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // A y offset of minus the popup's own height makes the popup's bottom
                            // edge line up with the anchor's bottom edge.
                            popup.showAsDropDown(anchorView, 0, -popup.getHeight());
                        } else {
                            popup.showAsDropDown(anchorView, 0, -popup.getHeight());
                        }
                    }
                }
            };
        }
        // Passing this lets the title bar's back action reach the page.
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected boolean canLoadNextPage() {
        ListView lv = (ListView) getView().findViewById(R.id.list_view);
        lv.addFooterView(getFooterView());
        return true;
    }

    @Override
    protected boolean clearTitlebarListeners() {
        ListView lv = (ListView) getView().findViewById(R.id.list_view);
        lv.removeFooterView(getFooterView());
        return true;
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[]{R.id.add_reply_button};
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{R.id.list_view};
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The reply publisher opens only when checkLogin passes. The observer is registered before
        // the page is pushed, so a created-reply notification can reach handleNotification.
        if (id == R.id.add_reply_button && ErrorHandler.checkLogin(this)) {
            NotificationCenter.addObserver(this, "elmetia.notification.community.createdreply");
            Context context = getContext();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("model", model);
            ReplyPublishPage controller = new ReplyPublishPage(context, null, params);
            pushControllerInHorizontal(context, controller);
        }
    }

    @Override
    public void onRefresh() {
        // After the base refresh, notifications that were held back are delivered.
        super.onRefresh();
        dispatchPendingNotifications();
    }

    // 举报帖子的回复
    private void reportReply(ReplyDataModel model) {
        // A logged-in user cannot report their own reply. With no one logged in, the self check is
        // skipped and checkLogin below decides.
        if (LoginManager.getCurrentUser() != null) {
            String tUserIdString = model.user.getUserId();
            String currentIdString = LoginManager.getCurrentUser().getUserId();
            if (tUserIdString.equals(currentIdString)) {
                ToastUtil
                        .show(AppContext.getContext().getResources()
                                .getString(R.string.report_not_allowed));
                return;
            }
        }
        if (ErrorHandler.checkLogin(this)) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // ReportController gets the reply id and the "reportTopicReply" type under these keys.
            params.put("reportId", model.replyId);
            params.put("type", "reportTopicReply");
            ReportController controller = new ReportController(getContext(), null, params);
            pushControllerInHorizontal(getContext(), controller);
        }
    }

    // 点赞帖子的回复
    private void likeReply(final ListItem item, final ReplyDataModel model) {
        // Replies by anonymous users cannot be liked. On success the local likeCount rises by one
        // and the row is told to update; on failure the server's error description is shown.
        if (model.user.isAnonymous()) {
            ToastUtil.show(AppContext.getContext().getResources().getString(R.string.like_not_allowed));
        } else {
            if (ErrorHandler.checkLogin(this)) {
                showLoading();
                int tag = NetApi.likeReply(model.replyId, model.topicId, new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean successful,
                                                     Object respObj, Object errObj) {
                        hideLoading();
                        if (successful) {
                            model.likeCount++;
                            ToastUtil.show(R.string.like_success);
                            item.update(1, 0, null);
                        } else {
                            KTError err = (KTError) errObj;
                            ToastUtil.show(err.description);
                        }
                    }
                });
                addRequestTag(tag);
            }
        }
    }

    // 删除回复
    private void deleteReply(final ListItem item, final ReplyDataModel model) {
        // Nothing is sent until the confirmation dialog's listener runs. A successful delete first
        // updates the count and list through onReplyDeleted and then posts the deleted-reply
        // notification.
        if (ErrorHandler.checkLogin(this)) {
            Context context = getContext();
            String message = context.getString(R.string.delete_confirm);
            AlertDialogHelper.show(context, null, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoading();
                    int tag = NetApi.deleteReply(model.topicId, model.replyId,
                            new KTNetRequestListener() {
                                @Override
                                public void onNetRequestComplete(KTNetRequest request,
                                                                 boolean successful, Object respObj,
                                                                 Object errObj) {
                                    hideLoading();
                                    if (successful) {
                                        onReplyDeleted(item);
                                        NotificationCenter.post("elmetia.notification.community.deletedreply");
                                        ToastUtil.show(R.string.delete_success);
                                    } else {
                                        KTError err = (KTError) errObj;
                                        ToastUtil.show(err.description);
                                    }
                                }
                            });
                    addRequestTag(tag);
                }
            }, true);
        }
    }

    // 举报帖子
    private void reportTopic(TopicDetailModel model) {
        // Topics by anonymous users cannot be reported; others open ReportController with the
        // topic id and the "reportTopic" type.
        if (model.user.isAnonymous()) {
            ToastUtil.show(AppContext.getContext().getResources().getString(R.string.report_not_allowed));
        } else {
            if (ErrorHandler.checkLogin(this)) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("reportId", model.topicId);
                params.put("type", "reportTopic");
                ReportController controller = new ReportController(getContext(), null, params);
                pushControllerInHorizontal(getContext(), controller);
            }
        }
    }

    // 删除帖子
    private void deleteTopic(TopicDetailModel model) {
        // After confirmation the topic is deleted. On success a deleted-topic notification is
        // posted and the page backs out, while failures go to ErrorHandler.handleError rather than
        // a toast.
        if (ErrorHandler.checkLogin(this)) {
            String message = getContext().getString(R.string.delete_confirm);
            AlertDialogHelper.show(getContext(), null, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoading();
                    int tag = NetApi.deleteTopic(model.topicId, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean successful, Object respObj,
                                                         Object errObj) {
                            hideLoading();
                            if (successful) {
                                NotificationCenter.post(new Notification("elmetia.notification.community.deletedtopic"));
                                ToastUtil.show(R.string.delete_success);
                                backInHorizontal(getContext());
                            } else {
                                ErrorHandler.handleError(errObj);
                            }
                        }
                    });
                    addRequestTag(tag);
                }
            }, true);
        }
    }

    // 喜欢帖子
    private void likeTopic(final ListItem item, final TopicDetailModel model) {
        // The topic id is sent as a string. On failure the error code is logged before the
        // description is shown.
        if (ErrorHandler.checkLogin(this)) {
            showLoading();
            int tag = NetApi.likeTopic(String.valueOf(model.topicId), new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean successful, Object respObj,
                                                 Object errObj) {
                    hideLoading();
                    if (successful) {
                        model.likeCount++;
                        item.update(1, 0, null);
                        ToastUtil.show(R.string.like_success);
                    } else {
                        KTError err = (KTError) errObj;
                        KTLog.d("YpTopicDetailsPage", "postIsLikeTopic failed, errorCode = " + err.code);
                        ToastUtil.show(err.description);
                    }
                }
            });
            addRequestTag(tag);
        }
    }

    @Override
    public void onAction(ListItem item, int id, Object obj) {
        switch (id) {
            // 举报帖子的回复
            case 0: {
                reportReply((ReplyDataModel) obj);
                break;
            }
            // 删除回复
            case 1: {
                deleteReply(item, (ReplyDataModel) obj);
                break;
            }
            // 点赞回复
            case 2: {
                likeReply(item, (ReplyDataModel) obj);
                break;
            }
            case 3: {
                ErrorHandler.handleAction(this, obj);
                break;
            }
            case 1004: {
                ErrorHandler.handleAction(this, obj);
                break;
            }

            case 4:
                ErrorHandler.showMessage(null, null, (String) obj);
                break;

            // 删除帖子
            case 1001:
                deleteTopic((TopicDetailModel) obj);
                break;

            // 举报帖子
            case 1002:
                reportTopic((TopicDetailModel) obj);
                break;

            // 喜欢帖子
            case 1003:
                likeTopic(item, (TopicDetailModel) obj);
                break;

            default:
                break;
        }
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if ("elmetia.notification.community.createdreply".equals(notification.name)) {
            dispatchPendingNotifications();
        }
    }

}
