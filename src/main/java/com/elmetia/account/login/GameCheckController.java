/*
 * Lets a user prove they own an account by picking a game from a grid of recently played games,
 * then passes the outcome to GameCheckResultController. On resume, unless a check has already
 * succeeded, loadGames fetches the list. The model goes through the handler to handleMessage,
 * which keeps the GameListModel and calls showGames to fill the grid. Tapping a tile stores its
 * index in selectedPosition and enables submit. Submitting sends the account id, the list's verify
 * key and that index to LoginManager.loginWithGame. The screen backs out when the login-finished
 * or SSO-failure notification is posted.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.login.AccountStore;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.GameItem;
import com.elmetia.model.GameListModel;
import com.elmetia.model.StoredAccount;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class GameCheckController extends BaseController {
	/**
	 * Account being verified, taken from the "login_usermodel" extra; after a submit it is updated
	 * through onVerifySuccess or onVerifyFailure before being forwarded.
	 */
	private StoredAccount userModel;

	private String accountId;
	/**
	 * Index of the tapped tile within the displayed list (at most eight entries); it stays -1
	 * until the first tap, and submit is disabled until then.
	 */
	int selectedPosition = -1;
	/**
	 * Set only in handleMessage; onClick reads its verify key, and the submit button is enabled
	 * only by a tile tap, which can happen only after showGames has run.
	 */
	GameListModel gameListModel;

	/**
	 * Grid adapter that draws each game icon and shows a check mark on every tile whose checkedMap
	 * entry is true.
	 */
	class GameAdapter extends BaseAdapter {
		public ArrayList<GameItem> games;
		/**
		 * Maps list position to checked state; getView unboxes the entry for each position, so
		 * every index needs a value.
		 */
		public HashMap<Integer, Boolean> checkedMap;

		public GameAdapter(Context context, ArrayList<GameItem> arrayList) {
			this.inflater = LayoutInflater.from(context);
			games = arrayList;
			checkedMap = new HashMap<Integer, Boolean>();
			// Filled before the adapter is attached, so no position is missing when the grid first
			// draws.
			initCheckedMap();
		}

		public void initCheckedMap() {
			for (int i = 0; i < games.size(); i++) {
				checkedMap.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return games.size();
		}

		@Override
		public Object getItem(int position) {
			return games.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		LayoutInflater inflater;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new tile is inflated only when no recycled view is offered; recycled tiles carry
			// their child lookups in the ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.secure_game_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.secure_game_icon);
				holder.checkMark = (ImageView) convertView.findViewById(R.id.secure_game_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}


			ImageView headerView = holder.icon;
			ImageCache.getInstance();
			// Icons load through the shared thumbnail cache, and getResizedUrl rewrites the URL to
			// ask for a 60x60 version.
			com.elmetia.tools.BitmapCache mIconCache = ImageCache.getThumbnailCache();
			ImageLoader mImageTool = new ImageLoader(headerView, mIconCache);
			String path = ImageLoader.getResizedUrl(games.get(position).getIconUrl(), 60, 60);
			mImageTool.load(path, holder.icon);
			// INVISIBLE rather than GONE keeps the check mark's space, so the tile layout stays
			// the same whether or not it is selected.
			if (checkedMap.get(position)) {
				holder.checkMark.setVisibility(View.VISIBLE);
			} else {
				holder.checkMark.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			ImageView checkMark;
		}

		/**
		 * Clears every entry to false before returning the map, so the caller's put marks exactly
		 * one tile; for example, tapping tile 2 then tile 5 leaves only 5 true.
		 */
		public HashMap<Integer, Boolean> getCheckedMap() {
			for (int i = 0; i < games.size(); i++) {
				checkedMap.put(i, false);
			}
			return checkedMap;
		}
	}

	GridView gridView;
	GameAdapter adapter;
	TextView loginButton;
	LoginSettings loginSettings;
	/**
	 * Set after a successful game check so onResume does not fetch the list again when the user
	 * comes back to this screen.
	 */
	private boolean loginSucceeded = false;

	public GameCheckController(Context context, Intent data, HashMap<String, Object> extras) {
		super(context, data, extras);

		// The extras are expected to hold a StoredAccount under "login_usermodel", whose user id
		// is read at once, and the LoginSettings that are forwarded to later screens.
		if (extras != null) {
			userModel = (StoredAccount) extras.get("login_usermodel");
			accountId = userModel.user.userId;
			loginSettings = (LoginSettings) extras.get("login_settings");
		}
		// Observing both names lets handleNotification pop this screen when login finishes
		// elsewhere or the SSO flow is abandoned.
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(GameCheckController.this, "com.elmetia.notification.login.sso.failure");
	}

	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if (notification.isNamed("com.elmetia.notification.account.loginorregister.finish")
				|| notification.isNamed("com.elmetia.notification.login.sso.failure")) {
			backInHorizontal(getContext());
		}
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Reloads on each resume until a check succeeds; each reload builds a new adapter and
		// disables submit again.
		if (!loginSucceeded) {
			loadGames();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.secure_login_submit) {
			showLoading();
			// selectedPosition indexes the displayed list, which matches the model's list because
			// showGames only drops entries from the tail.
			LoginManager.loginWithGame(accountId, gameListModel.getVerifyKey(), selectedPosition,
					new KTAccountManager.KTLoginListener() {

				@Override
				public void onLoginResult(boolean result, KTUser user, KTError error) {
					// Each branch stops the spinner first, and loginSettings is forwarded to
					// whichever screen comes next.
					hideLoading();
					Intent data = new Intent();
					HashMap<String, Object> extras = new HashMap<String, Object>();
					extras.put("login_settings", loginSettings);
					// Success marks the account verified and opens the result screen with
					// secure_result true; loginSucceeded keeps onResume from reloading if the user
					// comes back.
					if (result) {
						loginSucceeded = true;
						userModel.onVerifySuccess(getContext());
						data.putExtra("secure_result", result);
						extras.put("login_usermodel", userModel);
						GameCheckResultController controller = new GameCheckResultController(getContext(), data, extras);
						pushControllerInHorizontal(getContext(), controller);
					} else {
						// For this code the stored account is removed and the login restarts. Code
						// 150110 records a failed check and shows the failure screen. Any other
						// error is only toasted.
						if (error.code == 150109) {
							AccountStore.removeAccount(getContext(), userModel.user.getAccountKey());
							ErrorHandler.restartLogin(GameCheckController.this, loginSettings);
						} else if (error.code == 150110) {
							userModel.onVerifyFailure(getContext());
							data.putExtra("secure_result", result);
							extras.put("login_usermodel", userModel);
							GameCheckResultController controller = new GameCheckResultController(getContext(), data, extras);
							pushControllerInHorizontal(getContext(), controller);
						}

						else {
							ToastUtil.show(error.description);
						}
					}
				}
			});
		}
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return new int[] { R.id.secure_login_submit };
	}

	@Override
	protected int getLayoutId() {
		return R.layout.secure_game_select;
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions ops = new TitleBarFactory.TitleBarOptions();
		ops.title = getContext().getResources().getString(R.string.secure_login_title);
		return TitleBarFactory.createTitleBar(context, this, ops);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		gridView = (GridView) view.findViewById(R.id.secure_game_grid);
		// A transparent selector hides the grid's press highlight, so the adapter's check mark is
		// the only sign of selection.
		gridView.setSelector(new ColorDrawable(0));

		loginButton = (TextView) view.findViewById(R.id.secure_login_submit);

	}

	public void loadGames() {
		// Submit stays disabled while loading and until a tile is tapped in the new grid.
		loginButton.setEnabled(false);
		showLoading();
		int tag = AccountApi.loadRecentGames(accountId, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(final KTNetRequest req, boolean result, Object modelObject,
					Object errorObject) {
				if (result) {
					// The model is handed to the controller's handler, so the grid is built in
					// handleMessage rather than inside this listener.
					Message msg = new Message();
					msg.obj = modelObject;
					getHandler().sendMessage(msg);
				} else {
					// Every failure is toasted; for code 150109 the stored account is also removed
					// and login restarts, as in onClick.
					KTError error = (KTError) errorObject;
					ToastUtil.show(error.description);
					if (error.code == 150109) {
						AccountStore.removeAccount(getContext(), userModel.user.getAccountKey());
						ErrorHandler.restartLogin(GameCheckController.this, loginSettings);
					}
				}
				// Runs for success and failure alike.
				hideLoading();
			}
		});
		addRequestTag(tag);
	}

	public void showGames(final GameListModel gameList) {
		ArrayList<GameItem> gameItems = gameList.getGames();
		// Only the first 8 games are offered for selection
		if (gameItems != null && gameItems.size() > 8) {
			ArrayList<GameItem> firstGames = new ArrayList<GameItem>();
			for (int i = 0; i < 8; i++) {
				firstGames.add(gameItems.get(i));
			}
			gameItems = firstGames;
		}
		// A new adapter on each load starts with every check mark false.
		adapter = new GameAdapter(AppContext.getContext(), gameItems);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Single select: getCheckedMap clears all marks before this one is set, and
				// notifyDataSetChanged then redraws so only the tapped tile shows its check.
				adapter.getCheckedMap().put(position, true);
				selectedPosition = position;
				loginButton.setEnabled(true);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		// msg.obj is the model from loadGames' success path; it is kept for its verify key before
		// the grid is built.
		gameListModel = (GameListModel) msg.obj;
		showGames(gameListModel);
		return super.handleMessage(msg);
	}

}
