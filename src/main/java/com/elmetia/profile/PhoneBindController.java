/*
 * Binds a phone number to the logged-in account on top of the shared phone-verification screen.
 * The overrides tell the base class which layout and view ids to use. The password field is used
 * only when the current user has no password: getPasswordFieldId returns 0 otherwise, and
 * onViewCreated reveals the field only in that case. Pressing the action button reads the phone,
 * code and optional password, checks only the password locally, and calls AccountApi.bindPhone
 * with the country's dial code. On success the current user takes the returned phone data and is
 * saved before the screen goes back.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.BasePhoneVerifyController;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;

import java.util.HashMap;

public class PhoneBindController extends BasePhoneVerifyController {

	public PhoneBindController( Context context, Intent data, HashMap<String, Object> params ) {
		super(context, data, params);
	}
	
	@Override
	public void onClick( View v ) {
	    // The base handler sees every click first; this method acts only on the action button.
	    super.onClick(v);
		int id = v.getId();
	    if ( id == getActionButtonId() ) {
	    	String phoneNumber = ((TextView)getView().findViewById( getPhoneFieldId() ) ).getText().toString();
			String verifyCode = ((TextView)getView().findViewById( getVerifyCodeFieldId() ) ).getText().toString();
			UserProfile user = LoginManager.getCurrentUser();
			String password = null;
			// A user who already has a password sends null, and the password check is skipped.
			if ( !user.hasPassword() ) {
				password = ((TextView)getView().findViewById( getPasswordFieldId() ) ).getText().toString();
			}
			
			boolean passwordOk = false;
			if ( !user.hasPassword() ) {
				passwordOk = Tools.checkPassword( getContext(), password );
			} else {
				 passwordOk = true;
			}
			if ( passwordOk ) {
				// country is inherited from the base class, and its dialCode is sent along with
				// the number.
				AccountApi.bindPhone( country.dialCode, phoneNumber, password, verifyCode, new KTNetRequestListener() {
	
					@Override
					public void onNetRequestComplete( KTNetRequest request,
							boolean success, Object result, Object attch ) {
					    if ( success ) {
					    	// passwordState is set to 1 on the saved user whatever the response
					    	// holds, while phone and phoneCountry are taken from the returned
					    	// profile.
					    	LoginManager.getCurrentUser().passwordState = 1;
					        UserProfile user = (UserProfile) result;
					        UserProfile loginUser = LoginManager.getCurrentUser();
					        loginUser.phone = user.phone;
					        loginUser.phoneCountry = user.phoneCountry;
					        LoginManager.save(getContext());
                            ToastUtil.show( R.string.modify_success );
                            NotificationCenter.post(new Notification("elmetia.notification.account.phone.bind"));
                            backInHorizontal(getContext());
					    }else {
					        ErrorHandler.handleError( attch );
					    }
					}
				});
			}
	    }
	}
	
	@Override
	protected int[] viewsHasClickEvent() {
		return new int[ ] { R.id.phone_bind_region,
							R.id.phone_bind_send_code,
							R.id.phone_bind_action };
	}

	@Override
    protected int getLayoutId() {
	    return R.layout.phone_bind;
	}
	@Override
    protected void onViewCreated( Context context, View view ) {
	    super.onViewCreated(context, view);
	    UserProfile user = LoginManager.getCurrentUser();
	    if ( !user.hasPassword() ) {
	    	view.findViewById( getPasswordFieldId() ).setVisibility( View.VISIBLE );
	    }
	}
	
	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBack = true;
		options.title = context.getString( R.string.bind_phone );
        return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected int getSkin() {
		return 0;
	}

	@Override
	protected void onApplySkin(Context context, View view, int skin) {
	}
	@Override
	protected int getCountryButtonId() {
		return R.id.phone_bind_region;
	}
	@Override
	protected int getVerifyCodeFieldId() {
		return R.id.phone_bind_verify_code;
	}
	@Override
	protected int getPhoneFieldId() {
		return R.id.phone_bind_phone;
	}
	@Override
	protected int getActionButtonId() {
		return R.id.phone_bind_action;
	}
	@Override
	protected int getSendCodeButtonId() {
		return R.id.phone_bind_send_code;
	}
	@Override
	protected int getPasswordFieldId() {
		UserProfile user = LoginManager.getCurrentUser();
		// Returns 0 when this screen has no password field. The same hasPassword test governs
		// onViewCreated and onClick.
		return user.hasPassword() ? 0 : R.id.phone_bind_password;
	}
	@Override
	protected int getRequestType() {
		return 1;
	}

}
