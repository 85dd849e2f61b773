/*
 * Builds and drives a single notice screen: it fills text and picture from the message, marks it
 * read on the server, and gives the one button an action chosen by the message type. The optional
 * player strip comes from repeated random-user requests whose answers pile into friendModels until
 * the strip is full or the request budget runs out, and only then is it drawn. A reward claim
 * needs a signed-in user. When there is none, the controller asks for login and uses the shared
 * NoticeManager.loginHandled flag together with the login-finish notification to claim once
 * sign-in completes. Every request id goes to addRequestTag on the base controller.
 */
package com.elmetia.notice;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.SysUtils;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.RewardManager;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.api.ApiRequests;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.item.PlayerItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountState;
import com.elmetia.model.DeepLinkResult;
import com.elmetia.model.MessageItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserItem;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.open.KTUser;
import com.elmetia.record.NoticeRecorder;
import com.elmetia.res.R;
import com.elmetia.result.model.RedeemResult;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.ItemTouchListener;

import java.util.ArrayList;

/**
 * Full-screen notice for a single MessageItem. The button's action depends on inform.type:
 * "notification" opens downloadUrl or closes, "reward" claims, "deeplink" requests a link.
 * Several types also fill a strip of up to maxFriendCount random players.
 */
public class NoticeController extends BaseController {

	/**
	 * Told when the notice is left through a button; each call here passes false as its first
	 * argument.
	 */
	private OnNoticeCloseListener closeListener;
	private MessageItem inform;
	private NoticeSettings settings;
	/**
	 * Players collected across all loadFriends responses, without repeated user ids, never more
	 * than maxFriendCount.
	 */
	private ArrayList<UserItem> friendModels = new ArrayList<UserItem>();
	/**
	 * Kept at 8 unless the constructor sees a portrait screen, which lowers it to 6.
	 */
	private int maxFriendCount = 8;
	/**
	 * Counts loadFriends calls over the controller's life and is never reset, so all type branches
	 * share one budget of maxRequestCount requests.
	 */
	private int requestCount = 0;
	private int maxRequestCount = 3;
	
	public interface OnNoticeCloseListener {
		public void onNoticeClose(boolean close, MessageItem inform);
	}
	
