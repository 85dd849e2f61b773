/*
 * Drives the chat screen for one conversation partner, the `target` passed in the params map. The
 * constructor marks unread messages read and subscribes to the chat notifications. `onViewCreated`
 * finds the views, wires the input box, asks for the partner's user info and loads both avatars
 * before asking for the message history. Notifications from the `KTChat` layer arrive in
 * `handleNotification`, which turns messages into sent or received list items with a time header
 * after gaps of more than five minutes. The shared `hasUnsyncedChanges` flag records any change to
 * read state or content, and `onDestroy` reports it once so other screens can refresh.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoResultHolder;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.item.ReceivedChatItem;
import com.elmetia.chat.item.SentChatItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.dialog.AlertDialogHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.MessageDataSource;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KryptaniumFeatureManager;
import com.elmetia.avatar.AvatarCache;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.R;
import com.elmetia.tools.ImagePicker;
import com.elmetia.tools.ImageLoader;
import com.elmetia.tools.PhotoPickerConfig;
import com.elmetia.tools.PopupMenuHelper;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.ItemTouchListener;
import com.elmetia.widget.menu.PopupMenuDialog;
import com.elmetia.widget.menu.SimpleMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * List items report taps back through `onAction`, which is why the controller implements
 * `ActionListener`; paging, the loading overlay, the handler and the pull-to-refresh view come
 * from `PagedListController`.
 */
public class KTChatController extends PagedListController implements ActionListener {
	public static final int REQUEST_TITLE_PLAYER_DETAILS = 0;
	public static final int REQUEST_TITLE_REPORT = 1;
	public static final int REQUEST_TITLE_PLAYER_SHIELD = 2;
	public static final int ACTION_ITEM_SEND_LOADING = 10;

	TextView sendButton;
	ImageView voiceButton;
	EditText inputEditText;
	RelativeLayout bottomBar;
	LinearLayout addPanel;
	ImageView photoButton;
	ImageView cameraButton;
	/**
	 * Epoch milliseconds of the last time `disTimeItem` returned true; it starts at 0, so the
	 * first call returns true.
	 */
	long lastTimeCheck;

	private ListView messageListView;
	private ListAdapter messageAdapter;
	/**
	 * Both flags are set by the two avatar callbacks in `loadAvatarsAndMessages`, and whichever
	 * callback sees the other flag already set makes the history request.
	 */
	private boolean senderAvatarLoaded;
	private boolean targetAvatarLoaded;
	private KTChatTarget target;
	/**
	 * Set whenever read state or the message list changes; `onDestroy` posts
	 * `session.content.changed` only when it is true.
	 */
	private boolean hasUnsyncedChanges;
	private KTChatUser currentUser;

	/**
	 * `params` must map "target" to a `KTChatTarget`; if the key is missing, `target` is null and
	 * `target.getId()` throws. Each observer name registered below is dispatched by name in
	 * `handleNotification`.
	 */
	public KTChatController(Context context, Intent data, HashMap<String, Object> params) {
		super(context, data);

		target = (KTChatTarget) params.get("target");
		// The target id stays set while this screen exists and is cleared to null in `onDestroy`.
		KTChatHelper.setTargetId(target.getId());

		// Opening the chat clears any unread count and flags the change, so the session list is
		// notified when this screen closes.
		if (KTChat.unreadMessageCount(context, target) > 0) {
			KTChat.markMessagesAsRead(getContext(), target);
			hasUnsyncedChanges = true;
		}

		currentUser = KTChat.currentLoginUser(getContext());
		// Copies the logged-in profile into the chat user, so the avatar and name on sent items
		// match the current login.
		KTChatHelper.copyProfileToChatUser(LoginManager.getCurrentUser(), currentUser);

		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.send.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.send.failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.download.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.download.failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.user.block.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.user.block.failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.userinfo.get.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.userinfo.get.failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.load.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.load.failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.user.logout.success");
	}

