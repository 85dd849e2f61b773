/*
 * Builds the friends screen: a tabbed title bar with tab 0 for friend requests and tab 1 for
 * friends, plus an optional add-friend button, over a content area owned by friendsManager. Tab 0
 * pushes a requests page straight into friendsManager. Tab 1 hands off to friendsRouter, which
 * picks a login prompt, the friends list or recommendations. Notifications observed in the
 * constructor re-run that route after login, logout or a friend deletion while tab 1 is selected,
 * toggle the new-message dot, and switch tabs when the requests clear. The chosen tab is kept in
 * FriendsContext so the next title bar opens on it.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.DensityUtils;
import com.elmetia.stats.StatsReporter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.friend.FriendsContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountState;
import com.elmetia.res.R;
import com.elmetia.widget.ControllerManager;
import com.elmetia.widget.ItemTouchListener;
import com.elmetia.widget.PullRefreshView;

import java.util.HashMap;
import java.util.Hashtable;

public class FriendsController extends BaseController implements TitleBarFactory.TabSelectListener {
	/**
	 * Last index passed to onTabSelected, 0 until a tab is chosen; the notification handlers check
	 * it, re-routing only on 1 and switching away from requests only on 0.
	 */
	private int selectedIndex;
	private FriendsRouteController friendsRouter;
	/**
	 * Its content view is the screen body; tab 0, the recommend-complete handler and friendsRouter
	 * all place controllers here, and onDestroy sets it to null.
	 */
	private ControllerManager friendsManager;

	public FriendsController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.recommend.complete");
		friendsManager = new ControllerManager(context);
		addManager(friendsManager);
		// The router gets the shared ControllerStack as its main manager and friendsManager as its
		// secondary one, so routed content lands inside this screen.
		friendsRouter = new FriendsRouteController(ControllerStack.getInstance(), friendsManager);
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(this, "elmetia.notification.account.logout");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
		NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.ui.clear.newrequests");
	}

	@Override
	protected View createTitlebar(Context context) {
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		TextView titleView = (TextView) inflater.inflate(R.layout.kryptanium_textview_title, null);
		titleView.setText(R.string.kryptanium_friends);
		View rightView = null;
		// The add-friend button and its new-message dot exist only when this flag is on; otherwise
		// rightView stays null and the shorter createTabBar overload is used.
		if (CoreConfig.addFriendEnabled) {
			rightView = inflater.inflate(R.layout.kryptanium_button_add_friend, null);
			View newmsgView = rightView.findViewById(R.id.new_msg);
			// The dot starts from the stored type 4 message flag; handleNotification updates it
			// later.
			newmsgView.setVisibility(SettingsStore.hasNewMessage(4) ? View.VISIBLE : View.GONE);
			View addFriendsBtn = rightView.findViewById(R.id.kryptanium_add_friends_button);
			addFriendsBtn.setOnTouchListener(new ItemTouchListener());
			addFriendsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DensityUtils.hideSoftInput(getView());
					// A logged-out user gets the login screen instead of the add-friend page.
					if (!LoginManager.isLoggedIn()) {
						ErrorHandler.showLogin(FriendsController.this);
					} else {
						Context context = getContext();
						StatsReporter.report(getContext(), "elmetia_community_friend_click_add", null);
						AddFriendController addFriendsPage = new AddFriendController(context, null);
						pushControllerInHorizontal(context, addFriendsPage);
					}

				}
			});
		}
		// Opens on the tab last stored in FriendsContext, for example 1 if the friends tab was
		// selected last time.
		int index = FriendsContext.isFriendsTabSelected() ? 1 : 0;
		View titlebar = CoreConfig.addFriendEnabled ? TitleBarFactory.createTabBar(context, this, index, titleView, rightView) : TitleBarFactory.createTabBar(context, this, index, titleView);
		return titlebar;
	}

	@Override
	protected View createContent(Context context) {
		return friendsManager.getContentView();
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
	}

	/**
	 * Each call makes a new page on the application context with an empty intent.
	 */
	private FriendRequestsFragment newRequestsPage(Context context) {
		return new FriendRequestsFragment(AppContext.getContext(), new Intent());
	}	

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	@Override
	public void onDestroy(Context context) {
		// friendsManager is cleared and the router cancelled first, so onTabSelected, which
		// returns early once destroyed, never meets these nulls; listeners are detached before
		// super.onDestroy runs.
		friendsManager = null;
		if (friendsRouter != null) {
			friendsRouter.cancel();
			friendsRouter = null;
		}
		TitleBarFactory.clearTabClickListeners(getView());
		View addFriendsBtn = getView().findViewById(R.id.kryptanium_add_friends_button);
		if (addFriendsBtn != null) {
			addFriendsBtn.setOnClickListener(null);
		}
		super.onDestroy(context);
	}

	@Override
	public void onTabSelected(int index, View tabView) {
		// After onDestroy both friendsManager and friendsRouter are null, so this guard keeps late
		// tab events from using them.
		if (isDestroyed()) {
			return;
		}
		selectedIndex = index;
		// Stored so createTitlebar reopens on the same tab.
		FriendsContext.setFriendsTabSelected(index == 1);
		Context context = getContext();
		switch (index) {
		case 0:
			// A new FriendRequestsFragment is built on every selection of tab 0.
			friendsManager.push(context, newRequestsPage(context), null, null);

			break;
		case 1:
			// The router's onStart decides the friends tab content.
			friendsRouter.startRoute();
			break;
		default:
			break;
		}
	}

	@Override
	public void onTabReselected(int index, View tab) {

	}

	@Override
	public void onTabUnselected(int index, View tab) {
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected Hashtable<String, Object> getMoreGameConfig() {
		// The config is returned only when both the global flag and account state 2 are on, and
		// then holds just "analytics" set to "friends"; otherwise the result is null.
		if (CoreConfig.moreGameEnabled) {
			boolean mgEnabled = AccountState.isEnabled(2);
			if (mgEnabled) {
				Hashtable<String, Object> mgConfigs = new Hashtable<String, Object>();
				mgConfigs.put("analytics", "friends");
				return mgConfigs;
			}
		}
		return null;
	}

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.isNamed("com.elmetia.notification.friend.recommend.complete")) {
			Intent intent = new Intent();
			FriendsListController contentController = new FriendsListController(AppContext.getContext(), intent, null);
			// The friends list goes into friendsManager whichever tab is selected.
			friendsManager.push(getContext(), contentController, null, null);
		} else if (notification.isNamed("com.elmetia.notification.account.loginorregister.finish")) {
			// After a login, requests are checked again and the friends tab is re-routed only if
			// it is showing; tab 0 keeps its page.
			FriendsContext.checkRequests();
			if (selectedIndex == 1) {
				friendsRouter.startRoute();
			}
		} else if (notification.isNamed("elmetia.notification.account.logout")) {
			// Re-routing after logout lets the router replace the list with its login prompt.
			if (selectedIndex == 1) {
				friendsRouter.startRoute();
			}
		} else if (notification.isNamed("com.elmetia.notification.friend.delete")) {
			// A deleted friend can leave the list empty, so the route is chosen again.
			if (selectedIndex == 1) {
				friendsRouter.startRoute();
			}
		} else if (notification.isNamed("com.elmetia.newmsgstatus.changed")) {
			// Only type 4 counts change the dot; for example, a count of 0 hides it. Without the
			// add-friend button the title bar has no dot.
			if (notification.type == 4) {
				boolean newMsg = notification.count > 0;
				View view = getView();
				View newMsgDot = view.findViewById(R.id.new_msg);
				if (newMsgDot != null) {
					newMsgDot.setVisibility(newMsg ? View.VISIBLE : View.GONE);
				}
			}
		} else if (notification.isNamed("com.elmetia.notification.friend.ui.clear.newrequests")) {
			// The requests closed themselves (none left, or back): the friends' tab shows.
			View addFriendsBtn = getView().findViewById(R.id.kryptanium_add_friends_button);
			// Relies on the add-friend button, so nothing happens when CoreConfig.addFriendEnabled
			// is off; the click goes to the view two levels above the button.
			if (selectedIndex == 0 && addFriendsBtn != null) {
				((View) addFriendsBtn.getParent().getParent()).performClick();
			}
		}

	}

	@Override
	protected PullRefreshView findPullRefreshView() {
		return null;
	}
}
