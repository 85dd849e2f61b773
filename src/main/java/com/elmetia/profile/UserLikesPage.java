/*
 * Shows a paged list of users who liked a given user, loaded page by page through
 * AccountApi.queryUserLikes. buildItems turns each response into UserLikeItem rows, and showItems
 * displays them, replacing the adapter on the first page and appending on later ones. When the
 * page shows the viewer's own profile, the response's requestTime is saved in preferences and read
 * back on the next load, so items are built against the time of the previous query.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.PrefUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.chat.item.UserLikeItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.res.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paged list of users who liked the given user's content, 8 per page. The "model" entry in
 * params must be a UserProfile.
 */
public class UserLikesPage extends PagedListController implements ActionListener {

	/**
	 * Static, so shared by all instances; each constructor resets it to "0", and loadUserLikes
	 * sends it with every request.
	 */
	public static String lastItemId;
	private UserProfile user;
	private ArrayList<ListItem> items;
	/**
	 * Set from the is_myprofile intent extra, defaulting to false; it controls the saved query
	 * time and the settings flag cleared on destroy.
	 */
	private boolean isMyProfile;

	public UserLikesPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent);
		// The first load reads user.userId, so params must hold the profile under "model".
		this.user = (UserProfile) params.get("model");
		lastItemId = "0";
		isMyProfile = intent.getBooleanExtra("is_myprofile", false);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView listView = (ListView) view.findViewById(R.id.kt_collection_list);
		// Starts with an empty adapter; showItems replaces it when the first page arrives.
		ListAdapter mAdapter = new ListAdapter(this.getContext(), listView, null);
		listView.setAdapter(mAdapter);
		this.bindAdapter(listView);
		// Starts the first request, then shows the loading indicator, which the request callback
		// hides.
		this.loadData();
		this.showLoading();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kt_user_likes;
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.showBack = true;
		if (isMyProfile) {
			options.title = AppContext.getContext().getString(R.string.kt_user_likes_title);
		} else {
			options.title = AppContext.getContext().getString(R.string.kt_user_likes_title);
		}
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	public void onDestroy(Context context) {
		if (isMyProfile) {
			// For the viewer's own profile, settings flag 16 is cleared when the page closes.
			SettingsStore.setFlag(16, false);
		}
		user = null;
		items = null;
		super.onDestroy(context);
	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void loadData() {
		loadUserLikes();
	}


	@Override
	public void onRefresh() {
		super.onRefresh();
		dispatchPendingNotifications();
	}


	private void loadUserLikes() {
		// The page number is captured so the callback handles the response as the page that was
		// requested.
		final int curPage = getCurrentPage();
		int tag = AccountApi.queryUserLikes(user.userId, lastItemId, curPage, 8, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest netReq, boolean success, Object responseObject, Object errorObject) {
				// Responses that arrive after the page closes are dropped.
				if (!isDestroyed()) {
					hideLoading();
					findPullRefreshView().onRefreshComplete();
					Pagination p = null;
					if (success) {
						p = (Pagination) responseObject;
						ArrayList<BaseModel> models = p.getItems();
						// Items are built before the new request time is saved below, so
						// buildItems compares them against the time stored by the previous query.
						showItems(buildItems(models), curPage);

						if (isMyProfile) {
							SharedPreferences.Editor editor = PrefUtil.getEditor(getContext());
							// The key is "kt_query_user_likes" plus the shown user's id;
							// buildItems reads the same prefix with the logged-in user's id.
							String key = "kt_query_user_likes" + user.userId;
							editor.putLong(key, p.requestTime);
							PrefUtil.commitEditor(editor);
						}

						// The empty message is decided only from the first page's total count;
						// later pages leave it alone.
						if (isFirstPage(curPage)) {
							if (p.getTotalCount() <= 0) {
								getView().findViewById(R.id.kt_status_info).setVisibility(View.VISIBLE);
							} else {
								getView().findViewById(R.id.kt_status_info).setVisibility(View.GONE);
							}
						}

					} else {
						ErrorHandler.handleError(errorObject);
					}
					// On failure, p is still null, and the second argument tells the base
					// controller that the load failed.
					onPageLoaded(p, !success, 8);
				}
			}

		});
		// Registers the request tag with the base controller.
		addRequestTag(tag);
	}

	@Override
	protected boolean canLoadNextPage() {
		return true;
	}

	private ArrayList<ListItem> buildItems(ArrayList<BaseModel> models) {
		// A null model list yields an empty item list.
		int len = models == null? 0: models.size();

		ArrayList<ListItem> items = new ArrayList<ListItem>();

		// Stays 0 for other users' profiles, and also when no time has been stored yet.
		long lastQueryTime = 0;
		if (isMyProfile) {
			lastQueryTime = PrefUtil.getPreferences(this.getContext()).getLong("kt_query_user_likes" + LoginManager.getCurrentUser().userId, 0);
		}
		for (int i = 0; i < len; i++) {
			// Each BaseModel is cast to UserProfile. This throws ClassCastException if the list
			// contains any other subtype.
			UserLikeItem item = new UserLikeItem((UserProfile) models.get(i), this, lastQueryTime,isMyProfile);
			items.add(item);
		}

		return items;
	}

	private void showItems(ArrayList<ListItem> addItems, int page) {

		TextView tv = (TextView) getView().findViewById(R.id.kt_status_info);
		// Chooses the empty-state text by comparing the shown user's id with the logged-in user's;
		// with no one logged in, the other-user text is used.
		if (LoginManager.getCurrentUser()!=null&&user.userId.equals(LoginManager.getCurrentUser().userId)) {
			tv.setText(R.string.kt_user_likes_mine_empty_data);
		} else {
			tv.setText(R.string.kt_user_likes_other_empty_data);
		}

		ListView listView = (ListView) getView().findViewById(R.id.kt_collection_list);
		// The first page replaces the item list and the adapter; later pages append to the
		// existing adapter and refresh it.
		if (isFirstPage(page)) {
			items = addItems;
			ListAdapter adapter = new ListAdapter(this.getContext(), listView, items);
			listView.setAdapter(adapter);
		} else {
			ListAdapter adapter = (ListAdapter) listView.getAdapter();
			adapter.addItems(addItems);
			adapter.refresh();
		}
	}

	@Override
	protected boolean clearTitlebarListeners() {
		return true;
	}

	@Override
	public void onAction(ListItem item, int action, Object data) {
		// Only action 1 is handled, by passing its data to ErrorHandler.handleAction; other
		// actions are ignored.
		switch (action) {
		case 1:
			ErrorHandler.handleAction(this, data);
			break;
		default:
			break;
		}
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { R.id.kt_collection_list };
	}

}
