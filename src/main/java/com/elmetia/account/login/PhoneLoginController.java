/*
 * Logs in with phone number and password, built on BasePhoneVerifyController, which handles field
 * validation and the country picker. This screen has no verification-code field or send-code
 * button. On open it restores the saved country and phone number from LoginManager. Submit calls
 * LoginManager.loginWithPhone and, on success, completeLogin. Repeated failures with one error
 * code can raise a dialog that offers phone registration. Both registration paths push a
 * PhoneRegisterController carrying the same LoginSettings.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.CountryManager;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.AlertDialogBuilder;

import java.util.HashMap;

public class PhoneLoginController extends BasePhoneVerifyController {

    private LoginSettings loginSettings;
    
    /**
     * Counts failures with code 150202 since the last dialog, across all numbers. lastPhoneNumber
     * holds the number from the previous such failure.
     */
    private int failedAttempts = 0;
    private String lastPhoneNumber;
    public PhoneLoginController(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        loginSettings = (LoginSettings)extras.get("login_settings");
        // Registers for the same sns request notification that AccountLoginController's grid
        // posts.
        NotificationCenter.addObserver(this, "elmetia.notification.login.sns.request");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_view_login_phone;
    }

    @Override
    protected View createTitlebar(Context context) {
        View v = null;
        // No title bar for a game login outside mode 1, the same condition AccountLoginController
        // uses for its existing-account layout.
        if(!(LoginManager.isGameLogin() && loginSettings.mode != 1)){
            TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
            options.showBack = true;
            options.title = context.getString(R.string.kt_account_login);
            v = TitleBarFactory.createTitleBar(context, this, options);
        }
        return v;
    }

    final boolean supportsHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    @Override
    protected void onViewCreated(Context c, View view) {
        super.onViewCreated(c, view);
        // This runs after super.onViewCreated, so the saved country overrides the locale one.
        // refreshCountry clears the fields, which is why the saved phone number is filled in
        // afterwards.
        String saved = LoginManager.getSavedCountryCode();
        if (!TextUtils.isEmpty(saved)){
            country = CountryManager.getCountry(c, saved);
            refreshCountry();
        }
        String phoneNumber = LoginManager.getSavedPhoneNumber();
        if (phoneNumber != null){
            EditText phoneNumberEdit = (EditText) view.findViewById(R.id.kt_account_login_phone);
            phoneNumberEdit.setText(phoneNumber);
            if(supportsHoneycomb){
            }
        }
    }
    

    @Override
    public void onDestroy(Context c) {
    	lastPhoneNumber = null;
        super.onDestroy(c);
    }


    @Override
    public void onClick(View v) {
        // The base handles the country button. getSendCodeButtonId returns 0 here, so its
        // send-code branch is not used.
        super.onClick(v);
        int id = v.getId();
        if(id == R.id.kt_account_login_phone_submit){
            hideSoftInput();
            
            final View rootView = getView();
            EditText phoneNumberEdit = (EditText) rootView.findViewById(R.id.kt_account_login_phone);
            final String phoneNumber = phoneNumberEdit.getEditableText().toString();
            EditText passEdit = (EditText) rootView.findViewById(R.id.kt_account_login_password);
            String password = passEdit.getEditableText().toString();
            
            showLoading();
            LoginManager.loginWithPhone(country, phoneNumber, password, new KTAccountManager.KTLoginListener() {
                @Override
                public void onLoginResult(boolean success, KTUser user, KTError error) {
                	hideLoading();
                    if (success) {
                        ToastUtil.show(R.string.kt_account_login_sucess);
                        LoginManager.completeLogin(getContext(), loginSettings, PhoneLoginController.this);
                    }else{
                    	// Trace: a first failure for A makes the count 1 and remembers A. A second
                    	// failure for A makes it 2, resets it to 0 and shows the dialog. The count
                    	// is not reset when the number changes: failures on A, then B, then B
                    	// again reach 3 on the third attempt and show the dialog.
                    	if(error.code == 150202){
                    		failedAttempts ++;
                    		if(phoneNumber.equals(lastPhoneNumber)){
                    			if(failedAttempts >= 2){
                    				failedAttempts = 0;
                    				showTooManyAttemptsDialog();
                    			}else{
                    				ToastUtil.show(error.description);
                    			}
                    		}else{
                    			lastPhoneNumber = phoneNumber;
                    			ToastUtil.show(error.description);
                    		}
                    	}else{
                    		ToastUtil.show(error.description);
                    	}
                    }
                }
            });
        }else if(id == R.id.kt_account_register_by_phone){
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", loginSettings);
            PhoneRegisterController phoneRegisterController = new PhoneRegisterController(getContext(), null, params);
            pushControllerInHorizontal(getContext(), phoneRegisterController);
        }else if(id == R.id.kt_account_back){
            backInHorizontal(getContext());
        }
    }
    
	/**
	 * The negative button only dismisses the dialog. The positive button pushes phone registration
	 * with the same settings.
	 */
	private void showTooManyAttemptsDialog() {
		final Context context = getContext();
		AlertDialogBuilder builder = new AlertDialogBuilder(context, R.layout.kt_alertdialog_login_failures);
        builder.setMessage(context.getString(R.string.kt_account_failed_login_attempts_message));
        builder.setNegativeButton(context.getString(R.string.kt_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        builder.setPositiveButton(context.getString(R.string.kt_register), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            HashMap<String, Object> params = new HashMap<String, Object>();
	            params.put("login_settings", loginSettings);
	            PhoneRegisterController phoneRegisterController = new PhoneRegisterController(getContext(), null, params);
	            pushControllerInHorizontal(getContext(), phoneRegisterController);
			}
		});
        
        builder.show();
	}

	@Override
    protected int[] viewsHasClickEvent() {
        // Includes the country button so the base onClick receives its taps.
        return new int[] { R.id.kt_account_login_phone_submit, R.id.kt_account_register_by_phone, R.id.kt_account_back, R.id.kt_account_phone_country_manager };
    }
    
    @Override
    protected void onApplySkin(Context context, View view, int skin) {
    }

    @Override
    protected int getVerifyCodeFieldId() {
        // Returning 0 turns off the base class's verification-code field. Together with the 0
        // send-code id below, no code is ever requested on this screen, so request type 0 goes
        // unused.
        return 0;
    }

    @Override
    protected int getCountryButtonId() {
        return R.id.kt_account_phone_country_manager;
    }

    @Override
    protected int getActionButtonId() {
        return R.id.kt_account_login_phone_submit;
    }

    @Override
    protected int getPhoneFieldId() {
        return R.id.kt_account_login_phone;
    }

    @Override
    protected int getPasswordFieldId() {
        return R.id.kt_account_login_password;
    }

    @Override
    protected int getRequestType() {
        return 0;
    }
    @Override
    protected int getSkin() {
        return loginSettings.skin;
    }
    @Override
    protected int getSendCodeButtonId() {
        return 0;
    }
 }
