/*
 * Shows a login prompt whose tip text depends on the style extra in the intent. Tapping the login
 * button marks a pending login and opens the login screen. When this controller next resumes with
 * that mark set and the user is now logged in, it shows loading and clears the mark.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chat.ui.KTChatLoginController;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.login.LoginManager;
import com.elmetia.res.R;

public class LoginPromptController extends com.elmetia.controller.BaseController {
	private int style;
	/**
	 * Set only by the login button; cleared in onResume once the user is logged in, so a resume
	 * while still logged out keeps it for the next one.
	 */
	private boolean loginRequested;

	public LoginPromptController(Context context, Intent intent) {
		super(context, intent);
		NotificationCenter.addObserver(this, "elmetia.notification.account.login");
		// An intent without the extra falls back to STYLE_FRIENDS.
		style = intent.getIntExtra(KTChatLoginController.INTENT_KEY_STYLE, KTChatLoginController.STYLE_FRIENDS);
		setNavigationContentManager(ControllerStack.getInstance());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kryptanium_layout_login_prompt;
	}

	@Override
	protected void handleNotification(Notification notification) {
		String name = notification.name;
		if ("elmetia.notification.account.login".equals(name)) {}
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		TextView content = (TextView) view.findViewById(R.id.kryptanium_tips);
		// Any other style leaves the tip text as the layout defines it.
		switch (style) {
		case KTChatLoginController.STYLE_FRIENDS:
			content.setText(context.getResources().getString(R.string.kryptanium_login_prompt_friends));
			break;
		case KTChatLoginController.STYLE_FRIENDS_ACTIVITIES:
			content.setText(context.getResources().getString(R.string.kryptanium_login_prompt_chat));
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		if (loginRequested && LoginManager.isLoggedIn()) {
			showLoading();
			loginRequested = false;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.kryptanium_btnLogin) {
			loginRequested = true;
			ErrorHandler.showLogin(this);
		}
	}

	@Override
	public int[] viewsHasClickEvent() {
		// Only the login button is registered for clicks, which is why onClick checks that one id.
		return new int[] { R.id.kryptanium_btnLogin };
	}

}
