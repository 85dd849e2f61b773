/*
 * Shows the message box as a paged, pull-to-refresh list of messages. Opening the page registers
 * for login-state notifications, sets up a hidden loading footer, and starts loading. On the first
 * page it first sends the last stored message id to the new-message query and hands that result to
 * MessageNotifier. It then lists messages 15 at a time, using the cursor the server returns. List
 * items call back through onAction to claim, delete, open, redeem or read a message. The title bar
 * depends on CoreConfig.loginDisabled and the login state, and is rebuilt when login status
 * changes.
 */
package com.elmetia.msgbox.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PrefUtil;
import com.kryptanium.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageNotifier;
import com.elmetia.core.RewardManager;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.api.ApiRequests;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.data.parser.ContentListParser;
import com.elmetia.dialog.AlertDialogHelper;
import com.elmetia.items.MessageListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountState;
import com.elmetia.model.DeepLinkResult;
import com.elmetia.model.MessageItem;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.profile.AccountSettingsPage;
import com.elmetia.res.R;
import com.elmetia.result.model.RedeemResult;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;

/**
 * 消息中心
 */
public class MessageBoxPage extends PagedListController implements ActionListener {
	/**
	 * Set in onViewCreated. Other handlers look the list up again through getView().
	 */
	ListView			listView;
	/**
	 * Replaced on each first page and handed to a new ListAdapter; later pages add to this same
	 * list, so the adapter shows them after refresh.
	 */
	private ArrayList<ListItem>	messageItems;

	/**
	 * Next page position from the server's nextCursor; 0 marks the first page and makes loadData
	 * run the new-message query first.
	 */
	private int					cursor		= 0;
	/**
	 * While true, a pull refresh ends at once without reloading; appendItems sets it back to
	 * false.
	 */
	private boolean				refreshing;

	public MessageBoxPage(Context context, Intent intent) {
		super(context, intent);
		// Flag 1 in SettingsStore is set false here and again in onDestroy.
		SettingsStore.setFlag(1, false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.message_box_page;
	}

	View	footerView	= getFooterView();

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ControllerStack.logAction("action-open-msgbox");
		// The observer is added only when login is enabled; handleNotification reacts to it by
		// rebuilding the title bar.
		if (!CoreConfig.loginDisabled) {
			NotificationCenter.addObserver(this, "elmetia.notification.account.loginstatuschanged");
		}
		listView = (ListView) view.findViewById(R.id.message_list);
		listView.addFooterView(getFooterView());
		// The footer starts hidden and collapsed by a negative top padding equal to its height;
		// canLoadNextPage shows it and clearTitlebarListeners collapses it again.
		getFooterView().setVisibility(View.GONE);
		getFooterView().setPadding(0, -getFooterView().getHeight(), 0, 0);
		bindAdapter(listView);

		// The first load runs with cursor still 0, so it takes the new-message path.
		showLoading();
		loadData();
	}

