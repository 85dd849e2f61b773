/*
 * Lets the user request a verification email, with a link to phone registration instead. After the
 * view is created, a `ConditionHandler` ties the submit button to the rule on the email field. On
 * submit the keyboard is hidden, the address is checked locally, and `AccountApi.sendVerifyEmail`
 * runs behind a loading indicator; its tag is registered with `addRequestTag`. Success shows a
 * dialog naming the address whose only button goes back one screen, and failure goes to
 * `ErrorHandler`.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.DensityUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.login.LoginSettings;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.validation.ConditionHandler;
import com.elmetia.validation.FieldCondition;
import com.elmetia.validation.InputRules;
import com.elmetia.widget.AlertDialogBuilder;

import java.util.HashMap;

public class EmailVerifyController extends BaseController {

	// data
	private ConditionHandler emailValidator;
	private LoginSettings loginSettings;

	public EmailVerifyController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// Settings stay null when no extras are given; they are forwarded to phone registration
		// and read by `getSkin`.
		if (extras != null) {
			loginSettings = (LoginSettings) extras.get("login_settings");
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.email_verify;
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.showBack = true;
		options.title = context.getString(R.string.email_verify_title);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected int[] viewsHasClickEvent() {
		int[] ids = { R.id.email_submit, R.id.email_phone_register };
		return ids;
	}

	@Override
	protected void onViewCreated(Context context, View parentView) {
		super.onViewCreated(context, parentView);
		emailValidator = new ConditionHandler(parentView.findViewById(R.id.email_submit));
		FieldCondition mTextViewCondition;
		mTextViewCondition = new FieldCondition((TextView) parentView.findViewById(R.id.email_input));
		mTextViewCondition.addRule(InputRules.defaultRule());
		emailValidator.addCondition(mTextViewCondition);

		emailValidator.bind();
	}

	@Override
	protected void onApplySkin(Context context, View view, int pluginSkin) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		final Activity activity = (Activity) getContext();
		if (id == R.id.email_submit) {
			DensityUtils.hideSoftInput(v);
			EditText emailView = (EditText) getView().findViewById(R.id.email_input);
			final String email = emailView.getEditableText().toString();

			if (isValidEmail(activity, email)) {
				showLoading();
				// The listener runs when the request ends, so the loading indicator is hidden on
				// both the success and the failure path before any dialog or error is shown.
				int tag = AccountApi.sendVerifyEmail(email, new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
							Object failureObj) {
						hideLoading();
						if (success) {
							AlertDialogBuilder builder = new AlertDialogBuilder(activity, R.layout.alert_dialog);
							String lang = activity.getString(R.string.email_sent_message);
							// The localized template is converted with `toFormatString` before
							// `String.format` puts the email address into it.
							lang = String.format(ToastUtil.toFormatString(lang), email);
							builder.setMessage(lang);
							builder.setPositiveButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									backInHorizontal(activity);
								}
							});
							// Not cancelable, so the confirm button, which goes back, is the only
							// way to close the dialog.
							builder.setCancelable(false);
							builder.show();
						} else {
							ErrorHandler.handleError(failureObj);
						}
					}
				});
				addRequestTag(tag);
			}
		} else if (id == R.id.email_phone_register) {
			// A new map carries only the login settings; nothing else from this screen's extras is
			// passed on.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			PhoneRegisterController mPhoneRegisterController = new PhoneRegisterController(getContext(), null, params);
			pushControllerInHorizontal(getContext(), mPhoneRegisterController);
		}
	}

	private boolean isValidEmail(Context context, String str) {
		if (str == null || str.length() < 1) {
			ToastUtil.show(R.string.email_empty);
			return false;
		} else if (!str.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
			ToastUtil.show(R.string.email_invalid);
			return false;
		}
		return true;
	}

	@Override
	protected int getSkin() {
		return loginSettings.skin;
	}
}
