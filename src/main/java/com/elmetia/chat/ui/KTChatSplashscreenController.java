/*
 * Shows the chat entry screen and decides which chat screen replaces it. Each resume checks the
 * login status: any value other than 1 swaps in the issue controller, otherwise it asks KTChat for
 * the session list. The answer comes back as a notification: a non-empty list, or any received or
 * fetched messages, replaces this screen with the chat list, while an empty list or a failure
 * shows the no-session layout. The title-bar icon and the start button both open the friend
 * picker.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.res.R;

import java.util.List;

public class KTChatSplashscreenController extends BaseController {

	/**
	 * Hidden when the view is built and shown only when the session list comes back empty or
	 * fails.
	 */
	private LinearLayout noDataLayout;

	public KTChatSplashscreenController(Context context, Intent intent) {
		super(context, intent);
		NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.success");

		setNavigationContentManager(ControllerStack.getInstance());
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.title = context.getString(R.string.chat_title);
		options.rightIconRes = R.drawable.new_chat;
		options.rightBgStyle = 1;
		// Opens the friend picker without the network check that onClick makes for the start
		// button.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KTChatSelectFriendController controller = new KTChatSelectFriendController(AppContext.getContext(), new Intent());
				KTChatSplashscreenController.this.pushControllerInHorizontal(AppContext.getContext(), controller);
			}

		};
		options.rightClickListener = listener;
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initViews();
	}

	private void initViews() {
		findViews();
	}

	private void findViews() {
		noDataLayout = (LinearLayout) getView().findViewById(R.id.no_session_layout);
		noDataLayout.setVisibility(View.GONE);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Runs on every resume, so returning to this screen checks login again and requests a
		// fresh session list.
		if (KTChat.loginStatus(context) != 1) {
			KTChatIssueController controller = new KTChatIssueController(context, null);
			ControllerStack.getInstance().replaceController(context, controller, null, null);
		} else {
			requestSessionList();
		}
	}

	private void requestSessionList() {
		KTChat.requestSessionList(this.getContext());
	}

	@Override
	public void handleNotification(Notification notification) {
		if (notification.isNamed("elmetia.notification.chat.sessionlist.get.success")) {
			// Unchecked cast: the success notification is expected to carry a list of
			// KTChatTarget. A null or empty list keeps this screen and reveals the no-session
			// layout.
			List<KTChatTarget> data = (List<KTChatTarget>) notification.data;
			if (data != null && !data.isEmpty()) {
				KTChatListController controller = new KTChatListController(AppContext.getContext(), null);
				ControllerStack.getInstance().replaceController(AppContext.getContext(), controller, null, null);
			} else {
				noDataLayout.setVisibility(View.VISIBLE);
			}
		} else if (notification.isNamed("elmetia.notification.chat.sessionlist.get.failed")) {
			noDataLayout.setVisibility(View.VISIBLE);
		} else if (notification.isNamed("elmetia.notification.chat.message.receive_success") || notification.isNamed("elmetia.notification.chat.messages.get.success")) {
			KTChatListController controller = new KTChatListController(AppContext.getContext(), null);
			ControllerStack.getInstance().replaceController(AppContext.getContext(), controller, null, null);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat_splashscreen;
	}

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { R.id.start_chat_button };
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The picker opens only when ErrorHandler reports the network as available.
		if (id == R.id.start_chat_button && ErrorHandler.checkNetworkAvailable(this)) {
			KTChatSelectFriendController controller = new KTChatSelectFriendController(AppContext.getContext(), new Intent());
			this.pushControllerInHorizontal(AppContext.getContext(), controller);
		}
	}

}