	@Override
	protected View createTitlebar(final Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.title = context.getString(R.string.message_box_title);
		options.showBack = true;
		// With login disabled, the right button clears all messages, and the back button is hidden
		// only if hideBackButton is also set.
		if (CoreConfig.loginDisabled) {
			if (CoreConfig.hideBackButton) {
				options.showBack = false;
			}
			options.rightIconRes = R.drawable.clear_icon;
			options.rightClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final ListView lv = (ListView) getView().findViewById(R.id.message_list);
					String message = context.getString(R.string.clear_messages_confirm);
					// The confirm dialog appears only when the list has an adapter with at least
					// one row; an empty list does nothing.
					if (lv != null && ListAdapter.from(lv) != null && ListAdapter.from(lv).getCount() > 0) {
						AlertDialogHelper.show(context, null, message, R.string.confirm, R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (ErrorHandler.checkLogin(MessageBoxPage.this)) {
									MessageBoxPage.this.showLoading();
									int tag = ApiRequests.clearMessages(new KTNetRequestListener() {
										public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object result, Object errorInfo) {
											MessageBoxPage.this.hideLoading();
											if (success) {
												// On success the adapter is emptied and the
												// empty-state text is shown, without reloading from
												// the server.
												ListAdapter adapter = ListAdapter.from(lv);
												adapter.clearItems();
												adapter.refresh();
												TextView tv = (TextView) MessageBoxPage.this.getView().findViewById(R.id.empty_text);
												tv.setVisibility(View.VISIBLE);
												tv.setText(R.string.no_messages);
											} else {
												ErrorHandler.handleError(errorInfo);
											}
										}
									});

									MessageBoxPage.this.addRequestTag(tag);
									// The override of clearTitlebarListeners only hides and
									// collapses the footer.
									MessageBoxPage.this.clearTitlebarListeners();
								}
							}
						}, true);
					}
				}
			};
		} else {
			// The right button depends on the login state when the bar is built; replaceTitlebar
			// rebuilds it after login changes.
			if (LoginManager.isLoggedIn()) {
				options.rightIconRes = R.drawable.account_icon;
				options.rightClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AccountSettingsPage controller = new AccountSettingsPage(context, null);
						pushControllerInHorizontal(context, controller);
					}
				};
			} else {
				options.rightText = context.getString(R.string.login);
				options.rightClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ErrorHandler.showLogin(MessageBoxPage.this);
					}
				};
			}
		}
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onDestroy(Context context) {
		SettingsStore.setFlag(1, false);
		messageItems = null;
		// Pending rewards and redeems held by RewardManager are dropped when the page is
		// destroyed.
		RewardManager.pendingRewards.clear();
		RewardManager.pendingRedeems.clear();
		super.onDestroy(context);
	}

	@Override
	protected void loadData() {
		if (cursor == 0) {
			Context context = AppContext.getContext();
			SharedPreferences prefs = PrefUtil.getPreferences(context);
			// With no stored id, "0" is sent.
			final String lastMsgId = prefs.getString("kt_query_last_msgid", "0");
			int tag = ApiRequests.queryNewMessages(lastMsgId, new KTNetRequestListener() {
				@Override
				public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object result, Object errorInfo) {
					// loadMessages runs whether the query succeeded or not, so the list still
					// loads when the new-message check fails.
					MessageNotifier.getInstance().handleQueryResult(success, result, errorInfo);
					loadMessages();
				}
			});

			addRequestTag(tag);
		} else {
			loadMessages();
		}
	}

	private void loadMessages() {
		// Page size 15; the same number goes to onPageLoaded.
		int tag = ApiRequests.listMessages(cursor, 15, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(final KTNetRequest sender, boolean success, final Object result, Object errorInfo) {

				// Results that arrive after the page is destroyed are ignored.
				if (isDestroyed() == false) {
					// The page is read before appendItems, which uses it to choose between
					// replacing the list and appending to it.
					int curPage = getCurrentPage();
					hideLoading();
					findPullRefreshView().onRefreshComplete();
					ContentListParser contentListParser = null;
					if (success) {
						contentListParser = (ContentListParser) result;
						if (contentListParser != null) {
							ArrayList<BaseModel> msgItems = contentListParser.getItems();
							if (msgItems != null && msgItems.size() != 0) {
								getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
							} else {
								TextView tv = (TextView) getView().findViewById(R.id.empty_text);
								tv.setVisibility(View.VISIBLE);
								tv.setText(R.string.no_messages);
							}
							// nextCursor must be a numeric string; null or non-numeric text throws
							// NumberFormatException from parseInt.
							MessageBoxPage.this.cursor = Integer.parseInt(contentListParser.nextCursor);
							appendItems(buildItems(msgItems), curPage);
							markRead(msgItems);
						}
					} else {
						KTError error = (KTError) errorInfo;
						KTLog.d("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = " + error.code);
						ToastUtil.show(error.description);
					}

					// Called on both success and failure; on failure the parser is null and the
					// error flag is true.
					MessageBoxPage.this.onPageLoaded(contentListParser, !success, 15);
				}
			}
		});

		addRequestTag(tag);
	}

	private ArrayList<ListItem> buildItems(ArrayList<BaseModel> msgItems) {
		// A null model list yields an empty item list.
		int len = msgItems == null ? 0 : msgItems.size();

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < len; i++) {
			// Each model must be a MessageItem, or the cast throws.
			MessageItem model = (MessageItem) msgItems.get(i);
			MessageListItem item = new MessageListItem(this, model);
			items.add(item);
		}
		return items;
	}

	public void removeItem(MessageListItem item) {
		ListView lv = (ListView) getView().findViewById(R.id.message_list);
		if (lv != null) {
			ListAdapter adapter = ListAdapter.from(lv);
			adapter.removeItem(item);
			adapter.refresh();
		}
	}

	private void appendItems(ArrayList<ListItem> addItems, int page) {
		refreshing = false;
		ListView lv = (ListView) getView().findViewById(R.id.message_list);
		// A first page, such as after a pull refresh resets cursor to 0, gets a new adapter; later
		// pages go into the existing one.
		if (isFirstPage(page)) {
			messageItems = addItems;
			ListAdapter adapter = new ListAdapter(getContext(), lv, messageItems);
			lv.setAdapter(adapter);
		} else {
			ListAdapter adapter = ListAdapter.from(lv);
			int len = addItems == null ? 0 : addItems.size();
			for (int i = 0; i < len; i++) {
				ListItem item = addItems.get(i);
				// Appended items are linked to the current adapter, as the adapter's constructor
				// presumably does for first-page items.
				item.setAdapter(adapter);
				messageItems.add(item);
			}

			adapter.refresh();
		}
	}

	private void markRead(ArrayList<BaseModel> msgItems) {
		int len = msgItems == null ? 0 : msgItems.size();
		String readedMsgIds = "";
		for (int i = 0; i < len; i++) {
			MessageItem model = (MessageItem) msgItems.get(i);
			String status = model.status;
			String msgId = model.id;
			// Only messages with status "0" are collected; ids 7 and 9 give ",7,9", leading comma
			// included.
			if (status != null && msgId != null && status.equals("0")) {
				readedMsgIds += "," + msgId;
			}
		}

		String deviceId = SysUtils.generateDeviceId(this.getContext());
		String accountType = AccountState.accountType + "";
		UserProfile user = LoginManager.getCurrentUser();
		String accountId = user != null ? user.accountId : "";
		// The mark-read request is sent only when at least one id was collected, and without a
		// listener.
		if (!TextUtils.isEmpty(readedMsgIds)) {
			ApiRequests.markMessagesRead(readedMsgIds, null);
		}
	}

	@Override
	protected boolean canLoadNextPage() {
		// Shows the footer with 20 pixels of padding above and below and always allows the next
		// page.
		getFooterView().setVisibility(View.VISIBLE);
		getFooterView().setPadding(0, 20, 0, 20);
		return true;
	}

	@Override
	protected boolean clearTitlebarListeners() {
		getFooterView().setVisibility(View.GONE);
		getFooterView().setPadding(0, -getFooterView().getHeight(), 0, 0);
		return true;
	}

	@Override
	public void onBackPressed(Context context) {
		backInVertical(context);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// A refresh resets the cursor so the next load takes the first-page path; if one is
		// already under way, the spinner is stopped.
		if (refreshing == false) {
			cursor = 0;
			dispatchPendingNotifications();
		} else {
			findPullRefreshView().onRefreshComplete();
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected int[] viewsHasClickEvent() {
		return null;
	}

	private void deleteMessage(final ListItem item, final MessageItem model) {
		// checkLogin guards the request; if it returns false, nothing is sent.
		if (ErrorHandler.checkLogin(this)) {
			showLoading();
			int tag = ApiRequests.deleteMessage(model.id, new KTNetRequestListener() {
				public void onNetRequestComplete(final KTNetRequest sender, boolean success, Object obj, Object errorInfo) {
					MessageBoxPage.this.hideLoading();
					if (success) {
						MessageBoxPage.this.removeItem((MessageListItem) item);
						ToastUtil.show(R.string.message_deleted);
					} else {
						ErrorHandler.handleError(errorInfo);
					}
				}
			});
			addRequestTag(tag);
		}
	}

	private void claimReward(final ListItem item, final MessageItem model) {
		if (ErrorHandler.checkLogin(this)) {
			showLoading();
			int tag = ApiRequests.requestRewards(model.id, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest sender, boolean success, Object successObj, Object failureObj) {
					// Only the loading state depends on the page being alive; the reward handling
					// below runs either way.
					if (!isDestroyed()) {
						hideLoading();
					}
					if (success) {
						RedeemResult redeemResult = (RedeemResult) successObj;
						// Rewards are delivered only when the result lists this message's id.
						if (redeemResult != null && redeemResult.containsMessage(model.id)) {
							item.update(1, 0, null);
							ArrayList<KTRewardItem> rewardItems = new ArrayList<KTRewardItem>();
							// Copies the rewards into a typed list for
							// RewardManager.deliverRewards.
							int len = redeemResult.getRewards().size();
							for (int i = 0; i < len; i++) {
								KTRewardItem reward = (KTRewardItem) redeemResult.getRewards().get(i);
								rewardItems.add(reward);
							}
							RewardManager.getInstance().deliverRewards(rewardItems);
							Context context = getContext();
							AlertDialogHelper.show(context, null, context.getString(R.string.reward_claimed), R.string.ok, R.string.cancel, null, false);
						}
					} else {
						ErrorHandler.handleError(failureObj);
					}
				}
			});
			addRequestTag(tag);
		}
	}

	@Override
	public void onAction(ListItem item, int action, Object param) {
		MessageItem model = (MessageItem) param;
		// Action codes: 4 claims a reward, 2 deletes, 0 opens the link, 5 redeems via deep link,
		// and 3 marks read and shows the text; any other code is ignored.
		switch (action) {
		case 4:
			claimReward(item, model);
			break;
		case 2:
			deleteMessage(item, model);
			break;
		case 0:
			ToastUtil.openUrl(model.link);
			break;
		case 5:
			redeemReward(model);
			break;
		case 3:
			// No listener is given, so the read request's result is not checked.
			int tag = ApiRequests.readMessages(model.id, null);
			addRequestTag(tag);
			ToastUtil.show(model.content);
			break;
		}
	}

	public void redeemReward(MessageItem model) {
		Context context = AppContext.getContext();
		String deviceId = SysUtils.generateDeviceId(context);

		// The message id and a generated device id go to the deep-link request.
		int tag = ApiRequests.requestDeepLink(model.id, deviceId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest sender, boolean success, Object result, Object errorInfo) {
				if (success) {
					DeepLinkResult linkResult = (DeepLinkResult) result;
					RewardManager.getInstance().handleDeepLink(linkResult.deepLink);
					// A successful redeem hands the data to RewardManager and closes the ElmeTia
					// UI.
					ElmeTia.dismiss();
				} else {
					// On failure, errorInfo must be a KTError, since its description and code are
					// read.
					KTError error = (KTError) errorInfo;
					String errorMsg = error.description;
					int errorCode = error.code;
					ToastUtil.show(errorMsg);
					KTLog.e("YpMsgBoxListPage", "getRewards failed, errorCode = " + errorCode);
				}
			}
		});

		addRequestTag(tag);
	}

	@Override
	protected void handleNotification(Notification notification) {
		// Only the login-status notification is handled; others are ignored.
		if ("elmetia.notification.account.loginstatuschanged".equals(notification.name)) {
			replaceTitlebar();
		}
	}

	@Override
	public int[] adapterViewIds() {
		// The message list is the only view listed here.
		return new int[] { R.id.message_list };
	}
}
