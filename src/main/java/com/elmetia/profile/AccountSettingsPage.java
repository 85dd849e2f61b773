/*
 * Builds and maintains the account settings screen for the logged-in user. bindViews fills the
 * rows once the view exists, and each refresh method re-reads LoginManager's current user to
 * redraw one row. The constructor subscribes to six account notifications, and handleNotification
 * routes each one to the matching refresh method, so edits made on other screens appear here.
 * onClick turns row taps into pushed edit controllers, a photo picker, a gender picker, or a
 * logout flow that first offers to bind an email or phone. Gender and avatar changes go through
 * AccountApi.updateProfile and update the local user only after the request succeeds.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PrefUtil;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoResultHolder;
import com.elmetia.chat.ui.KTChatBlockedUsersController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppSession;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.Environment;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.feed.FeedController;
import com.elmetia.friends.data.FriendsStore;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.open.KryptaniumFeatureManager;
import com.elmetia.res.R;
import com.elmetia.tools.SoundSettings;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.AlertDialogBuilder;

import java.util.ArrayList;

/**
 * Listens to both check boxes itself; onCheckedChanged tells them apart by view id.
 */
public class AccountSettingsPage extends BaseController implements CompoundButton.OnCheckedChangeListener{
	private View rootView;
	private View accountBindRow;
	private View blockSettingRow;
	private View blockedUsersRow;
	/**
	 * Registers for six account notifications; handleNotification maps each name to one refresh
	 * method, so rows redraw while other screens edit the account.
	 */
	public AccountSettingsPage(Context context, Intent intent) {
		super(context, intent);
		NotificationCenter.addObserver(this, "elmetia.notification.account.email.bind");
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.gender.changed");
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.nickname.changed");
		NotificationCenter.addObserver(this, "elmetia.notification.account.useravatarchanged");
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.password.set");
		NotificationCenter.addObserver(this, "elmetia.notification.account.phone.bind");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kt_account_settings;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// Fills the rows after the layout is inflated; the refresh methods call getView(), so they
		// only work from this point on.
		bindViews(view, true);
	}

	@Override
	protected View createTitlebar(Context context) {
		//account settings
		TitleBarOptions options = new TitleBarOptions();
		options.showBack = true;
		options.title = context.getString(R.string.kt_profile_setting);
		return TitleBarFactory.createTitleBar(context, this, options);
	}
	
	/**
	 * Shows the current user's nickname; when no one is logged in the row is left unchanged.
	 */
	private void refreshNickname() {
		if (LoginManager.isLoggedIn()) {
			TextView nicknameView = (TextView)this.getView().findViewById(R.id.kt_account_nickname);
			nicknameView.setText(LoginManager.getCurrentUser().nickname);
		}
	}
	
	/**
	 * Updates the password status row: complete when passwordState is above zero, untouched
	 * otherwise.
	 */
	private void refreshPasswordStatus() {
		if (LoginManager.isLoggedIn()) {
			Context context = this.getContext();
			TextView passStatusView = (TextView)this.getView().findViewById(R.id.kt_account_password_status); 
			if (hasPassword()) {
				//password has been already set
				passStatusView.setText(context.getString(R.string.kt_pwd_complete)); 
			} else {
				//password has not been set 
				passStatusView.setText(context.getString(R.string.kt_pwd_untouched)); 
			}
		}
	}
	
	/**
	 * Renders the gender row. 1 is male, 2 is female, and any other value, including 0, shows as
	 * unknown.
	 */
	private void refreshGender() {
		if (LoginManager.isLoggedIn()) {
			
			UserProfile user = LoginManager.getCurrentUser();
		
			
			TextView genderTextView = (TextView) this.getView().findViewById(R.id.kt_account_gender_value);
		
			int strId ;
			switch (user.gender) {
			case 1:
				strId = R.string.kt_gender_male;
				break;
			case 2:
				strId = R.string.kt_gender_female;
				break;
			default:
				// unknown gender
				strId =R.string.kt_gender_unknown;
			}
			genderTextView.setText(strId);
		}
		
	}
	
