/*
 * Lets the user pick one active friend to start a chat with. Building the view looks up the
 * widgets, starts a friend-list request and wires the search controls. A successful response
 * reaches the handler as message 0, which keeps only active friends, sorts them by the pinyin of
 * their nicknames and stores them under the friendlist key before filling the list. Typing shows
 * the clear and search buttons, a search filters the stored list into a separate map under the
 * searchlist key, and emptying the text shows the stored list again. A type 2 action from a list
 * item opens a chat with that item's profile and closes this controller.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.KTLog;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatUser;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.item.FriendItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.res.R;
import com.elmetia.tools.PinyinUtil;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.ItemTouchListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Serves as the text watcher for the search box and as the action listener for the FriendItem
 * rows, which are built with this controller passed in.
 */
public class KTChatSelectFriendController extends BaseController implements TextWatcher, ActionListener {

	private ListView listView;
	private EditText searchInput;
	private ImageView clearButton;

	private TextView searchButton;

	private LinearLayout friendsLayout;
	private LinearLayout emptyLayout;
	private ImageView emptyImage;

	/**
	 * Maps a list key to its models; only friendListKey is stored here, while search results go
	 * into a short-lived map of their own. Recreated empty on each loadFriendList call and set to
	 * null on destroy.
	 */
	private HashMap<String, ArrayList<BaseModel>> friendGroups;

	/**
	 * Keys read by buildItems: friendListKey for the full list, searchListKey for search results.
	 */
	private final String friendListKey = "friendlist";
	private final String searchListKey = "searchlist";

	/**
	 * Registers for four notification names, though handleNotification below reacts only to the
	 * logout one.
	 */
	public KTChatSelectFriendController(Context context, Intent intent) {
		super(context, intent);
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.ui.clear.newrequests");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
		NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
		setNavigationContentManager(ControllerStack.getInstance());
		NotificationCenter.addObserver(this, "elmetia.notification.chat.user.logout.success");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat_select_friend;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initViews();
		Activity activity = (Activity) getContext();
		// The footer is inflated with a null parent and attached here, before the first adapter is
		// normally set when the friend request answers in handleMessage.
		View v = activity.getLayoutInflater().inflate(R.layout.list_footer, null);
		TextView textTV = (TextView) v.findViewById(R.id.footer_text);
		textTV.setText(context.getString(R.string.friend_list_footer));
		listView.addFooterView(v);
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.title = context.getString(R.string.select_friend_title);
		options.showBack = true;
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = false;
		// Once destroyed the view fields are null, so a late message is dropped and false is
		// returned without reaching the base class.
		if (!isDestroyed()) {
			switch (msg.what) {
			// friend list loaded
			case 0:
				// Message 0 is sent by loadFriendList's listener with the Pagination response as
				// obj. hasFriends is read after updateFriendList, so an empty or all-inactive
				// response leaves the map empty and shows the empty layout and image instead of
				// the list.
				this.updateFriendList((Pagination) msg.obj);
				listView.setVisibility(this.hasFriends() ? View.VISIBLE : View.GONE);
				this.refreshAdapter(friendGroups, false);
				friendsLayout.setVisibility(this.hasFriends() ? View.VISIBLE : View.GONE);
				emptyLayout.setVisibility(this.hasFriends() ? View.GONE : View.VISIBLE);
				emptyImage.setVisibility(this.hasFriends() ? View.GONE : View.VISIBLE);
				break;
			}
			ret = super.handleMessage(msg);

		}
		return ret;
	}

	/**
	 * True only when the friendlist entry exists and is non-empty; false after destroy, when
	 * friendGroups is null.
	 */
	protected boolean hasFriends() {
		boolean ret = false;
		if (this.friendGroups != null) {
			ArrayList<BaseModel> data = this.friendGroups.get(this.friendListKey);
			ret = (data != null && !data.isEmpty());
		}
		return ret;
	}

