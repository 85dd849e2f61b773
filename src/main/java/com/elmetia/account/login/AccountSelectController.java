/*
 * Shows the device's stored accounts so the user can pick one to sign in with. The constructor
 * reuses the caller's extras map as `params`, takes the account list from it or from
 * `AccountStore`, makes sure it holds login settings, and subscribes to three notifications. Once
 * the view exists, `reloadAccounts` builds one list item per account and `showAccounts` picks a
 * layout by count: no accounts sends the user to the login screen, one fills a single-account
 * panel, and more fill the list. Item actions in `onAction` keep `selectedModel` and the login
 * button in step, and the login button hands `params` to `GameCheckController`. Account deletion
 * or disabling reloads the list from the store, and a finished login or registration closes this
 * screen.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.SysUtils;
import com.kryptanium.util.bitmap.BitmapLoader.BitmapProcessor;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.chat.item.AccountListItem;
import com.elmetia.login.AccountStore;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.StoredAccount;
import com.elmetia.res.R;
import com.elmetia.tools.BitmapCache;
import com.elmetia.tools.ImageLoader;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountSelectController extends BaseController implements ActionListener {

	private ArrayList<StoredAccount> userModels;
	private StoredAccount selectedModel;
	private ListView accountList;
	private ListAdapter accountAdapter;
	HashMap<String, Object> params;
	private LoginSettings loginSettings;

	public AccountSelectController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// Same map instance as the caller's extras, so later `put` calls are also seen by whoever
		// passed it in and by every controller it is forwarded to.
		params = extras;
		if (params != null) {
			loginSettings = (LoginSettings) extras.get("login_settings");
		} else {
			params = new HashMap<String, Object>();
		}

		if (loginSettings == null) {
			loginSettings = new LoginSettings();
		}

		// An account list passed in by the caller takes precedence over reading the store.
		if (params.containsKey("userModels")) {
			userModels = (ArrayList<StoredAccount>) params.get("userModels");
		} else {
			userModels = AccountStore.loadAccounts(AppContext.getContext(), true);
		}
		// Writes the settings back so the map forwarded to the next controller always carries a
		// non-null entry, even when one was created above.
		params.put("login_settings", loginSettings);

		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(this, "com.elmetia.notification.sso.account.disabled");
		NotificationCenter.addObserver(this, "com.elmetia.notification.sso.account.deleted");

	}

	@Override
	protected int getLayoutId() {
		return R.layout.account_select;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		reloadAccounts();
	}

	/**
	 * Runs on first view creation and again after a delete or disable notification; the ListView
	 * is looked up each time before items are rebuilt.
	 */
	private void reloadAccounts() {
		findViews();
		ArrayList<ListItem> items = buildAccountItems();
		showAccounts(items);
	}

	private void findViews() {
		accountList = (ListView) getView().findViewById(R.id.account_list);
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.title = context.getString(R.string.account_select_title);
		options.showClose = loginSettings.showClose;
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return new int[] { R.id.account_login, R.id.account_other };
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.account_login) {
			if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
				ToastUtil.show(R.string.network_unavailable);
				return;
			}
			// `selectedModel` is either the account shown in the single panel or the one last
			// chosen through `onAction`, which starts as the first account.
			params.put("login_usermodel", selectedModel);
			params.put("login_settings", loginSettings);
			GameCheckController authenticationController = new GameCheckController(getContext(), null, params);
			pushControllerInHorizontal(getContext(), authenticationController);
		} else if (id == R.id.account_other) {
			AccountLoginController controller = new AccountLoginController(AppContext.getContext(), null, params);
			pushControllerInHorizontal(getContext(), controller);
		}
	}

	/**
	 * `null` means no accounts: the login controller is pushed and this screen is closed. With
	 * exactly one item `userModels.get(0)` is used directly, because `buildAccountItems` makes one
	 * item per account in the same order.
	 */
	private void showAccounts(ArrayList<ListItem> addItems) {
		if (addItems == null) {
			AccountLoginController loginController = new AccountLoginController(AppContext.getContext(), null, params);
			pushControllerInHorizontal(getContext(), loginController);
			backInVertical(getContext());
			return;
		} else if (addItems.size() == 1) {
			showSelectedAccount(userModels.get(0));
			return;
		} else {
			accountAdapter = new ListAdapter(getContext(), accountList, addItems);
			accountList.setAdapter(accountAdapter);
		}
	}

	private void showSelectedAccount(StoredAccount model) {
		selectedModel = model;
		getView().findViewById(R.id.account_list_panel).setVisibility(View.GONE);
		getView().findViewById(R.id.account_single_panel).setVisibility(View.VISIBLE);

		ImageView headImage = (ImageView) getView().findViewById(R.id.account_avatar);
		// Both fields are static, so every instance of this controller shares the last cache and
		// loader set here until `onPause` or `onDestroy` clears them.
		imageCache = ImageCache.getInstance().getThumbnailCache();
		imageCache.setProcessor(new BitmapProcessor() {
			@Override
			public Bitmap process(String url, Bitmap bitmap) {
				// The border is added here once, so onImageLoaded shows the image as it comes.
				return BitmapUtil.createCircleBitmapWithBorder(bitmap, SysUtils.dip2px(getContext(), 2),
						-15290837);
			}
		});
		avatarLoader = new ImageLoader(headImage, imageCache) {
			@Override
			protected void onImageLoaded(View view, Bitmap bitmap) {
				super.onImageLoaded(view, bitmap);
			}
		};
		avatarLoader.setPlaceholder(R.drawable.avatar_placeholder);

		// The avatar URL is requested at 120x120; with no URL the bundled default image is given
		// the same circular border locally, since it does not pass through the cache processor.
		if (!TextUtils.isEmpty(model.profile.avatarUrl)) {
			String url = ImageLoader.getResizedUrl(model.profile.avatarUrl, 120, 120);
			avatarLoader.load(url, headImage);
		} else {
			Bitmap defaultBmp = BitmapFactory.decodeResource(AppContext.getContext().getResources(),
					R.drawable.default_avatar);
			defaultBmp = BitmapUtil.createCircleBitmapWithBorder(defaultBmp, SysUtils.dip2px(getContext(), 2),
					-15290837);
			headImage.setImageBitmap(defaultBmp);
		}
		((TextView) getView().findViewById(R.id.account_nickname)).setText(model.profile.nickname);
	}

	private static ImageLoader avatarLoader;

	private static BitmapCache imageCache;

	/**
	 * Action 0 selects the account passed as `data` and enables the login button; action 1 clears
	 * the selection and disables it. Other action ids are ignored.
	 */
	@Override
	public void onAction(ListItem item, int actionId, Object data) {
		switch (actionId) {
		case 0:
			selectedModel = (StoredAccount) data;
			getView().findViewById(R.id.account_login).setEnabled(true);
			break;
		case 1:
			if (selectedModel != null) {
				selectedModel = null;
			}
			getView().findViewById(R.id.account_login).setEnabled(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null instead of an empty list for a null or empty account list, which `showAccounts`
	 * reads as 'go to login'. For three accounts it returns three items, only the first marked
	 * selected, and leaves `selectedModel` on that first account.
	 */
	private ArrayList<ListItem> buildAccountItems() {
		ArrayList<ListItem> result = new ArrayList<ListItem>();
		if (userModels == null || userModels.size() == 0) {
			return null;
		}

		// the first account starts out selected
		for (int i = 0; i < userModels.size(); i++) {
			if (i == 0) {
				selectedModel = userModels.get(i);
				result.add(new AccountListItem(this, userModels.get(i), true));
			} else {
				result.add(new AccountListItem(this, userModels.get(i), false));
			}
		}
		return result;
	}

	@Override
	public void handleNotification(Notification notification) {
		if (notification.isNamed("com.elmetia.notification.account.loginorregister.finish")) {
			backInVertical(getContext());
		} else if (notification.isNamed("com.elmetia.notification.sso.account.deleted")
				|| notification.isNamed("com.elmetia.notification.sso.account.disabled")) {
			// The store is read again instead of editing the cached list, so the layout choice in
			// `showAccounts` is made again from the new count.
			userModels = AccountStore.loadAccounts(AppContext.getContext(), true);
			reloadAccounts();
		}
	}

	@Override
	public void onBackPressed(Context context) {
		// Only back policy 0 lets the back key close this screen; any other value ignores it.
		if (loginSettings.backPolicy == 0) {
			backInVertical(context);
		}
	}

	@Override
	public void onPause(Context context) {
		// The processor is taken off the shared thumbnail cache before the static references are
		// dropped, so the circle-border processing does not stay installed after this screen is
		// paused.
		if (imageCache != null) {
			imageCache.setProcessor(null);
			imageCache = null;
		}
		avatarLoader = null;
		super.onPause(context);
	}

	@Override
	public void onDestroy(Context context) {
		selectedModel = null;
		if (imageCache != null) {
			imageCache.setProcessor(null);
			imageCache = null;
		}
		avatarLoader = null;
		super.onDestroy(context);
	}
}
