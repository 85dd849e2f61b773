/*
 * Lists the topics of the user passed in the constructor params, requesting ten at a time and
 * showing one TopicListItem per topic. Setup installs an empty adapter, resets pagination and
 * calls loadTopics for the current page. A first page replaces the adapter and shows an
 * empty-state text when it has no rows, and later pages are added to the existing adapter. On the
 * signed-in user's own profile, each successful response stores its request time in preferences,
 * and buildItems reads that stored time for every new item. Row action 1 opens TopicDetailPage
 * with the row's data.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.PrefUtil;
import com.elmetia.report.api.NetApi;
import com.elmetia.report.ui.TopicDetailPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.chat.item.TopicListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.res.values.Ids;
import com.elmetia.res.values.Layouts;
import com.elmetia.res.values.Strings;

import java.util.ArrayList;
import java.util.HashMap;

public class UserTopicsController extends PagedListController implements ActionListener {
	ArrayList<ListItem>			topicItems;
	private ListView			listView;
	private UserProfile			model;
	/**
	 * Read from the is_myprofile intent extra and false when absent. It chooses the empty text,
	 * turns saving and reading of the query time on or off, and controls the extra teardown in
	 * onDestroy.
	 */
	private boolean				isMyProfile;

	public UserTopicsController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent);
		// The caller must put a UserProfile under "model"; loadTopics reads its userId, so a
		// missing entry fails on the first load.
		this.model = (UserProfile) params.get("model");
		isMyProfile = intent.getBooleanExtra("is_myprofile", false);
		// Registers for the deleted-topic notification that handleNotification checks for.
		NotificationCenter.addObserver(this, "elmetia.notification.community.deletedtopic");
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		bindListView();
		initEmptyView();
		setupContent();
	}

	@Override
	protected int getLayoutId() {
		return Layouts.userTopics;
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onDestroy(Context context) {
		this.listView = null;
		this.model = null;
		this.topicItems = null;
		// Runs only on the own profile: it resets flag 8 in SettingsStore and raises
		// UserProfileController.needRefresh.
		if (isMyProfile) {
			SettingsStore.setFlag(8, false);
			UserProfileController.needRefresh = true;
		}
		super.onDestroy(context);
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBack = true;
		if (isMyProfile) {
			options.title = AppContext.getContext().getString(Strings.topicsTitle);
		} else {
			options.title = AppContext.getContext().getString(Strings.topicsTitle);
		}
		return TitleBarFactory.createTitleBar(AppContext.getContext(), this, options);
	}

	private void bindListView() {
		this.listView = (ListView) this.getView().findViewById(Ids.listView);
	}

	private void initEmptyView() {

	}

	/**
	 * The order matters: the list view is bound before this runs, the empty adapter must be set
	 * before bindAdapter, and pagination is reset before loadTopics reads the current page.
	 */
	private void setupContent() {
		setupAdapter();
		bindAdapter(listView);
		this.resetPagination();
		loadTopics();
	}

	private void setupAdapter() {
		ListAdapter adapter = new ListAdapter(getContext(), listView, null);
		this.listView.setAdapter(adapter);
	}

	private void loadTopics() {
		// The page is captured before sending, so the callback handles the page this request asked
		// for. getDataCount is sent as the preRequestTime argument.
		final int curPage = getCurrentPage();
		final long preRequestTime = this.getDataCount();
		this.showLoading();
		int tag = NetApi.queryUserTopics(model.userId, curPage, 10, preRequestTime, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object errorInfo) {
				Pagination pagination = null;
				hideLoading();
				if (success) {
					pagination = (Pagination) data;
					// On success, data must be a non-null Pagination.
					ArrayList<BaseModel> models = pagination.getItems();
					// Rows are built before the new request time is saved below, so they receive
					// the time stored by the previous query, or 0 if none was stored.
					showItems(buildItems(models), curPage);
					if (isMyProfile) {
						// Remember the query time so later lists can mark newer topics
						SharedPreferences.Editor editor = PrefUtil.getEditor(getContext());
						// The key is the fixed prefix plus the profile's user id, so user 42 gives
						// kt_query_user_topics42.
						String key = "kt_query_user_topics" + model.userId;
						editor.putLong(key, pagination.requestTime);
						PrefUtil.commitEditor(editor);
					}
					if (isFirstPage(curPage)) {
					}

				} else {
					ErrorHandler.handleError(errorInfo);
				}
				// Reached on both outcomes, with pagination null on failure. The 10 here is the
				// same count sent with the query.
				onPageLoaded(pagination, !success, 10);
				findPullRefreshView().onRefreshComplete();
			}
		});
		this.addRequestTag(tag);
	}

	@Override
	protected void loadData() {
		loadTopics();
	}

	private ArrayList<ListItem> buildItems(ArrayList<BaseModel> models) {
		ListItem item;
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// Stays 0 for other users' profiles. On the own profile it is read under the logged-in
		// user's id and falls back to 0 when nothing is stored.
		long lastQueryTime = 0;
		if (isMyProfile) {
			SharedPreferences sharePres = PrefUtil.getPreferences(getContext());
			lastQueryTime = sharePres.getLong("kt_query_user_topics" + LoginManager.getCurrentUser().userId, 0);
		}
		for (int i = 0; i < len; i++) {
			// Each model must be a TopicDetailModel. The item receives this controller, which
			// implements ActionListener.
			item = new TopicListItem((TopicDetailModel) models.get(i), this, lastQueryTime, isMyProfile);
			items.add(item);
		}
		return items;
	}

	private void showItems(ArrayList<ListItem> addItems, int page) {
		if (isFirstPage(page)) {
			// For a first page with no rows, the empty text shows the own-profile or other-user
			// message, and the old adapter is cleared and refreshed. A new adapter on addItems
			// then replaces the old one in either case.
			int tipText = isMyProfile ? Strings.myTopicsEmpty : Strings.userTopicsEmpty;
			if (addItems == null || addItems.size() == 0) {
				TextView tv = (TextView) this.getView().findViewById(Ids.emptyText);
				tv.setVisibility(View.VISIBLE);
				tv.setText(tipText);
				ListAdapter adapter = ListAdapter.from(listView);
				if (adapter != null) {
					adapter.clearItems();
					adapter.refresh();
				}
			} else {
				((TextView) this.getView().findViewById(Ids.emptyText)).setVisibility(View.GONE);
			}
			ListAdapter adapter = new ListAdapter(this.getContext(), this.listView, addItems);
			this.listView.setAdapter(adapter);
		} else {
			// A later page adds its rows to the adapter currently on the list and refreshes once.
			ListAdapter adapter = ListAdapter.from(listView);
			adapter.addItems(addItems);
			adapter.refresh();
		}
	}

	@Override
	protected void handleNotification(Notification notification) {
		if (notification.isNamed("elmetia.notification.community.deletedtopic")) {
			this.dispatchPendingNotifications();
		}
	}

	@Override
	protected boolean canLoadNextPage() {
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
		// Pull-to-refresh starts over: pagination is reset, so loadTopics asks for the first page,
		// and that result replaces the adapter.
		super.onRefresh();
		this.resetPagination();
		this.loadTopics();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onAction(ListItem listItem, int action, Object data) {
		switch (action) {
			// Action 1 opens the topic detail page with the action's data under "model" and pushes
			// it horizontally. Other actions are ignored.
			case 1:
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("model", data);
				TopicDetailPage controller = new TopicDetailPage(AppContext.getContext(), new Intent(), params);
				this.pushControllerInHorizontal(AppContext.getContext(), controller);
				break;
			default:
				break;
		}
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { Ids.listView };
	}
}