	/**
	 * Shows the loading overlay and requests both avatars at 60x60; an empty avatar URL is passed
	 * on as null, not resized.
	 */
	private void loadAvatarsAndMessages() {
		showLoading();

		String senderAvatar = null;
		if (!TextUtils.isEmpty(currentUser.avatar())) {
			senderAvatar = ImageLoader.getResizedUrl(currentUser.avatar(), 60, 60);
		}

		String targetAvatar = null;
		if (!TextUtils.isEmpty(target.avatar())) {
			targetAvatar = ImageLoader.getResizedUrl(target.avatar(), 60, 60);
		}

		// messages are requested once both avatars are loaded
		AvatarCache.loadCircleAvatar(getContext(), senderAvatar, new BitmapLoadListener() {

			@Override
			public void onLoaded(Bitmap bitmap) {
				// Whichever callback fires second makes the request. A failed load counts as
				// loaded (onFailed hands on a null bitmap), so the history still comes.
				senderAvatarLoaded = true;
				if (targetAvatarLoaded) {
					KTChat.requestMessages(getContext(), target, false);
					hideLoading();
				}
			}
		});

		AvatarCache.loadCircleAvatar(getContext(), targetAvatar, new BitmapLoadListener() {

			@Override
			public void onLoaded(Bitmap bitmap) {
				targetAvatarLoaded = true;
				if (senderAvatarLoaded) {
					KTChat.requestMessages(getContext(), target, false);
					hideLoading();
				}
			}
		});
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		// `setupClickListeners` must run first, because it assigns `inputEditText`, `sendButton`
		// and `voiceButton`, which `bindInputListeners` uses right away.
		super.onViewCreated(context, view);
		setupClickListeners(view);
		bindInputListeners();
		// The reply arrives as `userinfo.get.success` or `userinfo.get.failed`; the success case
		// refreshes the blocked state shown in the title bar.
		KTChat.requestUserInfo(getContext(), (KTChatUser) target);
		loadAvatarsAndMessages();
	}

