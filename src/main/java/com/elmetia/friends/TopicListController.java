/*
 * Shows a paged list of friend actions fetched 30 per page. After the view is created it binds the
 * adapter, shows loading and requests the current page. Each reply turns ActionItem models into
 * TopicItems, replaces the list on the first page, appends on later pages, and then reports to
 * onPageLoaded for paging. Taps on items come back through onAction, which opens a profile or
 * topic detail. refreshPending, shared by onRefresh and the reply handler, allows one refresh at a
 * time.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.stats.StatsReporter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.model.Pagination;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.chat.item.TopicItem;
import com.elmetia.model.ActionItem;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.open.KTError;
import com.elmetia.profile.UserProfileController;
import com.elmetia.report.ui.TopicDetailPage;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class TopicListController extends PagedListController implements ActionListener {
	/**
	 * Used as the request limit, as the offset step and in onPageLoaded.
	 */
	private final int pageSize = 30;
	/**
	 * Backing list of the adapter built in appendItems for the first page; later pages add to it
	 * in place, and onDestroy sets it to null.
	 */
	private ArrayList<ListItem> items;
	private ListView listView;
	private TextView emptyView;
	private boolean refreshPending;

	public TopicListController(Context context, Intent intent, HashMap<String, Object> map) {
		super(context, intent, map);
		NotificationCenter.addObserver(this, "elmetia.notification.account.loginstatuschanged");
		setNavigationContentManager(ControllerStack.getInstance());
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		listView = (ListView) view.findViewById(R.id.kt_listview);
		emptyView=(TextView) view.findViewById(R.id.kt_chat_empty_view);
		setupClickListeners(view);
		bindAdapter(listView);
		showLoading();
		loadData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kryptanium_layout_chat_entry;
	}

	@Override
	public void onDestroy(Context context) {
		items = null;
		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	private void setupClickListeners(View view) {
		Activity currentActivity = (Activity) getContext();
		ListAdapter listAdapter = new ListAdapter(currentActivity, listView, null);
		// an empty placeholder view is attached before the adapter is set
		View footView = new View(AppContext.getContext());
		listView.addFooterView(footView);
		listView.setAdapter(listAdapter);
		listView.removeFooterView(footView);
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void loadData() {
		requestTopics();
	}

	private void requestTopics() {
		Activity activity = (Activity) getContext();
		final int curPage = getCurrentPage();
		// The "more" event is reported only when loading past page 0 with items already shown.
		if (curPage > 0 && items != null && !items.isEmpty()) {
			StatsReporter.report(activity, "elmetia_community_topic_more", null);
		}
		// The offset is curPage times pageSize, for example page 2 asks for 30 items from offset
		// 60; curPage is captured so the reply is filed under the page that was requested.
		int taskId = FriendApi.listFriendActions(curPage * pageSize, pageSize, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
				// The spinner, the loading indicator and refreshPending are reset on success and
				// failure alike.
				findPullRefreshView().onRefreshComplete();
				hideLoading();
				refreshPending = false;
				Pagination pagination = null;
				if (success) {
					pagination = (Pagination) successObj;
					if (pagination != null) {
						ArrayList<BaseModel> models = pagination.getItems();
						// A success with a null pagination appends nothing, but onPageLoaded is
						// still called with null.
						appendItems(buildItems(models), curPage);
					}
				} else {
					KTError error = (KTError) failureObj;
					// This assumes the failure callback always supplies a KTError; a null failureObj
					// would throw here.
					ToastUtil.show(error.description);
				}
				// The second argument is true exactly when the request failed.
				onPageLoaded(pagination, success == false, pageSize);
			}
		});
		// The request's task id is tagged on this controller.
		addRequestTag(taskId);
	}

	private ArrayList<ListItem> buildItems(ArrayList<BaseModel> modelList) {
		// A null list is treated like an empty one.
		int size = modelList == null ? 0 : modelList.size();
		if(size>0){
			// The empty view shows only for an empty first page; an empty later page leaves the
			// earlier items listed.
			emptyView.setVisibility(View.GONE);
		}else if(isFirstPage(getCurrentPage())){
			emptyView.setVisibility(View.VISIBLE);
		}
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			// Every model is cast to ActionItem, and each TopicItem gets this controller as its
			// listener, which is how taps reach onAction.
			ActionItem action = (ActionItem) modelList.get(i);
			TopicItem item = new TopicItem(this, action);
			items.add(item);
		}
		return items;
	}

	private void appendItems(ArrayList<ListItem> addItems, int page) {
		refreshPending = false;
		// With no list view yet, the reply's items are dropped.
		if (listView != null) {
			// The first page replaces items and builds a new adapter; later pages give each new
			// item the existing adapter, add it to items, then refresh the adapter.
			if (isFirstPage(page)) {
				items = addItems;
				ListAdapter adapter = new ListAdapter(getContext(), listView, items);
				listView.setAdapter(adapter);
			} else {
				ListAdapter adapter = ListAdapter.from(listView);
				int size = addItems == null ? 0 : addItems.size();
				for (int i = 0; i < size; i++) {
					ListItem item = addItems.get(i);
					item.setAdapter(adapter);
					items.add(item);
				}
				adapter.refresh();
			}
		}
	}

	@Override
	protected boolean canLoadNextPage() {
		// Adds the footer view on every call and always allows another page.
		listView.addFooterView(getFooterView());
		return true;
	}

	@Override
	protected boolean clearTitlebarListeners() {
		// Removes the footer view that canLoadNextPage added.
		listView.removeFooterView(getFooterView());
		return true;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// refreshPending is cleared when the reply arrives, so this guard blocks a second
		// refresh while one is in flight.
		if (!refreshPending) {
			// Marked before dispatching so that a second pull while this one runs only stops its
			// spinner.
			refreshPending = true;
			dispatchPendingNotifications();
		} else {
			findPullRefreshView().onRefreshComplete();
		}
	}

	@Override
	public void update(Observable observable, Object src) {
		// Only Notification sources are looked at.
		if (src == null || !(src instanceof Notification)) {
			return;
		}
		Notification n = (Notification) src;
		String name = n.name;
		if ("elmetia.notification.account.loginstatuschanged".equals(name)) {
		}
	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}
	
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onAction(ListItem item, int eventCode, Object extraData) {
		switch (eventCode) {
		// Event code 0 opens the profile of the UserProfile in extraData; code 1 opens topic
		// detail and reports a stat only when extraData is not null; other codes are ignored.
		case 0: {
			UserProfile model = (UserProfile) extraData;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", model);
			UserProfileController infopage = new UserProfileController(getContext(), null, params);			
			pushControllerInHorizontal(getContext(), infopage);
			break;
		}
		case 1: {
			TopicDetailModel topicDetailModel = (TopicDetailModel) extraData;
			if (extraData != null) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("model", topicDetailModel);
				TopicDetailPage topicPage = new TopicDetailPage(AppContext.getContext(), null, params);
				pushControllerInHorizontal(getContext(), topicPage);
				StatsReporter.report(AppContext.getContext(), "elmetia_community_topic_detail_click", null);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public int[] adapterViewIds() {
		// The list view id handed to the paging base.
		return new int[] { R.id.kt_listview };
	}

}
