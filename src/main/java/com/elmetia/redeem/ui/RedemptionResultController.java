/*
 * Shows the rewards of a checked redeem code and claims them. The constructor reads the
 * RedeemResult under "models" and the close listener under "closedialog" from params. If the user
 * is logged in when the view is created, requestResult records the code's use and hands the
 * returned rewards to RewardManager when the response matches. Otherwise the action text asks for
 * login, and the login-or-register finish notification later runs the same claim. A click on the
 * action while logged in posts message 0, whose handler closes the dialog.
 */
package com.elmetia.redeem.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.KTLog;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.RewardManager;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.chat.item.RewardListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.BaseModel;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.redeem.api.RedeemCodeApi;
import com.elmetia.res.values.Ids;
import com.elmetia.res.values.Layouts;
import com.elmetia.res.values.Strings;
import com.elmetia.result.model.RedeemResult;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RedemptionResultController extends BaseController {

	private RedeemResult					redeemResult;
	private ListView						listView;
	private TextView						titleView;
	private ImageView						iconView;
	private RedemptionDialogHelper.CloseListener	closeListener;

	public RedemptionResultController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent);
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		// Handled at once, also while the sign-in screen covers this page.
		this.addNotificationName("com.elmetia.notification.account.loginorregister.finish");
		this.closeListener = (RedemptionDialogHelper.CloseListener) params.get("closedialog");
		this.redeemResult = (RedeemResult) params.get("models");
	}

	@Override
	protected int getLayoutId() {
		return Layouts.redemptionResult;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initContent();
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		// The title is chosen from the login state at build time; after login, handleNotification
		// calls replaceTitlebar so it is built again.
		if (LoginManager.isLoggedIn()) {
			options.title = this.getContext().getResources().getString(Strings.redemptionResultTitle);
		} else {
			options.title = this.getContext().getResources().getString(Strings.redemptionLoginTitle);
			options.showBack = true;
		}
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	private void initContent() {
		this.bindViews();
		this.updateLoginState();
		this.initActions();
		// redeemResult must be in params, because its items are read here.
		showItems(this.buildItems(redeemResult.items));
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onDestroy(Context context) {
		listView = null;
		super.onDestroy(context);
	}

	public void bindViews() {
		listView = (ListView) this.getView().findViewById(Ids.rewardList);
		titleView = (TextView) this.getView().findViewById(Ids.redemptionAction);
		iconView = (ImageView) this.getView().findViewById(Ids.redemptionIcon);
	}

	// Claims the rewards right away when logged in; otherwise the action asks for login
	public void updateLoginState() {
		if (LoginManager.isLoggedIn()) {
			this.requestResult();
			// The claim is sent first, and the text and icon switch to the done state while it
			// runs.
			titleView.setText(Strings.redemptionDone);
			iconView.setVisibility(View.GONE);
		} else {
			titleView.setText(Strings.redemptionLogin);
			iconView.setVisibility(View.VISIBLE);
		}
	}

	public void initActions() {

	}

	private ArrayList<ListItem> buildItems(List<BaseModel> models) {
		KTRewardItem model;
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		RewardListItem item;
		// models must be non-null, and each element a KTRewardItem.
		for (BaseModel summary : models) {
			model = (KTRewardItem) summary;
			item = new RewardListItem(model);
			items.add(item);
		}
		return items;
	}

	private void showItems(ArrayList<ListItem> addItems) {
		ListAdapter adapter = new ListAdapter(this.getContext(), this.listView, addItems);
		this.listView.setAdapter(adapter);
		adapter.refresh();
	}

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { Ids.redemptionAction };
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Ids.redemptionAction) {
			if (LoginManager.isLoggedIn()) {
				// Message 0 reaches handleMessage, which closes the dialog through the close
				// listener.
				getHandler().sendEmptyMessage(0);
			} else {
				// Not logged in: the login flow opens, and the claim waits for the
				// login-or-register finish notification.
				LoginSettings settings = new LoginSettings();
				settings.mode = 0;
				ErrorHandler.showLogin(this, settings);
			}
		}
	}

	public void requestResult() {
		showLoading();
		final String code = redeemResult.redeemCode;
		// This timestamp is sent with the usage record. Rewards are delivered only when the
		// response carries the same code and matchesTime accepts this time.
		final long timestamp = System.currentTimeMillis();
		int tag = RedeemCodeApi.recordRedeemUsage(code,timestamp, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object errorInfo) {
				hideLoading();
				if (success) {
					RedeemResult pagination = (RedeemResult) data;
					if (code.equals(pagination.redeemCode)&&pagination.matchesTime(timestamp)) {
						ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();
						// Rewards are copied into a typed list for deliverRewards. A code or time
						// mismatch delivers nothing and shows no message.
						for (int i = 0; i < pagination.getItems().size(); i++) {
							KTRewardItem item = (KTRewardItem) pagination.getItems().get(i);
							rewards.add(item);
						}
						RewardManager.getInstance().deliverRewards(rewards);
					}
				} else {
					// On failure, the controller closes and shows the KTError description.
					close(AppContext.getContext(), null, null);
					KTError error = (KTError) errorInfo;
					ToastUtil.show(error.description);
				}
			}
		});
		this.addRequestTag(tag);
	}

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		KTLog.v("KTRedemptionResultController", "Redemption.handleNotification:" + notification);
		if ("com.elmetia.notification.account.loginorregister.finish".equals(notification.name)) {
			// Repeats the logged-in branch of updateLoginState, then rebuilds the title bar.
			this.requestResult();
			titleView.setText(Strings.redemptionDone);
			iconView.setVisibility(View.GONE);
			this.replaceTitlebar();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message closes the dialog. closeListener comes from params and must be set, as
		// RedemptionDialogHelper does.
		this.closeListener.onClose();
		return super.handleMessage(msg);
	}
}
