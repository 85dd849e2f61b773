/*
 * Finds nearby users from the device's location and lets the player tick some of them and send
 * friend requests in one call. After the view is created, a one-time consent dialog runs, stored
 * per user in preferences, and then a location request is guarded by a countdown timer. The first
 * non-null fix stops the timer, unregisters the listener and asks the server for one page of
 * nearby users, which is converted to list items and bound to the list. Item actions fill
 * selectedItems, which drives whether the send button is enabled, and an activity-resume
 * notification requests the location again.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PrefUtil;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LocationHelper;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.dialog.AlertDialogHelper;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.chat.item.UserListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.NearbyUser;
import com.elmetia.model.Pagination;
import com.elmetia.model.BaseModel;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;

/**
 * 附近的人列表
 */
public class NearbyFriendController extends PagedListController implements com.kryptanium.util.CountdownTimer.CountdownListener, ActionListener {

	/**
	 * Sent as the page size to listNearbyUsers and onPageLoaded; only one page is ever fetched
	 * because canLoadNextPage returns false.
	 */
	private final int pageSize = 20;

	/**
	 * Replaced by convertToItems with each server result, so it always mirrors the list currently
	 * bound.
	 */
	private ArrayList<BaseModel> users = null;

	@Override
	protected void bindAdapter(AdapterView adapterView) {
		super.bindAdapter(adapterView);
	}

	/**
	 * Goes straight to the location request, skipping the consent check and loading indicator that
	 * loadFirstPage adds.
	 */
	@Override
	protected void loadData() {
		requestLocation();
	}

	// 数据源
	ArrayList<ListItem> items;
	// 适配器
	private ListAdapter adapter = null;

	// ----------定位------------
	private boolean paused = false;

	/**
	 * Created on the first location request and reused afterwards; onDestroy stops it and detaches
	 * its listener.
	 */
	private com.kryptanium.util.CountdownTimer timer = null;
	/**
	 * Null means no fix has arrived for the current request; onTimerFinish reads this to decide
	 * whether the attempt timed out.
	 */
	private Location lastLocation = null;

	// ---------------------------

	public NearbyFriendController(Context context, Intent data) {
		super(context, data);

		users = new ArrayList<BaseModel>();

		// 监听异步通知
		NotificationCenter.addObserver(this, "elmetia.notification.core.activity.resume");
		// Both names are dispatched through handleNotification; only the resume notice triggers
		// any work.
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.invitation.sent");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kt_nearby_friends;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		initAll();
	}

	/**
	 * Views must be looked up before loading, because checkLbsConfirmed reaches into the view for
	 * the send button.
	 */
	private void initAll() {
		initViews();

		setupListeners();

		loadFirstPage();
	}

	private ListView listView;
	private View listFooter;

	@Override
	protected View createTitlebar(Context context) {
		com.elmetia.core.ui.TitleBarFactory.TitleBarOptions options = new com.elmetia.core.ui.TitleBarFactory.TitleBarOptions();
		options.showBack = true;
		options.title = getContext().getResources().getString(R.string.kt_nearby_friends_title);
		return com.elmetia.core.ui.TitleBarFactory.createTitleBar(context, this, options);
	}

	public void initViews() {
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		listView = (ListView) this.getView().findViewById(R.id.kt_nearby_list);
		listFooter = inflater.inflate(R.layout.kryptanium_list_footer, null);
		selectedItems.clear();
	}

	public void loadFirstPage() {
		showLoading();
		resetPagination();
		checkLbsConfirmed();
	}

	public void setupListeners() {
	}