	/**
	 * Prefers the user's in-memory avatar bitmap and falls back to the default drawable only when
	 * there is no avatar URL either. With a URL but no bitmap yet, the image view keeps whatever
	 * it already shows.
	 */
	private void refreshAvatar() {
		if (LoginManager.isLoggedIn()) {
			UserProfile curUser = LoginManager.getCurrentUser();
			ImageView headImageView = (ImageView) this.getView().findViewById(R.id.kt_account_head_image);
			Bitmap img = curUser.getAvatarBitmap();
			if (img != null) {
				headImageView.setImageBitmap(img);
			} else if (TextUtils.isEmpty(curUser.avatarUrl)) {
				// has no avatar image load the default
				headImageView.setImageResource(R.drawable.kryptanium_default_avatar);
			}
		}
	}
	
	private void bindViews(View v, boolean needLayout) {
		// Keeps the first view passed in; later calls do not replace rootView.
		if (rootView == null) {
			this.rootView = v;
		}
		View logoutView = v.findViewById(R.id.kt_account_logout);
		accountBindRow = v.findViewById(R.id.kt_account_bind);
		// Hides the bind row when the user has no email, no phone and no password. refreshEmail
		// and refreshPhone run later in this method and show it again if either is set, and a
		// guest session below overrides the result once more.
		if (!hasEmail() && 
			!hasPhone() &&
			!hasPassword()) {
			accountBindRow.setVisibility(View.GONE);
		}
		
		this.refreshNickname();
		
		UserProfile curUser = LoginManager.getCurrentUser();
		
		//username
		View usernameView = v.findViewById(R.id.kt_account_username_layout);
		if (usernameView != null) {
			// The username row and its divider line appear only for a non-empty username; for
			// example, username "" hides both.
			boolean visible = !TextUtils.isEmpty(curUser.username);
			usernameView.setVisibility(visible ? View.VISIBLE : View.GONE);
			v.findViewById(R.id.kt_account_username_line).setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				TextView tv = (TextView) v.findViewById(R.id.kt_account_username_value);
				if (tv != null) {
					tv.setText(curUser.username);
				}
			}
		}

		refreshGender();

				
		refreshPasswordStatus();
		
		
		//update the email section
		refreshEmail();
		
		refreshPhone();

		refreshAvatar();
		//add listener for CheckBox
		CheckBox receiveNewMsgCbx = (CheckBox) v.findViewById(R.id.kt_account_message_alert);
		// The listener is attached before setChecked, so setChecked fires onCheckedChanged
		// whenever the stored value differs from the box's current state.
		receiveNewMsgCbx.setOnCheckedChangeListener(this);
		UserProfile user = LoginManager.getCurrentUser();
		if(null != user){
			receiveNewMsgCbx.setChecked(user.receiveNewMsg);
		}
		
		CheckBox receiveSoundCbx = (CheckBox) v.findViewById(R.id.kt_setting_sound);
		receiveSoundCbx.setOnCheckedChangeListener(this);
		SharedPreferences sp = PrefUtil.getPreferences(AppContext.getContext());
		// Sound is stored per user under "kt_sound" plus the user id and defaults to on when
		// nothing has been saved; for example, user id 42 reads key kt_sound42.
		boolean isEnable=sp.getBoolean("kt_sound"+LoginManager.getCurrentUser().userId, true);
		receiveSoundCbx.setChecked(isEnable);	
		
		// Guests cannot log out from here and never see the username row, and the bind row follows
		// canBindAccount instead of the email, phone and password checks above.
		if (LoginManager.isGuestSession()) {
			logoutView.setVisibility(View.GONE);
			usernameView.setVisibility(View.GONE);
			accountBindRow.setVisibility(LoginManager.getCurrentUser().canBindAccount() ? View.VISIBLE: View.GONE);
		}
		
