/*
 * Lets a user set a nickname, gender and avatar right after signing in, then finishes the login.
 * The nickname field is bound to the submit button with a 1 to 128 character rule. Gender comes
 * from a picker and the avatar from `GetPhotoActivity` with cropping, whose result arrives through
 * the static `PhotoResultHolder.callback`. Submit uploads the profile, with the avatar as JPEG
 * bytes when one was picked, and calls `loginAndClose` on success. The title bar's finish button
 * calls `loginAndClose` straight away without uploading, and the back key does nothing.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoResultHolder;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.validation.ConditionHandler;
import com.elmetia.validation.FieldCondition;
import com.elmetia.validation.InputRules;
import com.elmetia.validation.LengthRule;

import java.util.HashMap;

public class ProfileEditController extends BaseController {

	// data
	private ConditionHandler inputValidator;

	private Bitmap avatarBitmap;

	/**
	 * 0 until the user picks one, then 1 or 2; `updateGenderText` shows a label only for 1 or 2.
	 */
	private int gender = 0;

	/**
	 * Guards against opening a second picker while one is showing; cleared on both selection and
	 * cancel.
	 */
	private boolean choosingGender;
	private LoginSettings loginSettings;

	public ProfileEditController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		if (extras != null) {
			loginSettings = (LoginSettings) extras.get("login_settings");
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.profile_edit;
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.title = context.getString(R.string.profile_edit_title);
		options.rightBgStyle = 2;
		options.rightText = getContext().getString(R.string.profile_finish);
		options.rightClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginAndClose();
			}
		};
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected int[] viewsHasClickEvent() {
		int[] ids = { R.id.profile_submit, R.id.profile_gender, R.id.profile_avatar };
		return ids;
	}

	@Override
	protected void onViewCreated(Context context, View parentView) {
		super.onViewCreated(context, parentView);

		// Shows the bundled default avatar with a border until a photo is picked; `avatarBitmap`
		// stays null, so submitting without a photo sends no avatar bytes.
		setAvatar(null, R.drawable.default_avatar);
		inputValidator = new ConditionHandler(parentView.findViewById(R.id.profile_submit));
		FieldCondition mTextViewCondition = null;
		mTextViewCondition = new FieldCondition((TextView) parentView.findViewById(R.id.profile_nickname));
		mTextViewCondition.addRule(InputRules.defaultRule());
		mTextViewCondition.addRule(new LengthRule(1, 128));
		inputValidator.addCondition(mTextViewCondition);

		inputValidator.bind();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.profile_submit) {
			String nickname = ((EditText) getView().findViewById(R.id.profile_nickname)).getText().toString();
			UserProfile updateModel = new UserProfile();
			updateModel.gender = gender;
			updateModel.nickname = nickname;
			byte[] avatarByte = null;
			if (avatarBitmap != null) {
				avatarByte = BitmapUtil.bitmapToJpeg(avatarBitmap);
			}
			showLoading();
			int tag = AccountApi.updateProfile(updateModel, null, avatarByte, new KTNetRequestListener() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
						Object failureObj) {
					hideLoading();
					if (success) {
						loginAndClose();
					} else {
						// The failure object is cast to `KTError` and its description shown as the
						// toast text.
						KTError error = (KTError) failureObj;
						ToastUtil.show(error.description);
					}
				}
			});
			addRequestTag(tag);
		} else if (id == R.id.profile_gender) {
			if (!choosingGender) {
				choosingGender = true;
				DensityUtils.hideSoftInput(getView());
				ErrorHandler.showPicker(getContext(), gender, getView(), new ErrorHandler.PickerListener() {

					@Override
					public void onItemSelected(int position, Object item) {
						choosingGender = false;
						// Picker position 0 maps to gender 1 and any other position to gender 2.
						if (position == 0) {
							gender = 1;
						} else {
							gender = 2;
						}
						updateGenderText();
					}

					@Override
					public String getItemTitle(Object item) {
						return null;
					}

					@Override
					public void onCancel() {
						choosingGender = false;
					}
				});
			}
		} else if (id == R.id.profile_avatar) {
			final Activity activity = (Activity) getContext();
			Intent intent = new Intent();
			intent.setClass(activity, GetPhotoActivity.class);
			intent.putExtra("need_crop", true);
			// The callback is kept in a static slot that the photo activity reads; a null bitmap
			// is ignored, so the previous avatar stays.
			PhotoResultHolder.callback = new PhotoCallback() {

				@Override
				public void onPhotoResult(Bitmap responseBitmap, Uri uri) {
					if (responseBitmap != null) {
						avatarBitmap = responseBitmap;
						setAvatar(responseBitmap, 0);
					}
				}
			};
			activity.startActivity(intent);

		}
	}

	private void updateGenderText() {
		TextView sex_display = (TextView) getView().findViewById(R.id.profile_gender_text);
		if (gender == 1) {
			sex_display.setText(R.string.gender_male);
		} else if (gender == 2) {
			sex_display.setText(R.string.gender_female);
		}

	}

	private void setAvatar(Bitmap img, int resId) {
		// With no bitmap and a resource id, the bitmap is taken from that drawable; with no bitmap
		// and id 0 the image view is cleared. The 2 passed below is used as given, not converted
		// from dip.
		if (img == null && resId != 0) {
			BitmapDrawable bm = (BitmapDrawable) getContext().getResources().getDrawable(resId);
			img = bm.getBitmap();
		}

		if (img != null) {
			img = BitmapUtil.createCircleBitmapWithBorder(img, 2, Color.WHITE);
		}
		ImageView avatar = (ImageView) getView().findViewById(R.id.profile_avatar);
		avatar.setImageBitmap(img);
	}

	@Override
	public void onDestroy(Context context) {
		avatarBitmap = null;
		super.onDestroy(context);
	}

	@Override
	public void onBackPressed(Context context) {

	}

	private void loginAndClose() {
		// Ends the sign-in flow; completeLogin closes this screen.
		LoginManager.completeLogin(getContext(), loginSettings, this);
		// Closes this controller with no result data once `completeLogin` has returned.
		close(getContext(), null, null);
	}

	@Override
	protected int getSkin() {
		return loginSettings.skin;
	}

}