	private void checkLbsConfirmed() {
		// Without a network the spinner is hidden and nothing else happens, so the list keeps
		// whatever it showed before.
		if (!ErrorHandler.checkNetworkAvailable(this)) {
			hideLoading();
		} else {
			selectedItems.clear();

			// The list is about to be replaced, so the old selection and the button it enabled are
			// reset together.
			getView().findViewById(R.id.kt_send_request_button).setEnabled(false);

			// The key ends with the user's id, so each account on the device is asked once; the
			// false default makes a first visit show the dialog.
			boolean lbs_confirmed = PrefUtil.getPreferences(getContext()).getBoolean("kt_comfirm_lbs_skip" + LoginManager.getCurrentUser().userId, false);
			if (!lbs_confirmed) {
				// Once confirmed, the player is not asked again.
				hideLoading();
				// The spinner is hidden while the dialog waits; the click listener saves the flag,
				// shows the spinner again and only then starts locating.
				AlertDialogHelper.show(getContext(), null, getContext().getString(R.string.kt_lbs_confirm_message), R.string.confirm, R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PrefUtil.commitEditor(PrefUtil.getEditor(getContext()).putBoolean("kt_comfirm_lbs_skip" + LoginManager.getCurrentUser().userId, true));
						showLoading();
						requestLocation();
					}
				}, true);
			} else {
				requestLocation();
			}
		}
	}

	public void requestLocation() {
		// Three outcomes: a usable provider starts updates plus the timeout, no provider shows a
		// toast, and disabled location offers the system settings.
		if (LocationHelper.isLocationEnabled()) {
			String locationProvider = LocationHelper.getBestProvider();
			if (!TextUtils.isEmpty(locationProvider)) {
				LocationHelper.requestLocationUpdates(locationProvider, locationListener);
				if (timer == null) {
					timer = new com.kryptanium.util.CountdownTimer(20, 1);
					timer.setListener(this);
				}
				// A repeated call, for example after a resume, restarts the countdown rather than
				// letting an older one expire mid-request.
				if (timer.isRunning()) {
					timer.stop();
				}
				// Cleared before the timer starts so that a fix from an earlier request cannot
				// hide a timeout on this one.
				lastLocation = null;
				timer.start();
			} else {
				hideLoading();
				ToastUtil.show(R.string.kt_location_provider_unavailable);
			}

		} else {
			KTLog.w("KTFriendAddFromNearByController", "Location is not opened");
			hideLoading();
			AlertDialogHelper.show(getContext(), null, getContext().getString(R.string.kt_location_failed), R.string.kt_open_settings, R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only opens the settings screen; locating is retried by the next load, for
					// example after a resume.
					getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}, true);
		}
	}

	private ArrayList<ListItem> convertToItems(ArrayList<BaseModel> users) {
		this.users = users;
		// A null list is treated as empty, so the result is an empty item list rather than an
		// exception.
		final int len = users == null ? 0 : users.size();

		ArrayList<ListItem> items = new ArrayList<ListItem>();

		for (int i = 0; i < len; i++) {
			// The cast assumes the server returned NearbyUser entries, and any other BaseModel
			// throws ClassCastException.
			NearbyUser userSummary = (NearbyUser) this.users.get(i);
			// For example, three users yield three UserListItems, each built with false and with
			// this controller as its action target.
			UserListItem item = new UserListItem(this, userSummary, false);
			items.add(item);
		}

		return items;
	}

	private void bindItems(ArrayList<ListItem> addItems, int pageNum) {
		items = addItems;

		final ListView listView = (ListView) this.getView().findViewById(R.id.kt_nearby_list);

		// The first page gets a fresh adapter on the list; a later page would append to the
		// adapter already attached and refresh it.
		if (isFirstPage(pageNum)) {

			adapter = new ListAdapter(getContext(), this.listView, addItems);
			this.listView.setAdapter(adapter);
		} else {
			adapter = ListAdapter.from(listView);
			adapter.addItems(addItems);
			adapter.refresh();
		}
	}

	private void sendFriendRequests() {
		if (ErrorHandler.checkNetworkAvailable(this)) {
			if (!selectedItems.isEmpty()) {
				// Ids are joined with commas and the trailing comma is cut, so ids 7 and 9 give
				// "7,9".
				String user_uids = "";
				for (UserListItem item : selectedItems) {
					user_uids += item.user.userId + ",";
				}

				if (user_uids.length() > 0) {
					user_uids = user_uids.substring(0, user_uids.length() - 1);
				}

				showLoading();
				int requestTag = FriendApi.requestFriendship(user_uids, new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean isOk, Object result, Object exception) {
						hideLoading();

						if (isOk) {
							// On success the send button is disabled, each sent item is updated
							// and the selection is emptied before the adapter redraws.
							getView().findViewById(R.id.kt_send_request_button).setEnabled(false);

							ToastUtil.show(R.string.friend_request_sent);

							for (UserListItem item : selectedItems) {
								item.update(1, 0, null);
							}
							selectedItems.clear();

							adapter.refresh();
						} else {
							ErrorHandler.handleError(exception);
						}
					}
				});
				// Registers the request with the base controller, which tracks its in-flight
				// requests by tag.
				addRequestTag(requestTag);
			}
		}
	}

	@Override
	public void onDestroy(Context context) {
		// Both the timer and the location listener are released below, so no late tick or fix
		// reaches the destroyed screen.
		selectedItems.clear();
		selectedItems = null;

		if (timer != null) {
			if (timer.isRunning()) {
				timer.stop();
			}
			timer.setListener(null);
			timer = null;
		}
		// A location request still waiting for its fix is dropped with the screen.
		LocationHelper.removeUpdates(locationListener);

		super.onDestroy(context);
	}

	@Override
	protected boolean canLoadNextPage() {
		// Disables paging: nearby users come back as a single page per location fix.
		return false;
	}

	@Override
	protected boolean clearTitlebarListeners() {
		return false;
	}

	@Override
	public int[] viewsHasClickEvent() {
		// Registers the send button so that its clicks are routed to onClick.
		return new int[] { R.id.kt_send_request_button };
	}

	@Override
	public void onPause(Context context) {
		DensityUtils.hideSoftInput(this.getView());

		super.onPause(context);

		paused = true;
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);

		paused = false;
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);

		if (notification.isNamed("elmetia.notification.core.activity.resume")) {
			// Reloads because the device may have moved or location may have been switched on in
			// the system settings.
			loadData(); // 恢复后需要重新加载数据
		} else if (notification.isNamed("com.elmetia.notification.friend.invitation.sent")) {
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.kt_send_request_button) {
			sendFriendRequests();
		}
	}

	private ArrayList<UserListItem> selectedItems = new ArrayList<UserListItem>();

	public void addSelectedItem(UserListItem item) {
		selectedItems.add(item);
		getView().findViewById(R.id.kt_send_request_button).setEnabled(!selectedItems.isEmpty());
	}

	public void removeSelectedItem(UserListItem item) {
		selectedItems.remove(item);
		getView().findViewById(R.id.kt_send_request_button).setEnabled(!selectedItems.isEmpty());
	}

	@Override
	public void onAction(ListItem item, int action, Object extra) {
		// 0: 选中, 1: 取消选中, 2: 交给通用处理
		if (action == 0) {
			addSelectedItem((UserListItem) extra);
		} else if (action == 1) {
			removeSelectedItem((UserListItem) extra);
		} else if (action == 2) {
			ErrorHandler.handleAction(this, extra);
		}
	}

	// ----------定位------------------------
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// A null fix is ignored, so the timer keeps running and may still report a timeout.
			if (location != null) {

				lastLocation = location;
				if (timer != null && timer.isRunning()) {
					timer.stop();
				}
				// Unregistering right away means only the first fix triggers a server request.
				LocationHelper.removeUpdates(this); // 获取到数据就取消定位服务

				showLoading();

				// Longitude is passed before latitude, matching this FriendApi call's parameter
				// order.
				int requestTag = FriendApi.listNearbyUsers(location.getLongitude(), location.getLatitude(), pageSize, new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean isOk, Object result, Object exception) {
						// A response that arrives after the screen is destroyed is dropped without
						// touching views.
						if(!isDestroyed()) {
							hideLoading();
							Pagination pagination = null;
							if (isOk) {
								pagination = (Pagination) result;
								
								if(pagination != null) {
									ArrayList<BaseModel> users = pagination.getItems();
									ArrayList<ListItem> items = convertToItems(users);
									bindItems(items, 0);
								}
							} else {
								ErrorHandler.handleError(exception);
							}

							// Called on both success and failure; after a failure pagination is
							// null and the second argument is true.
							onPageLoaded(pagination, !isOk, pageSize);
						}
					}
				});

				addRequestTag(requestTag);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	@Override
	public void onTimerStart(com.kryptanium.util.CountdownTimer timer) {

	}

	@Override
	public void onTimerTick(com.kryptanium.util.CountdownTimer timer, int leftSeconds) {
	}

	// 定位超时
	@Override
	public void onTimerFinish(com.kryptanium.util.CountdownTimer timer) {
		// lastLocation is reset by each request, so a timeout before its fix is told.
		if (lastLocation == null) {
			// Runs only when no fix came in time: updates are cancelled so a late fix cannot start
			// a request nobody waits for.
			hideLoading();
			LocationHelper.removeUpdates(locationListener);
			ToastUtil.show(R.string.kt_location_failed);
		}
	}
	
	@Override
	public int[] adapterViewIds() {
		// The list view's id is handed to the base controller as its adapter view.
		return new int[]{R.id.kt_nearby_list};
	}
	// ---------------------------------------

}