	/**
	 * Registers for the two notifications that handleNotification reacts to, then sizes the player
	 * strip by orientation. Any orientation other than landscape or portrait keeps the default of
	 * 8.
	 */
	public NoticeController(Context context, MessageItem notice, NoticeSettings settings, OnNoticeCloseListener listener) {
		super(context);
		NotificationCenter.addObserver(this, "com.elmetia.notification.usertoken.expired");
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxFriendCount = 8;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			maxFriendCount = 6;
		}
		inform = notice;
		this.settings = settings;
		closeListener = listener;
	}
	
	@Override
	protected View createRootView(Context context) {
		SettingsStore.setFlag(32, false);
		return super.createRootView(context);

	}
	
	/**
	 * Builds a listener that is only called directly from handleNotification, not passed to a
	 * login API. Setting loginHandled first makes a second login-finish notification a no-op. On
	 * success it claims this notice's reward; otherwise it posts the same result notification that
	 * receiveReward posts.
	 */
	private KTAccountManager.KTLoginListener createLoginListener() {
		return new KTAccountManager.KTLoginListener() {
			
			@Override
			public void onLoginResult(boolean success, KTUser user,
					KTError error) {
				NoticeManager.loginHandled = true;
				if (success) {
					receiveReward(inform);
				} else {
					NotificationCenter.post(new Notification("elmetia.notification.login.sns.result"));
				}		
			}
		};
	}

	@Override
	protected void onViewCreated(Context context, View parentView) {
		// Sets up the text, picture and layout sizes, then selects the button label and click
		// action from inform.type. A type other than the three handled ones keeps the layout's
		// default button with no click listener.
		super.onViewCreated(context, parentView);
		final ImageView mPicture = (ImageView) parentView
				.findViewById(R.id.notice_picture);
		TextView title = (TextView) parentView.findViewById(R.id.notice_title);
		title.setText(inform.title);
		TextView content = (TextView) parentView
				.findViewById(R.id.notice_content);
		content.setText(inform.content);
		final TextView mButton = (TextView) parentView
				.findViewById(R.id.notice_button);
		LinearLayout mBottomLayout = (LinearLayout) parentView
				.findViewById(R.id.notice_bottom_layout);
		TextView mBottomtitle = (TextView) parentView
				.findViewById(R.id.notice_bottom_title);
		HorizontalListView playerGallery = (HorizontalListView) parentView
				.findViewById(R.id.notice_player_gallery);
		RelativeLayout mSubmitLayout = (RelativeLayout)parentView.findViewById(R.id.notice_submit_layout);
		RelativeLayout mSubmitOkLayout = (RelativeLayout)parentView.findViewById(R.id.notice_submit_ok_layout);
		RelativeLayout contentLayout = (RelativeLayout)parentView.findViewById(R.id.notice_content_layout);
		
		// On large screens the picture and content area take fixed widths and margins from
		// dimension resources instead of the layout's defaults.
		if (ToastUtil.isLargeScreen(AppContext.getContext())) {
			Resources res = AppContext.getContext().getResources();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPicture.getLayoutParams();
			lp.width = res.getDimensionPixelSize(R.dimen.notice_picture_width);
			mPicture.setLayoutParams(lp);
			
			if (contentLayout!=null) {
				LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
				contentParams.width = res.getDimensionPixelSize(R.dimen.notice_content_width);
				contentParams.setMargins(res.getDimensionPixelSize(R.dimen.notice_content_margin_left), res.getDimensionPixelSize(R.dimen.notice_content_margin_top), res.getDimensionPixelSize(R.dimen.notice_content_margin_right), 0);
				contentLayout.setLayoutParams(contentParams);
			}
		}
		
		final String pic = inform.picture;
		final String type = inform.type;
		final String downloadUrl = inform.downloadUrl;
		mButton.setOnTouchListener(new ItemTouchListener());
		
		// The read mark is sent as soon as the view is built, before the user touches anything.
		markAsRead(inform);
	
		// The player strip starts visible; the no-link branch and showPlayers may hide it again
		// later.
		mBottomtitle.setVisibility(View.VISIBLE);
		mBottomLayout.setVisibility(View.VISIBLE);
		mBottomtitle.setText(AppContext.getContext().getResources().getString(R.string.notice_players_title));
		if (pic != null && !"".equals(pic)) {
			mPicture.setVisibility(View.VISIBLE);
			ImageCache.getInstance();
			// The bitmap arrives asynchronously. A null result leaves the view's current image
			// untouched.
			ImageCache.getLargeCache().loadBitmap(pic, new BitmapLoadListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onLoaded(Bitmap bitmap) {
					if (bitmap != null) {
						mPicture.setImageBitmap(bitmap);
					}
				}
			});
		} else {
			mPicture.setVisibility(View.GONE);
		}

		// A notification that has a download link gets the go button and the player strip. One
		// without a link gets only a close button and no strip.
		if (type.equals("notification")) {
			if (!TextUtils.isEmpty(downloadUrl)) {
				loadFriends(getContext(),playerGallery,pic,mBottomLayout);
				mButton.setText(AppContext.getContext().getResources()
						.getString(R.string.notice_action_go));
				mButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a network the click does nothing at all: no read mark, no close,
						// no URL.
						if (SysUtils.isNetworkAvailable(AppContext.getContext())) {
							// Sends the read mark a second time, now with a listener that only
							// reports failures. The notice closes without waiting for the answer.
							ApiRequests.readMessages(inform.id, new KTNetRequestListener() {
								@Override
								public void onNetRequestComplete(
										KTNetRequest request, boolean success,
										Object successResult, Object errorResult) {
									if (success) {
									} else {
										KTError error = (KTError) errorResult;
										String errorMessage = error.description;
										int errorCode = error.code;
										ToastUtil.show(errorMessage);
										KTLog.e("KTNoticeController",
												"game/message/promotion failed, errorCode = "
														+ errorCode);
									}
								}
							});
							NoticeRecorder.getInstance().record(inform);
							// The listener hears about the close before the URL opens and before
							// NoticeManager closes the dialog.
							closeListener.onNoticeClose(false, inform);
							ToastUtil.openUrl(downloadUrl);
							NoticeManager.closeNotice();
						}
					}
				});
			} else {
				mButton.setText(AppContext.getContext().getResources()
						.getString(R.string.notice_action_close));
				mButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						NoticeManager.closeNotice();
						closeListener.onNoticeClose(false, inform);
					}
				});
				// With no strip to show, landscape keeps the bottom area's space with INVISIBLE.
				// Portrait keeps that space only when a picture is present (INVISIBLE) and
				// otherwise drops it (GONE).
				int orientation = context.getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mBottomLayout.setVisibility(View.INVISIBLE);
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT){
					if (pic != null && !"".equals(pic)) {
						mBottomLayout.setVisibility(View.INVISIBLE);
					} else {
						mBottomLayout.setVisibility(View.GONE);
					}
				}
				mBottomtitle.setVisibility(View.INVISIBLE);
			}
		} else if (type.equals("reward")) {
			loadFriends(getContext(),playerGallery,pic,mBottomLayout);
			mButton.setText(AppContext.getContext().getResources()
					.getString(R.string.notice_action_claim));
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A signed-in user claims at once. Otherwise login is shown and loginHandled
					// is cleared, so the later login-finish notification triggers the claim in
					// handleNotification.
					boolean isLogin = LoginManager.isLoggedIn();
					if (isLogin) {
						receiveReward(inform);
					} else {
						ErrorHandler.showLogin(NoticeController.this);
						// The login listener answers when the sign-in finishes (handleNotification).
						NoticeManager.loginHandled = false;
					}
				}
			});
			// Status "2" is the value receiveReward stores after a successful claim, so a notice
			// that was already claimed opens with the confirmation layout instead of the claim
			// button.
			if (inform.status.equals("2")) {
				mSubmitLayout.setVisibility(View.GONE);
				mSubmitOkLayout.setVisibility(View.VISIBLE);
			}
		} else if (type.equals("deeplink")) {
			loadFriends(getContext(),playerGallery,pic,mBottomLayout);
			mButton.setText(AppContext.getContext().getResources()
					.getString(R.string.notice_action_go));
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String msgId = inform.id;
					
					// On success the deep link goes to RewardManager, the ElmeTia UI is dismissed,
					// and the optional callback in settings fires. On failure only a toast and a
					// log entry appear.
					KTNetRequestListener mRequestListener = new KTNetRequestListener() {
						@Override
						public void onNetRequestComplete(KTNetRequest request,
								boolean result, Object successResult,
								Object errorResult) {
							hideLoading();
							if (result) {
								DeepLinkResult model = (DeepLinkResult) successResult;
								RewardManager.getInstance().handleDeepLink(model.deepLink);
								ElmeTia.dismiss();
								if (settings.deepLinkListener != null) {
									settings.deepLinkListener.onDeepLink(AppContext.getContext());
								}
							} else {
								KTError error = (KTError) errorResult;
								String errorMessage = error.description;
								int errorCode = error.code;
								ToastUtil.show(errorMessage);
								KTLog.e("KTNoticeController",
										"getRewards failed, errorCode = "
												+ errorCode);
							}
						}
					};
					// The loading indicator goes up before the request and comes down in the
					// response listener, whichever way it ends.
					showCancelLoading();
					int requestId = ApiRequests.requestDeepLink(
							msgId,
							SysUtils.generateDeviceId(AppContext
									.getContext()),
							mRequestListener);
					addRequestTag(requestId);
					// The close is recorded and reported right after sending, without waiting for
					// the deep-link answer.
					NoticeRecorder.getInstance().record(inform);
					closeListener.onNoticeClose(false, inform);
				}
			});
		}
		
		// A non-empty buttonName from the message replaces whatever label the type branch set.
		// Longer names are cut to their first 10 characters, so a 14-character name loses its last
		// 4.
		if (!TextUtils.isEmpty(inform.buttonName)) {
			String btnName = inform.buttonName;
			if (btnName.length()>10) {
				btnName = btnName.substring(0, 10);
				mButton.setText(btnName);
			}else {
				mButton.setText(btnName);
			}
		}
}

	@Override
	protected int getLayoutId() {
		return R.layout.notice_layout;
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	/**
	 * No view ids are registered here, and onClick below is empty; the buttons use their own
	 * listeners set in onViewCreated.
	 */
	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onBackPressed(Context context) {
	}
	
	/**
	 * Asks for 20 random users and merges the answer into friendModels. If the strip is still
	 * short it calls itself again until requestCount reaches maxRequestCount. For example, with a
	 * cap of 6, a first answer with 4 usable players leads to a second request (1 < 3). After the
	 * third request, whatever has been gathered is shown. A failed request or a null page shows
	 * nothing and stops the chain.
	 */
	protected void loadFriends(final Context activity, final HorizontalListView playerGallery, final String pic, final LinearLayout mBottomLayout) {
		requestCount++;
		KTNetRequestListener mRequestListener = new KTNetRequestListener() {
			
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean result,
					Object successResult, Object errorResult) {
				hideLoading();
				if (result) {
					Pagination pagination = (Pagination) successResult;
					if (pagination != null) {
						
						ArrayList<BaseModel> models = pagination.getItems();
						// Stops taking users as soon as the strip is full, even when the page has
						// more.
						for (int i = 0; i<models.size() && friendModels.size()<maxFriendCount;i++) {
							UserItem mFriendModel = (UserItem)models.get(i);
							String mUserId = mFriendModel.getUserId();
							String mHeadUrl = mFriendModel.getHeadUrl();
							
							// Users without a head URL are skipped.
							if (mHeadUrl !=null && !mHeadUrl.equals("")) {
								if (friendModels.size()>0) {
									// Adds the user only when the scan reaches the last stored
									// entry without a matching id. With [A, B] and a new C, j=1 is
									// the last index, so C is added. A match breaks out before the
									// add.
									for (int j = 0;j<friendModels.size();j++) {
										UserItem mHaveFriendModel = friendModels.get(j);
										String mHaveUserId = mHaveFriendModel.getUserId();
										if (mUserId.equals(mHaveUserId)) {
											break;
										}
										if (j==friendModels.size()-1) {
											friendModels.add(mFriendModel);
										}
									}
								} else {
									friendModels.add(mFriendModel);
								}
								
							}
						}
						
						// Checks the count after this response's merge. Once friendModels is full
						// or the budget is spent, the strip is drawn.
						if (friendModels.size()<maxFriendCount && requestCount<maxRequestCount){
							loadFriends(activity,playerGallery,pic,mBottomLayout);
						} else {
							showPlayers(friendModels,activity,playerGallery,pic,mBottomLayout);
						}
					}
				} 
			}};
			showCancelLoading();
			int requestId = ApiRequests.getRandomUsers(20, mRequestListener);
			addRequestTag(requestId);	
	}
	
	/**
	 * Turns the users into PlayerItems and sizes the gallery to fit them exactly. With an empty
	 * list it hides the bottom area instead, but still installs an empty adapter.
	 */
	private void showPlayers(ArrayList<UserItem> models, Context activity, final HorizontalListView playerGallery,String pic,final LinearLayout mBottomLayout) {
		ArrayList<ListItem> playerItemList = new ArrayList<ListItem>();
		final int len = models == null ? 0 : models.size();
		for (int i = 0; i < len; ++i) {
			playerItemList.add(new PlayerItem(models.get(i)));
		}
		if (len > 0) {		
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerGallery.getLayoutParams();
			int spacing = activity.getResources().getDimensionPixelSize(R.dimen.notice_player_spacing);
			int headSize = activity.getResources().getDimensionPixelSize(R.dimen.notice_player_head_size);
			// Width is len heads plus len-1 gaps plus 30 px. With 6 players, 10 px spacing and 50
			// px heads, that is 5*10 + 6*50 + 30 = 380 px.
			params.width = ((len - 1) * spacing + len * headSize) + 30;
			params.setMargins(15,0,0,0);
			playerGallery.setLayoutParams(params);
		} else {  //隐藏底部Linearlayout
			// The empty-list layout rules here match the no-download-link case in onViewCreated.
			int orientation = AppContext.getContext().getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (pic!=null && !"".equals(pic)) {
					mBottomLayout.setVisibility(View.INVISIBLE);
				} else {
					mBottomLayout.setVisibility(View.GONE);
				}
			} else {
				mBottomLayout.setVisibility(View.GONE);
			}
		
		}
		ListAdapter mPlayerAdapter = new ListAdapter(
				activity, playerGallery, playerItemList);
		playerGallery.setListAdapter(mPlayerAdapter);
		playerGallery.setSelection(0);
		mPlayerAdapter.notifyDataSetChanged();
		mPlayerAdapter.refresh();
	}
	
	/**
	 * Requests the reward for inform.id with a loading indicator. On success the notice is marked
	 * claimed, the confirmation layout is shown if the view still exists, and any rewards are
	 * handed to RewardManager.
	 */
	private void receiveReward(final MessageItem inform) {
		Context activity = AppContext.getContext();
		String device_token = SysUtils.generateDeviceId(activity);
		String id = "" + AccountState.gameId;
		String msgId = inform.id;
		String name = "";
		UserProfile user = LoginManager.getCurrentUser();
		if (user!=null) {
			name = user.nickname;
		}
		
		KTNetRequestListener mRequestListener = new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean result,
					Object successResult, Object errorResult) {
				hideLoading();
				if (result) {
					// The notice is removed before its status changes and added again afterwards,
					// so the stored list keeps one entry that now carries the claimed status "2".
					RewardManager.notices.remove(inform);
					inform.status = "2";
					RewardManager.notices.add(inform);
					// The response can arrive after the view is gone; the layout switch is then
					// skipped, but the stored status still changes.
					if (getView() != null) {
						RelativeLayout mSubmitLayout = (RelativeLayout)getView().findViewById(R.id.notice_submit_layout);
						RelativeLayout mSubmitOkLayout = (RelativeLayout)getView().findViewById(R.id.notice_submit_ok_layout);
						mSubmitLayout.setVisibility(View.GONE);
						mSubmitOkLayout.setVisibility(View.VISIBLE);
					}
					 
					RedeemResult pagination = (RedeemResult) successResult;
					// Rewards are dispatched only when the response lists this message's id.
					if (pagination != null && pagination.containsMessage(inform.id)) {
						ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();
						for (int i = 0; i < pagination.getRewards().size(); i++) {
							KTRewardItem item = (KTRewardItem) pagination.getRewards().get(i);
							rewards.add(item);
						}
						RewardManager.getInstance().deliverRewards(rewards);
					} 
					
				} else {
					KTError error = (KTError) errorResult;
					String errorMessage = error.description;
					int errorCode = error.code;
					ToastUtil.show(errorMessage);
					KTLog.e("KTNoticeController",
							"getRewards failed, errorCode = " + errorCode);
				}

				// Posted after both success and failure, so anything waiting on the login result
				// is always released.
				NotificationCenter
						.post(new Notification("elmetia.notification.login.sns.result"));
			}
		};

		showCancelLoading();
		addRequestTag(ApiRequests.requestRewards(msgId, mRequestListener));
	}
	
	/**
	 * A message with an empty id sends no read request. The request has no listener, so its
	 * outcome is ignored.
	 */
	private void markAsRead(MessageItem model) {
		if (!model.id.equals("")) {
			int requestId = ApiRequests.readMessages(model.id, null);
			addRequestTag(requestId);
		}
	}
	
	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// An expired token shows a toast and then prompts login. After a successful login this
		// claims the reward of a reward notice.
		if ("com.elmetia.notification.usertoken.expired".equals(notification.name)) {
			ToastUtil.show(R.string.user_token_expired);
			ErrorHandler.showLogin(this);
			// Only a reward notice clears loginHandled here, so only a reward notice goes on to
			// claim after the user logs in again.
			NoticeManager.loginHandled = !"reward".equals(inform.type);
		} else if ("com.elmetia.notification.account.loginorregister.finish".equals(notification.name)
				&& !NoticeManager.loginHandled) {
			createLoginListener().onLoginResult(LoginManager.isLoggedIn(), null, null);
		}
	}
}
