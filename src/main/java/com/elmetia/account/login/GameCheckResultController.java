/*
 * Shows the result of the game-based identity check, choosing the success or failure layout from
 * the "secure_result" flag. On failure it shows how many attempts remain, computed as
 * StoredAccount.MAX_FAILURES minus the account's failed count. When no attempts remain, it offers
 * only switching to another account. Continue completes the login and closes, and retry returns to
 * the game grid. Switching accounts or pressing back returns to the entry controller and posts the
 * SSO-failure notification, which the game and result screens observe in order to back out.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.StoredAccount;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;

import java.util.HashMap;

public class GameCheckResultController extends BaseController {
	private StoredAccount userModel;
	/**
	 * Read once in the constructor; on the failure path GameCheckController has already called
	 * onVerifyFailure, so the count includes the attempt just made.
	 */
	private int failedCount;
	/**
	 * Defaults to false when no Intent is passed, which selects the failure layout.
	 */
	private boolean secureResult;
	LoginSettings loginSettings;

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.isNamed("com.elmetia.notification.account.loginorregister.finish")
				|| notification.isNamed("com.elmetia.notification.login.sso.failure")) {
			backInHorizontal(getContext());
		}
	}

	public GameCheckResultController(Context context, Intent data, HashMap<String, Object> extras) {
		super(context, data, extras);
		if (data != null) {
			secureResult = data.getBooleanExtra("secure_result", false);
		}
		if (extras != null) {
			userModel = (StoredAccount) extras.get("login_usermodel");
			failedCount = userModel.getFailedCount();
			loginSettings = (LoginSettings) extras.get("login_settings");
		}

		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(this, "com.elmetia.notification.login.sso.failure");
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions ops = new TitleBarFactory.TitleBarOptions();
		ops.title = getContext().getResources().getString(R.string.secure_login_title);
		return TitleBarFactory.createTitleBar(context, this, ops);
	}

	@Override
	protected int getLayoutId() {
		return secureResult ? R.layout.secure_success : R.layout.secure_failed;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// These views belong to the failure screen and are only used when secureResult is false.
		TextView failedText = (TextView) view.findViewById(R.id.secure_failed_text);
		TextView failedChangeOther = (TextView) view.findViewById(R.id.secure_failed_change_other);
		LinearLayout linkText = (LinearLayout) view.findViewById(R.id.secure_failed_links);
		if (!secureResult) {
			// Remaining attempts out of 2
			String temp = failedText.getText().toString();
			// The layout text, passed through ToastUtil.toFormatString, is the format pattern and
			// takes remaining attempts, then the maximum. For example, with a maximum of 2 and one
			// failure recorded, it receives 1 and 2.
			failedText.setText(String.format(ToastUtil.toFormatString(temp), StoredAccount.MAX_FAILURES - failedCount,
					StoredAccount.MAX_FAILURES));

			// No attempts left: offer only switching accounts and hide the other links.
			if (StoredAccount.MAX_FAILURES - failedCount <= 0) {
				failedChangeOther.setVisibility(View.VISIBLE);
				linkText.setVisibility(View.GONE);
			} else {
				linkText.setVisibility(View.VISIBLE);
				failedChangeOther.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return new int[] { R.id.secure_result_continue, R.id.secure_result_retry, R.id.secure_result_other_account,
				R.id.secure_failed_change_other };
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.secure_result_continue) {
			// Completes the login with the forwarded settings, shows the success toast, then
			// closes with no result data.
			LoginManager.completeLogin(getContext(), loginSettings, this);
			ToastUtil.show(R.string.login_success);
			close(getContext(), null, null);
		} else if (id == R.id.secure_result_retry) {
			// Returns to the game grid, whose onResume reloads the list because its loginSucceeded
			// is still false.
			backInHorizontal(getContext());
		} else if (id == R.id.secure_result_other_account || id == R.id.secure_failed_change_other) {
			// Pops back to the entry controller named in the settings and posts the SSO-failure
			// notification so the screens in between back out.
			backToController(loginSettings.entryController);
			NotificationCenter.post(new Notification("com.elmetia.notification.login.sso.failure"));
		}

	}

	@Override
	public void onBackPressed(Context context) {
		// Back acts like switching accounts, so it never returns to the game grid from here.
		backToController(loginSettings.entryController);
		NotificationCenter.post(new Notification("com.elmetia.notification.login.sso.failure"));
	}
}