		blockSettingRow = v.findViewById(R.id.kt_account_block_setting);
		blockedUsersRow = v.findViewById(R.id.kt_account_blocked_users);
		// Block rows are only switched on here; when the flag is off they keep the visibility set
		// in the layout.
		if (CoreConfig.enableSoundRows) {
			blockSettingRow.setVisibility(View.VISIBLE);
			blockedUsersRow.setVisibility(View.VISIBLE);
		}
		View soundSettingLayout=v.findViewById(R.id.kt_item_sound_setting);
		// The sound row and its divider show if either config flag is on.
		boolean showSound = CoreConfig.enableSoundRows || CoreConfig.enableSoundSwitch;
		soundSettingLayout.setVisibility(showSound?View.VISIBLE:View.GONE);
		v.findViewById(R.id.kt_account_setting_sound_line).setVisibility(showSound?View.VISIBLE:View.GONE);
		
	}
	
	/**
	 * With an email bound, the row shows the address, hides its arrow and forces the bind row
	 * visible. Without one, it shows the untouched status and the arrow, and onClick then opens
	 * the email editor.
	 */
	private void refreshEmail() {
		View rootView = this.getView();
		Context context = this.getContext();
		TextView emailStatusView = (TextView)rootView.findViewById(R.id.kt_account_email_status); 
		if (hasEmail()) {
			accountBindRow.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.kt_account_email_arrow).setVisibility(View.GONE);
			emailStatusView.setText(LoginManager.getCurrentUser().email);
			TextView emailView = (TextView)rootView.findViewById(R.id.kt_account_email_desc);
			emailView.setText(context.getString(R.string.kt_account_email));
		} else {
			rootView.findViewById(R.id.kt_account_email_arrow).setVisibility(View.VISIBLE);
			emailStatusView.setText(context.getString(R.string.kt_pwd_untouched)); 
			TextView emailView = (TextView)rootView.findViewById(R.id.kt_account_email_desc);
			if(Tools.getChannelInfo() != null){
				emailView.setText(context.getString(R.string.kt_account_email));
			}else {
				emailView.setText(context.getString(R.string.kt_account_email));
			}
		}
	}

	/**
	 * With a phone bound, the row shows the number, hides the arrow and forces the bind row
	 * visible; otherwise it shows the untouched status and the arrow.
	 */
	private void refreshPhone() {
		View rootView = this.getView();
		Context context = this.getContext();
		TextView statusView = (TextView)rootView.findViewById(R.id.kt_account_phone_status); 
		UserProfile user = LoginManager.getCurrentUser();
		View container = rootView.findViewById(R.id.kt_account_phone);
		if (!TextUtils.isEmpty(user.phone) ) {
			accountBindRow.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.kt_account_phone_arrow).setVisibility(View.GONE);
			statusView.setText(user.phone);
			// Removing the click and touch listeners makes a bound phone row stop responding, so
			// PhoneBindController is reachable from this row only while no phone is set.
			container.setOnClickListener(null);
			container.setOnTouchListener(null);
		} else {
			rootView.findViewById(R.id.kt_account_phone_arrow).setVisibility(View.VISIBLE);
			statusView.setText(context.getString(R.string.kt_pwd_untouched)); 
		}
		
		// Ends by redrawing the password status, so a phone-bind notification refreshes both rows.
		this.refreshPasswordStatus();
	}
	
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Re-reads the password state each time the page returns to the front, so a password set
		// on a pushed editor shows up even without a notification.
		this.refreshPasswordStatus();
	}
	
	
	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}
	
	private boolean hasEmail() {
		// An empty or null email counts as none, through TextUtils.isEmpty; hasPhone below applies
		// the same rule to the phone.
		return !TextUtils.isEmpty(LoginManager.getCurrentUser().email);
	}
	
	private boolean hasPhone(){
		return !TextUtils.isEmpty(LoginManager.getCurrentUser().phone);
	}
	
	/**
	 * The user counts as having a password only when passwordState is positive. Zero or
	 * negative means no password.
	 */
	private boolean hasPassword() {
		return LoginManager.getCurrentUser().passwordState > 0;
	}
	
	@Override
	public int[] viewsHasClickEvent() {
		// The first list adds the username row, so that row is clickable only when this feature is
		// on; the other rows are the same in both lists.
		if (KryptaniumFeatureManager.hasFeature(65536L)) {
			return new int[] {
					R.id.kt_account_head,
					R.id.kt_account_bind,
					R.id.kt_account_email,
					R.id.kt_account_phone,
					R.id.kt_account_logout,
					R.id.kt_account_gender,
					R.id.kt_account_more_games,
					R.id.kt_account_blocked_users,
					R.id.kt_account_username,
			};
		} else {
			return new int[] {
					R.id.kt_account_head,
					R.id.kt_account_bind,
					R.id.kt_account_email,
					R.id.kt_account_phone,
					R.id.kt_account_logout,
					R.id.kt_account_gender,
					R.id.kt_account_blocked_users,
					R.id.kt_account_more_games,
			};
		}
	}
	
	/**
	 * True while the gender picker is open; showGenderPicker checks it so a second tap cannot open
	 * another picker, and both picker callbacks reset it.
	 */
	private boolean genderPickerShowing;
	
	/**
	 * Sends a copy of the current user with the new gender and avatarUrl cleared, leaving the live
	 * user untouched until the server answers. The loading indicator shown here is hidden in the
	 * callback on both success and failure.
	 */
	private void updateGender(final int gender) {
		this.showLoading();

		final UserProfile curUser = LoginManager.getCurrentUser();
		final UserProfile um = curUser.copy();
		um.avatarUrl = null;
		um.gender = gender;
		AccountApi.updateProfile(um, null, null, new KTNetRequestListener(){

			@Override
			public void onNetRequestComplete(KTNetRequest req,
					boolean success, Object responseObject, Object errorObject) {
				AccountSettingsPage.this.hideLoading();
				if (success) {
					// Writes the gender to the captured user and to whatever getCurrentUser now
					// returns, in case they are different objects, before refreshing the stored
					// user info.
					curUser.gender = gender;
					UserProfile loginUser = LoginManager.getCurrentUser();
					loginUser.gender = gender;
					LoginManager.refreshUserInfo(getContext());
					ToastUtil.show(R.string.kt_profile_changed);
					// This page observes this notification, so handleNotification calls
					// refreshGender and the row shows the new value.
					NotificationCenter.post("com.elmetia.notification.account.gender.changed");
				} else {
					// On failure, errorObject is cast to KTError and its description is shown as a
					// toast.
					KTError error = (KTError)errorObject;
					KTLog.d("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = " + error.code);
					ToastUtil.show(error.description);
				}
				
			}
			
		});
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Treats the controller's context as an Activity; the dialogs and startActivity below use
		// it.
		final Activity activity = (Activity)getContext();
		final UserProfile curUser = LoginManager.getCurrentUser();
		
		if (id == R.id.kt_account_head) {
			//change the user's profile photo
			Intent intent = new Intent();
			intent.setClass(activity, GetPhotoActivity.class);
			intent.putExtra("need_crop", true);
			// The photo callback is stored in the static PhotoResultHolder slot, replacing any
			// earlier one, before the photo activity starts.
			PhotoResultHolder.callback = new PhotoCallback() {

				@Override
				public void onPhotoResult(Bitmap responseBitmap, Uri selectedPhotoUri) {
					// A null bitmap means no photo came back, and nothing is sent.
					if (responseBitmap != null) {
						//send a update profile request to server
						UserProfile um = curUser.copy();
						// Uploads the picked bitmap as JPEG bytes together with a copy of the
						// user; no profile fields are changed in the copy.
						AccountApi.updateProfile(um, null, 
								BitmapUtil.bitmapToJpeg(responseBitmap),
								new KTNetRequestListener(){
									@Override
									public void onNetRequestComplete(KTNetRequest req, boolean success, Object responseObject,
											Object errorObject) {
										// Ignores the response if the page was closed during the
										// upload.
										if (!isDestroyed()){
										if (success) {
											UserProfile user = (UserProfile)responseObject; 
											//update the avatar url and save
											LoginManager.setAvatarUrl(user.avatarUrl);
											LoginManager.refreshUserInfo(getContext());
											ToastUtil.show(R.string.kt_profile_changed);
										} else {
											ErrorHandler.handleError(errorObject);
										}
									}
								}
							});
					}
					
				}
			};
			activity.startActivity(intent);
			
		} else if (id == R.id.kt_account_bind) {
			Intent intent = new Intent();
			// Opens the account editor in mode 0 only when a password is set; otherwise the tap
			// does nothing.
			if (this.hasPassword()) {
				intent.putExtra("type", 0);
				AccountEditController c = new AccountEditController(AppContext.getContext(), intent);
				this.pushControllerInHorizontal(AppContext.getContext(), c);
			}
		} else if (id == R.id.kt_account_email) {
			// Once an email is bound the row does nothing on tap; mode 2 opens the editor for
			// adding one.
			if (!hasEmail()) {
					Intent intent = new Intent();
					intent.putExtra("type", 2);
					AccountEditController c = new AccountEditController(AppContext.getContext(), intent);
					this.pushControllerInHorizontal(AppContext.getContext(), c);
			}
		} else if (id == R.id.kt_account_phone) {
			PhoneBindController c = new PhoneBindController(getContext(), null, null);
			this.pushControllerInHorizontal(getContext(), c);
		} else if (id == R.id.kt_account_logout) {
			// Before logging out, the user is asked to secure the account: international builds
			// check for an email, others for a phone. For example, a non-international user with
			// phone "" sees the phone-bind dialog, while one with a phone logs out at once.
			boolean isInter = Environment.isInternational();
			ArrayList<String> snsTypeList = LoginManager.getCurrentUser().getSnsTypes();
			// A user counts as social-network linked when getSnsTypes returns a non-empty list;
			// this changes only the message and button text, not where the positive button leads.
			final boolean isSnsUser= snsTypeList != null && snsTypeList.size() > 0;
			
			if (isInter && !hasEmail()) {
				AlertDialogBuilder builder = new AlertDialogBuilder(activity, R.layout.kt_alert_dialog);
				if(isSnsUser){//sns user
					builder.setMessage(activity.getString(R.string.kt_info_bind_account_to_log));
					builder.setPositiveButton(activity.getString(R.string.kt_btn_go), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("type", 2);
							AccountEditController c = new AccountEditController(activity, intent);
							pushControllerInHorizontal(activity, c);
						}
	    	    	});
				}else{//email user
					builder.setMessage(activity.getString(R.string.kt_info_reset_pwd_to_log_out));
					builder.setPositiveButton(activity.getString(R.string.kt_btn_bind), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("type", 2);
							AccountEditController c = new AccountEditController(activity, intent);
							pushControllerInHorizontal(activity, c);
						}
	    	    	});
				}
	    	    
	    	    // In each dialog the negative button logs out, so the user can still leave without
	    	    // binding.
	    	    builder.setNegativeButton(activity.getString(R.string.kt_btn_log_out), new DialogInterface.OnClickListener() {
	    	    	@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
	    	    });
	    	    builder.show();
			} else if (!isInter && !hasPhone()) {
				AlertDialogBuilder builder = new AlertDialogBuilder(activity, R.layout.kt_alert_dialog);
				if(isSnsUser){
	    	    	builder.setMessage(activity.getString(R.string.kt_info_bind_account_to_log));
	    	    	builder.setPositiveButton(activity.getString(R.string.kt_btn_go), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PhoneBindController c = new PhoneBindController(activity, null, null);
							pushControllerInHorizontal(activity, c);
						}						
					});
				}else{
					
					builder.setMessage(activity.getString(R.string.kt_info_to_bind_Phone));
	    	    	builder.setPositiveButton(activity.getString(R.string.kt_btn_bind), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PhoneBindController c = new PhoneBindController(activity, null, null);
							pushControllerInHorizontal(activity, c);
						}						
					});
					
				}

	    	    builder.setNegativeButton(activity.getString(R.string.kt_btn_log_out), new DialogInterface.OnClickListener() {
	    	    	@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
	    	    });
	    	    builder.show();
			} else {
				logout();
			}
			
		} else if (id == R.id.kt_account_gender) {
			//change gender
			this.showGenderPicker();
		} else if (id == R.id.kt_account_more_games) {
			this.pushControllerInHorizontal(getContext(), new FeedController(getContext(), null));
		} else if (id == R.id.kt_account_username) {
			// need modify username
			Intent intent = new Intent();
			// Mode 1 opens the account editor on the username.
			intent.putExtra("type", 1);
			AccountEditController c = new AccountEditController(AppContext.getContext(), intent);
			this.pushControllerInHorizontal(AppContext.getContext(), c);
		} else if (id == R.id.kt_account_blocked_users) {
			KTChatBlockedUsersController chatSubController = new KTChatBlockedUsersController(this.getContext(),null);
			pushControllerInHorizontal(this.getContext(), chatSubController);
		}
	}
	
	private void logout() {
		// Friends data is marked stale and the stored user cleared before the page closes, and the
		// session is marked logged out last.
		FriendsStore.needRefresh = true;
		LoginManager.clearCurrentUser();
		this.backInHorizontal(this.getContext());
		AppSession.getInstance().setLoggedIn(false);
	}
	
	private void showGenderPicker() {
		if (!this.genderPickerShowing) {
			// The picker opens only when ErrorHandler.canShowPicker allows it; if not, the flag
			// stays false and a later tap can try again.
			if (ErrorHandler.canShowPicker(this)) {
				final UserProfile curUser = LoginManager.getCurrentUser();
				this.genderPickerShowing = true;
				ErrorHandler.showPicker(this.getContext(), curUser.gender, this.getView(), new ErrorHandler.PickerListener(){

					@Override
					public void onItemSelected(int position, Object item) {
						AccountSettingsPage.this.genderPickerShowing = false;
						
						//male means 1 female means 2 
						int gender = position == 0 ? 1 : 2;
						// Position 0 maps to 1 and any other position to 2. A request is sent only
						// when this differs from the current gender, so picking the same value
						// just closes the picker.
						if (curUser.gender != gender) {
							AccountSettingsPage.this.updateGender(gender);
						}
						
					}

					@Override
					public String getItemTitle(Object item) {
						return null;
					}

					@Override
					public void onCancel() {
						AccountSettingsPage.this.genderPickerShowing = false;
					}
					
				});
			}
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int sourceId = buttonView.getId();
		// The new-message setting is saved on the user profile and announced by notification,
		// while the sound setting goes to SoundSettings; both are ignored while logged out.
		if(sourceId == R.id.kt_account_message_alert) {
			//handle notice item on or off
			if (LoginManager.isLoggedIn()) {
				UserProfile user = LoginManager.getCurrentUser();
				user.receiveNewMsg = isChecked;
				LoginManager.saveUserInfo(AppContext.getContext(), user);
				NotificationCenter.post("com.elmetia.notification.newmsgtip.switch.changed");
			}
		}else if(sourceId == R.id.kt_setting_sound){
			if (LoginManager.isLoggedIn()) {

				SoundSettings.setSoundEnabled(isChecked);
			}
			
		}

	}

	@Override
	public void handleNotification(Notification notification) {
		// Each observed notification redraws only its own row; the phone one also redraws the
		// password status through refreshPhone.
		if (notification.isNamed("elmetia.notification.account.email.bind")) {
			refreshEmail();
		}else if(notification.isNamed("com.elmetia.notification.account.nickname.changed")){
			refreshNickname();
		}else if(notification.isNamed("com.elmetia.notification.account.password.set")){
			refreshPasswordStatus();
		}else if(notification.isNamed("com.elmetia.notification.account.gender.changed")){
			refreshGender();
		}else if(notification.isNamed("elmetia.notification.account.useravatarchanged")){
			refreshAvatar();
		}else if(notification.isNamed("elmetia.notification.account.phone.bind")){
			refreshPhone();
		}
	}
	
}