	/**
	 * Swaps the send and voice buttons on every edit: empty text shows only the voice button, and
	 * any character shows only the send button, so send is hidden while there is nothing to send.
	 */
	private void bindInputListeners() {
		inputEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (inputEditText.getText().toString().length() == 0) {
					sendButton.setVisibility(View.GONE);
					voiceButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.GONE);
				}
			}
		});
		// When the field gains focus it is made focusable in both modes and focus is requested
		// again, both normally and from touch.
		inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputEditText.setFocusable(true);
					inputEditText.setFocusableInTouchMode(true);
					inputEditText.requestFocus();
					inputEditText.requestFocusFromTouch();
				}
			}
		});
	}

	/**
	 * Despite its name, this only looks up the views and hides the camera and photo buttons when
	 * `KryptaniumFeatureManager` does not report the matching feature bit; clicks reach `onClick`
	 * through `viewsHasClickEvent`.
	 */
	private void setupClickListeners(View view) {
		messageListView = (ListView) view.findViewById(R.id.message_list);
		sendButton = (TextView) view.findViewById(R.id.send_button);
		sendButton.setOnTouchListener(new ItemTouchListener());
		voiceButton = (ImageView) view.findViewById(R.id.voice_button);
		inputEditText = (EditText) view.findViewById(R.id.input_edit);
		bottomBar = (RelativeLayout) view.findViewById(R.id.bottom_bar);
		addPanel = (LinearLayout) view.findViewById(R.id.add_panel);
		photoButton = (ImageView) view.findViewById(R.id.photo_button);
		cameraButton = (ImageView) view.findViewById(R.id.camera_button);
		if (!KryptaniumFeatureManager.hasFeature(2048L)) {
			cameraButton.setVisibility(View.GONE);
		}
		if (!KryptaniumFeatureManager.hasFeature(4096L)) {
			photoButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one item to append at the bottom. A time header shows when the list is empty, or when
	 * the message is over 300,000 ms (five minutes) newer than the last item; for example, last
	 * 1,000,000 and new 1,300,001 shows it, while exactly 1,300,000 does not. A message with time
	 * 0 or less only gets a header in an empty list.
	 */
	private ListItem createItem(KTChatMessage newMessage) {
		boolean isFirstItem = messageAdapter == null || messageAdapter.getCount() == 0;
		boolean showTime = isFirstItem;
		if (!showTime && newMessage.time > 0) {
			ListItem lastItem = (ListItem) messageAdapter.getItem(messageAdapter.getCount() - 1);
			KTChatMessage lastMessage = (KTChatMessage) ((MessageDataSource) lastItem.getData()).getModel();
			if (lastMessage != null) {
				showTime = newMessage.time - lastMessage.time > 5 * 60 * 1000;
			}
		}
		ListItem item;
		// Direction decides which side is sender and which is receiver, so items always hold the
		// shared `currentUser` and `target` objects.
		if (KTChatHelper.isMessageSendFromMe(newMessage)) {
			newMessage.sender = currentUser;
			newMessage.receiver = target;
			item = new SentChatItem(this, newMessage, showTime);
		} else {
			newMessage.sender = target;
			newMessage.receiver = currentUser;
			item = new ReceivedChatItem(this, newMessage, showTime);
		}
		return item;
	}

	/**
	 * Same five-minute rule as `createItem`, but each message is compared with the previous one in
	 * `models`, not with the adapter; the first message always gets a header, and a null list
	 * gives an empty result.
	 */
	private ArrayList<ListItem> createItems(ArrayList<KTChatMessage> models) {
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < len; i++) {
			KTChatMessage message = models.get(i);
			boolean isFirstItem = i == 0;
			boolean showTime = isFirstItem;
			if (!showTime) {
				showTime = message.time - models.get(i - 1).time > 5 * 60 * 1000;
			}
			if (KTChatHelper.isMessageSendFromMe(message)) {
				message.sender = currentUser;
				message.receiver = target;
				SentChatItem item = new SentChatItem(this, message, showTime);
				items.add(item);
			} else {
				message.sender = target;
				message.receiver = currentUser;
				ReceivedChatItem item = new ReceivedChatItem(this, message, showTime);
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Before changing the list, checks whether the last row is visible and, if it is, scrolls back
	 * to the bottom afterwards. `before` set to true puts the items at index 0, the slot for older
	 * history. A new adapter always starts scrolled to its last item.
	 */
	private void appendItems(ArrayList<ListItem> addItems, boolean before) {
		if (messageListView != null) {
			boolean atBottom;
			int lastVisiblePosition = messageListView.getLastVisiblePosition();
			int bottomPosition = messageAdapter == null ? 0 : messageAdapter.getCount() - 1;
			atBottom = bottomPosition == lastVisiblePosition;

			if (messageAdapter == null) {
				messageAdapter = new ListAdapter(getContext(), messageListView, addItems);
				messageListView.setAdapter(messageAdapter);
				messageAdapter.refresh();
				messageListView.setSelection(messageAdapter.getCount() - 1);
			} else {
				if (before) {
					messageAdapter.insertItems(addItems, 0);
				} else {
					messageAdapter.addItems(addItems);
				}
				messageAdapter.refresh();
			}
			if (atBottom)
				messageListView.setSelection(messageAdapter.getCount() - 1);
		}
	}

	/**
	 * The user's own messages always scroll to the bottom; an incoming message scrolls only if the
	 * last row was already visible, so someone reading older messages keeps their place.
	 */
	private void appendItem(ListItem item, boolean sendFromMe) {
		if (messageListView != null) {
			boolean atBottom = true;
			if (!sendFromMe) {
				int lastDisplayItem = messageListView.getLastVisiblePosition();
				int bottomPosition = messageAdapter == null ? 0 : messageAdapter.getCount() - 1;
				atBottom = bottomPosition == lastDisplayItem;
			}
			if (messageAdapter == null) {
				ArrayList<ListItem> items = new ArrayList<ListItem>();
				items.add(item);
				messageAdapter = new ListAdapter(getContext(), messageListView, items);
				messageListView.setAdapter(messageAdapter);
				messageAdapter.refresh();

			} else {
				messageAdapter.addItem(item);
				messageAdapter.refresh();
			}
			if (atBottom)
				messageListView.setSelection(messageAdapter.getCount() - 1);
		}
	}

	/**
	 * Puts the partner's display name into the confirm text; only the OK button starts
	 * `blockUser`, whose result comes back as `user.block.success` or `user.block.failed`.
	 */
	private void confirmBlockUser(final KTChatTarget target) {
		String hint = AppContext.getContext().getString(R.string.block_confirm_format);
		hint = String.format(ToastUtil.toFormatString(hint), target.displayName());
		AlertDialogHelper.show(getContext(), AppContext.getContext().getString(R.string.block_confirm_title), hint, R.string.block_confirm_ok, R.string.block_confirm_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				KTChat.blockUser(getContext(), (KTChatUser) target);
			}
		}, true);
	}

	/**
	 * The title uses the blocked format while `isBlocked` is set. `replaceTitlebar` rebuilds it
	 * after the block state changes, which also drops the block item from the menu.
	 */
	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		if (((KTChatUser) target).isBlocked) {
			options.title = String.format(ToastUtil.toFormatString(AppContext.getContext().getString(R.string.blocked_title_format)), target.displayName());
		} else {
			options.title = target.displayName();
		}
		options.rightIconRes = R.drawable.title_menu;
		options.rightClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DensityUtils.hideSoftInput(getView());
				// `AppContext.getContext()` must be an `Activity` here, or this cast throws.
				final Activity act = (Activity) AppContext.getContext();
				MenuInflater mi = act.getMenuInflater();
				final SimpleMenu menu = new SimpleMenu(act);
				mi.inflate(R.menu.chat_title_menu, menu);
				if (((KTChatUser) target).isBlocked) {
					menu.removeItem(R.id.menu_block);
				}
				PopupMenuHelper.show(act, getView(), menu, new PopupMenuDialog.OnMenuItemClickListener() {

					@Override
					public void onMenuItemClick(PopupMenuDialog dialog, MenuItem item) {
						int id = item.getItemId();
						// The profile screen receives a `UserProfile` with only `userId` filled
						// in.
						if (id == R.id.menu_profile) {
							Context context = AppContext.getContext();
							UserProfile user = new UserProfile();
							user.userId = target.getId();
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("model", user);
							UserProfileController profileController = new UserProfileController(context, null, params);
							pushControllerInHorizontal(context, profileController);
						} else if (id == R.id.menu_block) {
							confirmBlockUser(target);
						}
					}

					@Override
					public void onCancel(PopupMenuDialog dialog) {
					}
				});
			}
		};
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected boolean clearTitlebarListeners() {
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat;
	}

	/**
	 * Only these ids route their clicks to `onClick`.
	 */
	@Override
	protected int[] viewsHasClickEvent() {
		return new int[] { R.id.voice_button, R.id.send_button, R.id.photo_button, R.id.camera_button };
	}

	/**
	 * Deactivates the session and reports accumulated changes, with the target as data, before the
	 * superclass teardown runs.
	 */
	@Override
	public void onDestroy(Context context) {
		KTChatHelper.setTargetId(null);
		KTChat.deactivateSession(context, target);

		if (hasUnsyncedChanges) {
			Notification notification = new Notification("elmetia.notification.chat.session.content.changed");
			notification.data = target;
			NotificationCenter.post(notification);
		}
		super.onDestroy(context);
	}

	/**
	 * No paging: history comes from `requestMessages` and the `messages.load.success` notification
	 * instead.
	 */
	@Override
	protected void loadData() {
	}

	@Override
	protected boolean canLoadNextPage() {
		return false;
	}

	/**
	 * `obj` is cast to `KTChatMessage` for every action id, including those that fall to
	 * `default`. Ids 2 and 100 open media, 3 and 101 open the message menu, and 7 opens the
	 * failed-message menu.
	 */
	@Override
	public void onAction(final ListItem clickItem, int actionId, Object obj) {
		final KTChatMessage message = (KTChatMessage) obj;

		switch (actionId) {
		case 2:
		case 100:
			openOrDownloadMedia(message, true);
			break;
		case 3:
		case 101:
			showMessageMenu(obj, clickItem);
			break;
		case 7:
			PopupMenuHelper.showMenu((Activity) AppContext.getContext(), getView(), R.menu.chat_failed_message_menu, new PopupMenuDialog.OnMenuItemClickListener() {
				@Override
				public void onMenuItemClick(PopupMenuDialog dialog, MenuItem menuItem) {
					int itemId = menuItem.getItemId();
					if (itemId == R.id.menu_delete_failed) {
						KTChat.deleteMessage(getContext(), message);
						messageAdapter.removeItem(clickItem);
						hasUnsyncedChanges = true;
					} else if (itemId == R.id.menu_resend) {
						KTChat.deleteMessage(getContext(), message);
						messageAdapter.removeItemByRecordId(message.recordId);
						message.messageId = null;
						message.recordId = null;
						appendItem(createItem(message), true);
						KTChat.sendMessage(KTChatController.this.getContext(), message);
					}
					if (messageListView != null) {
						messageAdapter.refresh();
					}
				}
				@Override
				public void onCancel(PopupMenuDialog dialog) {
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Prefers `largeImagePath` and falls back to `path`; if both are empty nothing happens. An
	 * existing file is shown at once. Otherwise, with `download` set, it shows loading and
	 * downloads. `download.success` calls back with `download` false, so a file that is still
	 * missing cannot start another download.
	 */
	private void openOrDownloadMedia(KTChatMessage message, boolean download) {
		String path = message.media.largeImagePath;
		if (TextUtils.isEmpty(path)) {
			path = message.media.path;
		}
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				ErrorHandler.showImage(null, path, null);
			} else {
				if (download) {
					showLoading();
					KTChat.downloadMessage(getContext(), message);
				}
			}
		}
	}

	/**
	 * The copy item is kept only for type 3 messages, the type `sendTextMessage` uses; delete
	 * removes the stored message, and removes its row only when the list view exists.
	 */
	private void showMessageMenu(Object obj, final ListItem clickItem) {
		final KTChatMessage msg = (KTChatMessage) obj;
		final Activity act = (Activity) AppContext.getContext();
		MenuInflater mi = act.getMenuInflater();
		final SimpleMenu menu = new SimpleMenu(act);
		mi.inflate(R.menu.chat_message_menu, menu);
		if (msg.type != 3) {
			menu.removeItem(R.id.menu_copy);
		}
		PopupMenuHelper.show(act, getView(), menu, new PopupMenuDialog.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(PopupMenuDialog dialog, MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.menu_copy) {
					copyToClipboard(msg.text);
				} else if (menuItem.getItemId() == R.id.menu_delete) { //删除
					KTChat.deleteMessage(getContext(), msg);
					if (messageListView != null) {
						messageAdapter.removeItem(clickItem);
						messageAdapter.refresh();
					}
				}
			}

			@Override
			public void onCancel(PopupMenuDialog dialog) {
			}
		});
	}

	protected void copyToClipboard(String text) {
		// Empty text is skipped, so the clipboard keeps what it had.
		if (text.length() > 0) {
			ClipboardManager cm = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(text);
		}
	}

	/**
	 * Returns true at most once per 60,000 ms. For example, calls at 100,000, 130,000 and 160,001
	 * return true, false and true, because only a true result moves `lastTimeCheck`.
	 */
	public boolean disTimeItem() {
		long nowTime = System.currentTimeMillis();
		boolean showTime = false;
		if (nowTime - lastTimeCheck > 60000) {
			lastTimeCheck = nowTime;
			showTime = true;
		}
		return showTime;
	}

	/**
	 * Undoes the voice-button layout: pins the bottom bar back to the parent bottom and hides the
	 * add panel.
	 */
	public void hideAddButtonView() {
		RelativeLayout.LayoutParams bottomBarParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
		bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		bottomBar.setLayoutParams(bottomBarParams);
		addPanel.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Activity activity = (Activity) AppContext.getContext();
		if (id == R.id.voice_button) {
			// Opening the panel hides the keyboard, clears `ALIGN_PARENT_BOTTOM` (a rule value of
			// 0 removes it) and places the bar above the panel, so the two do not overlap.
			if (addPanel.getVisibility() == View.GONE) {
				DensityUtils.hideSoftInput(getView());
				RelativeLayout.LayoutParams bottomBarParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
				bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				bottomBarParams.addRule(RelativeLayout.ABOVE, R.id.add_panel);
				bottomBar.setLayoutParams(bottomBarParams);
				addPanel.setVisibility(View.VISIBLE);
			} else {
				hideAddButtonView();
			}
		} else if (id == R.id.send_button) {

			// The panel is closed before sending, so the bar is back at the bottom when the new
			// item scrolls into view.
			hideAddButtonView();
			sendTextMessage();

		} else if (id == R.id.photo_button) {
			Intent intent = new Intent();
			intent.setClass(activity, GetPhotoActivity.class);
			intent.putExtra("path_only", true);

			// `PhotoResultHolder.callback` is static and is replaced on each tap, so only the most
			// recent request receives the result; a null uri is ignored.
			PhotoResultHolder.callback = new PhotoCallback() {
				@Override
				public void onPhotoResult(Bitmap responseBitmap, Uri uri) {
					if (uri != null) {
						processImage(uri);
					}
				}

			};
			activity.startActivity(intent);
		} else if (id == R.id.camera_button) {
			// Sets select mode 1 before picking; the picked uri is scanned into the media store
			// and then goes through the same path as a gallery photo.
			PhotoPickerConfig.setSelectMode(1);
			ImagePicker.pickImage((Activity) getContext(), false, new ImagePicker.Callback() {
				@Override
				public void onImagePicked(byte type, Bitmap bitmap, Uri uri) {
					ContentResolver cr = getContext().getContentResolver();
					ErrorHandler.scanMedia(cr, uri);
					processImage(uri);
				}
			});
		}
	}

	/**
	 * Each capture targets the same fixed file name under `sdpath`, so a new photo replaces the
	 * previous one at that path.
	 */
	public void intentGetPhoto(Activity activity, String sdpath) {
		Intent intent = new Intent();
		intent.setClass(activity, GetPhotoActivity.class);
		intent.putExtra("Photograph", true);
		intent.putExtra("path_only", true);
		Uri uri = Uri.fromFile(new File(sdpath + "/elmetia/tmp/photo/chatPic.png"));

		intent.putExtra("path", uri);

		PhotoResultHolder.callback = new PhotoCallback() {
			@Override
			public void onPhotoResult(Bitmap responseBitmap, Uri uri) {
				if (uri != null) {
					ContentResolver cr = getContext().getContentResolver();
					ErrorHandler.scanMedia(cr, uri);
					processImage(uri);
				}
			}
		};
		activity.startActivity(intent);
	}

	public String getSDPath() {
		File sdDir = Environment.getExternalStorageDirectory();
		return sdDir != null ? sdDir.toString() : null;
	}

	/**
	 * Path preprocessing runs on a new thread; its result returns to the handler as message 1, so
	 * `sendImageMessage` and its view updates run on the handler's thread. A null path is dropped
	 * with no message.
	 */
	private void processImage(final Object src) {
		if (src != null) {
			new Thread() {
				@Override
				public void run() {
					String path = KTChatHelper.preprocessImagePath(getContext().getContentResolver(), src);
					if (path != null) {
						Message message = getHandler().obtainMessage(1, path);
						message.sendToTarget();
					}
				}
			}.start();

		}
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case 1:
			sendImageMessage((String) message.obj);
			break;
		default:
			break;
		}
		// The superclass still sees every message, including message 1 after it is handled here.
		return super.handleMessage(message);
	}

	/**
	 * Both `path` and `largeImagePath` point at the local file, so tapping the sent image opens it
	 * without a download. Any typed text rides along as the message text and the input is cleared.
	 */
	private void sendImageMessage(String path) {

		setAtBottom(true);

		String msgText = inputEditText.getText().toString();

		KTChatMessage message = new KTChatMessage();
		message.text = msgText;
		message.receiver = target;
		message.sender = currentUser;
		message.type = 2;
		message.status = 3;
		KTChatMedia media = new KTChatMedia();
		media.path = path;
		media.largeImagePath = path;
		message.media = media;

		KTChat.sendMessage(getContext(), message);

		inputEditText.setText("");
		appendItem(createItem(message), true);
	}

	private void sendTextMessage() {
		setAtBottom(true);
		String msgText = inputEditText.getText().toString();
		// Text is cut to 500 characters; a 620-character input sends the first 500, and the rest
		// is lost when the field is cleared below.
		if (msgText.length() > 500) {
			msgText = msgText.substring(0, 500);
		}

		KTChatMessage message = new KTChatMessage();
		message.text = msgText;
		message.receiver = target;
		message.sender = currentUser;
		message.type = 3;
		message.status = 3;

		// The item is appended after sending; later send notifications find its row through
		// `findItemByRecordId`.
		KTChat.sendMessage(getContext(), message);

		inputEditText.setText("");
		appendItem(createItem(message), true);
	}

	@Override
	public void onRefresh() {
		KTLog.v("KTChatController", "TopicList refresh...");
		super.onRefresh();
		DensityUtils.hideSoftInput(getView());
		// The result arrives as `messages.load.success`, which replaces the list, or
		// `messages.load.failed`; both end the pull-to-refresh.
		KTChat.requestMessages(getContext(), target, true);
	}

	@Override
	public void handleNotification(Notification notification) {
		if (notification.isNamed("elmetia.notification.chat.message.receive_success")) {
			hasUnsyncedChanges = true;
			KTChatMessage message = (KTChatMessage) notification.data;
			// Only messages from the open partner are shown and marked read; others still set the
			// flag but are not displayed.
			if (message.sender.getId().equals(target.getId())) {
				message.sender = target;
				message.receiver = currentUser;
				appendItem(createItem(message), false);
				KTChat.markMessageAsRead(getContext(), message);
			}
		} else if (notification.isNamed("elmetia.notification.chat.message.send.success")) {
			KTLog.d("KTChatController", "KTChatController.sendMessageSuccess");
			hasUnsyncedChanges = true;
			KTChatMessage msg = (KTChatMessage) notification.data;
			// The sent row is found by `recordId`; if no row matches, the notification changes no
			// row.
			ListItem item = messageAdapter.findItemByRecordId(msg.recordId);
			if (item != null) {
				item.update(0, 0, notification.data);
				int idx = messageAdapter.indexOfRecordId(msg.recordId);
				// Every item after the first is compared with the one before it.
				if (idx > 0) {
					ListItem lastItem = (ListItem) messageAdapter.getItem(idx - 1);
					KTChatMessage lastMessage = (KTChatMessage) ((MessageDataSource) lastItem.getData()).getModel();
					if (lastMessage != null) {
						boolean showTime = msg.time - lastMessage.time > 5 * 60 * 1000;
						if (showTime) {
							item.update(4, notification.errorCode, notification.data);
						}
					}

				}
				KTLog.d("KTChatController", "KTChatController.refreshItem");
				item.update(6, 0, ErrorHandler.findItemView(messageListView, item));
			}
		} else if (notification.isNamed("elmetia.notification.chat.message.send.failed")) {
			hasUnsyncedChanges = true;
			KTChatMessage msg = (KTChatMessage) notification.data;
			ListItem item = messageAdapter.findItemByRecordId(msg.recordId);
			if (item != null) {
				item.update(1, notification.errorCode, notification.data);
				item.update(6, notification.errorCode, ErrorHandler.findItemView(messageListView, item));
			}
		} else if (notification.isNamed("elmetia.notification.chat.messages.load.success")) {//加载历史消息成功
			findPullRefreshView().onRefreshComplete();
			@SuppressWarnings("unchecked")
			ArrayList<KTChatMessage> messages = (ArrayList<KTChatMessage>) notification.data;
			// Outgoing senders get the current login profile, incoming senders become `target`,
			// and incoming messages with status 1 are marked read. The current rows are then
			// replaced; an empty or null result leaves the list as it was.
			if (messages != null && !messages.isEmpty()) {
				for (KTChatMessage msg : messages) {
					if (KTChatHelper.isMessageSendFromMe(msg)) {
						KTChatHelper.copyProfileToChatUser(LoginManager.getCurrentUser(), (KTChatUser) msg.sender);
					} else {
						msg.sender = target;
						if (msg.status == 1) {
							KTChat.markMessageAsRead(getContext(), msg);
						}
					}
				}
				if (messageAdapter != null && messageAdapter.getCount() > 0) {
					messageAdapter.clearItems();
					setAtBottom(false);
				}
				appendItems(createItems(messages), true);
			}
		} else if (notification.isNamed("elmetia.notification.chat.messages.load.failed")) {
			findPullRefreshView().onRefreshComplete();
		} else if (notification.isNamed("elmetia.notification.chat.messages.get.success")) {
			// Fetched messages are read back through `requestMessages`, and that result arrives as
			// `messages.load.success`.
			KTChat.requestMessages(getContext(), target, false);
		} else if (notification.isNamed("elmetia.notification.chat.messages.download.success")) {
			hideLoading();
			// Passing false means the downloaded file is shown if present, with no retry.
			openOrDownloadMedia((KTChatMessage) notification.data, false);
		} else if (notification.isNamed("elmetia.notification.chat.messages.download.failed")) {
			hideLoading();
		} else if (notification.isNamed("elmetia.notification.chat.user.block.success")) {
			hideLoading();
			((KTChatUser) target).isBlocked = true;
			replaceTitlebar();
		} else if (notification.isNamed("elmetia.notification.chat.user.block.failed")) {
			hideLoading();
			ToastUtil.show(R.string.block_failed);
		} else if (notification.isNamed("elmetia.notification.chat.userinfo.get.success")) {
			hideLoading();
			KTChatUser user = (KTChatUser) notification.data;
			// User info is applied only when its `userId` matches the target, since the
			// notification is not specific to this screen.
			if (user.userId.equals(((KTChatUser) target).userId)) {
				((KTChatUser) target).isBlocked = user.isBlocked;
				replaceTitlebar();
			}

		} else if (notification.isNamed("elmetia.notification.chat.userinfo.get.failed")) {
			hideLoading();
		} else if (notification.isNamed("elmetia.notification.chat.user.logout.success")) {
			// After logout the login controller is pushed over this screen.
			KTChatLoginController controller = new KTChatLoginController(getContext());
			pushControllerInHorizontal(getContext(), controller);
		}
	}

	private void setAtBottom(boolean atBottom) {
	}

	@Override
	public void onBackPressed(Context context) {
		hideAddButtonView();
		super.onBackPressed(context);
	}

	@Override
	public void onPause(Context context) {
		// `onResume` re-activates the session; `onDestroy` also deactivates it.
		KTChat.deactivateSession(context, target);
		super.onPause(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		KTChat.activateSession(getContext(), target);
	}
}