	/**
	 * findSubView must run first because setEvent dereferences the buttons and input field it
	 * fills.
	 */
	private void initViews() {
		findSubView();
		setValue();
		setEvent();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onDestroy(Context context) {
		// The watcher is detached before the fields are nulled, since afterTextChanged
		// dereferences searchInput and clearButton.
		searchInput.removeTextChangedListener(this);

		clearButton = null;
		friendGroups = null;
		listView = null;

		searchButton = null;
		searchInput = null;
		emptyImage = null;

		super.onDestroy(context);
	}

	/**
	 * 查找子视图
	 */
	public void findSubView() {
		listView = (ListView) getView().findViewById(R.id.friend_list);
		ErrorHandler.setupListView(listView);
		searchButton = (TextView) getView().findViewById(R.id.search_button);
		clearButton = (ImageView) getView().findViewById(R.id.search_clear);
		searchInput = (EditText) getView().findViewById(R.id.search_input);
		// updateSearchHint(true) sets the search label and makes the button visible, and the next
		// line hides it again, so the button starts hidden with its label already set.
		updateSearchHint(true);
		searchButton.setVisibility(View.GONE);

		friendsLayout = (LinearLayout) getView().findViewById(R.id.friends_layout);
		emptyLayout = (LinearLayout) getView().findViewById(R.id.empty_layout);
		emptyImage = (ImageView) getView().findViewById(R.id.empty_image);

	}

	/**
	 * 设置视图的值
	 */
	public void setValue() {
		// Starts the asynchronous friend request; the list itself is filled later in
		// handleMessage.
		loadFriendList();
	}

	/**
	 * 设置监听事件
	 */
	public void setEvent() {
		final Activity activity = (Activity) getContext();
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden only when some view holds focus, because getCurrentFocus
				// returns null otherwise.
				if (activity.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
				}
				String keyword = searchInput.getText().toString();
				searchFriends(keyword);
			}
		});
		searchButton.setOnTouchListener(new ItemTouchListener());

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the text fires afterTextChanged, which hides both buttons and restores
				// the full list.
				searchInput.setText("");
				DensityUtils.hideSoftInput(getView());
			}
		});
		searchInput.addTextChangedListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Empty text restores the stored friend list; any text shows the clear button and the
		// search button. Filtering waits for a tap on the search button rather than running per
		// keystroke.
		if (searchInput.getText().toString().length() == 0) {
			clearButton.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.GONE);
			this.showFriendList();
			DensityUtils.hideSoftInput(getView());
		} else {
			clearButton.setVisibility(View.VISIBLE);
			updateSearchHint(true);
		}
	}

	private void updateSearchHint(boolean isSearch) {
		Context context = getContext();
		if (searchButton != null) {
			if (isSearch) {
				String str = context.getString(R.string.search);
				searchButton.setText(str);
				searchButton.setVisibility(View.VISIBLE);
			} else {
				String str = context.getString(R.string.search_button_default);
				searchButton.setText(str);
				searchButton.setVisibility(View.GONE);
			}
		}
	}

	private void showFriendList() {
		refreshAdapter(friendGroups, false);
	}

	/**
	 * Filters with a case-sensitive substring test on nickname, e.g. keyword "an" matches "Dan"
	 * but not "AN". Matches keep the pinyin order of the stored list, and an empty result still
	 * sets an adapter with no items after the toast.
	 */
	private void searchFriends(String keyword) {
		HashMap<String, ArrayList<BaseModel>> searchFriends = new HashMap<String, ArrayList<BaseModel>>();
		ArrayList<BaseModel> searchList = new ArrayList<BaseModel>();
		if (friendGroups.get(friendListKey) != null) {
			for (BaseModel m : friendGroups.get(friendListKey)) {
				if (((UserProfile) m).nickname.indexOf(keyword) != -1) {
					searchList.add(m);
				}
			}
		}
		if (searchList.size() == 0) {
			ToastUtil.show(R.string.search_no_result);
		}
		searchFriends.put(searchListKey, searchList);
		refreshAdapter(searchFriends, true);
	}

	private void updateFriendList(Pagination data) {
		KTLog.v("KTChatSelectFriendController", "updateView4FriendList");
		// Only profiles whose active flag is set are kept; when none are, nothing is stored and
		// hasFriends stays false.
		ArrayList<BaseModel> allFriends = data.getItems();
		if (allFriends != null && !allFriends.isEmpty()) {
			ArrayList<BaseModel> availableFriends = new ArrayList<BaseModel>();
			for (BaseModel friend : allFriends) {
				if (((UserProfile) friend).active) {
					availableFriends.add(friend);
				}
			}
			if (availableFriends != null && !availableFriends.isEmpty()) {
				sortByPinyin(availableFriends);
				friendGroups.put(friendListKey, availableFriends);
			}
		}
	}

	/**
	 * 获取好友列表
	 */
	protected void loadFriendList() {
		// The map is replaced before the request so a reload starts empty. When the network check
		// fails no request is made and no message 0 arrives, so the map stays empty and the
		// layouts keep their initial visibility.
		friendGroups = new HashMap<String, ArrayList<BaseModel>>();
		if (ErrorHandler.checkNetworkAvailable(this)) {
			KTLog.v("KTChatSelectFriendController", "getListData");
			this.showLoading();
			int tag = FriendApi.listFriends(new KTNetRequestListener() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
					// The callback may arrive after destroy; this check keeps it from touching the
					// loading state or the handler then. A successful result is passed on as
					// message 0 so the list is updated inside handleMessage.
					if (!isDestroyed()) {
						hideLoading();
						Handler handler = getHandler();
						if (success) {
							handler.sendMessage(handler.obtainMessage(0, successObj));
						} else {
							ErrorHandler.handleError(failureObj);
						}
					}
				}

			});
			// The request's tag is recorded with the base controller.
			this.addRequestTag(tag);
		}
	}

	/**
	 * Returns null when the view is gone; otherwise one FriendItem per profile under the key that
	 * isSearch selects, or an empty list when that key is absent or empty.
	 */
	private ArrayList<ListItem> buildItems(HashMap<String, ArrayList<BaseModel>> groups, boolean isSearch) {
		if (getView() == null) {
			return null;
		}
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		FriendItem item = null;
		if (isSearch) {
			ArrayList<BaseModel> searchList = groups.get(searchListKey);
			if (searchList != null && searchList.size() != 0) {
				for (BaseModel search : searchList) {
					item = new FriendItem(this, (UserProfile) search);
					items.add(item);
				}
			}
		} else {
			final ArrayList<BaseModel> friendList = groups.get(friendListKey);
			if (friendList != null && friendList.size() != 0) {
				for (BaseModel friend : friendList) {
					item = new FriendItem(this, (UserProfile) friend);
					items.add(item);
				}
			}
		}
		return items;
	}

	private void sortByPinyin(ArrayList<BaseModel> list) {
		// Orders by the pinyin form of each nickname, falling back to the raw nickname when
		// PinyinUtil returns null, and compares with the default-locale Collator rather than plain
		// String order.
		final Collator instance = Collator.getInstance();
		Collections.sort(list, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				String n1 = PinyinUtil.toPinyin(((UserProfile) lhs).nickname);
				String n2 = PinyinUtil.toPinyin(((UserProfile) rhs).nickname);
				if (n1 == null) {
					n1 = ((UserProfile) lhs).nickname;
				}

				if (n2 == null) {
					n2 = ((UserProfile) rhs).nickname;
				}

				return (instance.compare(n1, n2));
			}

		});
	}

	private void refreshAdapter(HashMap<String, ArrayList<BaseModel>> models, boolean isSearch) {
		// A new adapter is built on every refresh instead of updating the old one's data.
		ListAdapter adapter = new ListAdapter(getContext(), listView, buildItems(models, isSearch));
		listView.setAdapter(adapter);
	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void handleNotification(Notification notification) {
		// On logout the login controller is pushed on top of this one.
		if (notification.isNamed("elmetia.notification.chat.user.logout.success")) {
			KTChatLoginController controller = new KTChatLoginController(this.getContext());
			this.pushControllerInHorizontal(getContext(), controller);
		}
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { R.id.friend_list };
	}

	@Override
	public void onAction(ListItem item, int type, Object data) {
		// Type 1 is handed to ErrorHandler.handleAction; type 2 carries the chosen UserProfile;
		// other types are ignored.
		switch (type) {
		case 1:
			ErrorHandler.handleAction(this, data);
			break;
		case 2:
			HashMap<String, Object> extraData = new HashMap<String, Object>();

			UserProfile profile = (UserProfile) data;
			KTChatUser recipient = new KTChatUser();
			// The profile is copied into a KTChatUser, which the chat controller receives as extra
			// data under the "target" key.
			KTChatHelper.copyProfileToChatUser(profile, recipient);
			extraData.put("target", recipient);

			BaseController controller = new KTChatController(this.getContext(), null, extraData);
			// The chat is pushed before this picker closes itself.
			this.pushController(controller);
			this.close(getContext(), null, null);
			break;
		default:
			break;
		}
	}
}
