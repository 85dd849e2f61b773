/*
 * Phone-number login screen built on BasePhoneVerifyController, which uses the id getters below to
 * find the phone, code, password, region and send-code views. On submit it reads the three fields,
 * checks the password with Tools.checkPassword, and calls LoginManager.loginByPhone with the
 * selected country. Success pushes ProfileEditController with the same login settings; failure
 * toasts the error. When the view is created, it pre-fills the phone field from the device number
 * without the SIM country's dial code and wires up the policy link. The screen backs out when the
 * login-or-register-finished notification arrives.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.SysUtils;
import com.elmetia.core.CountryManager;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.CountryInfo;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.validation.ConditionHandler;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

/**
 * 手机号登录界面
 * 
 */
public class PhoneCodeLoginController extends BasePhoneVerifyController {

    /**
     * Read from the "login_settings" extra; onViewCreated and getSkin dereference it, so the extra
     * must be present.
     */
    private LoginSettings loginSettings;

    public PhoneCodeLoginController(Context context, Intent data, HashMap<String, Object> extras) {
        super(context, data, extras);
        // Lets handleNotification back this screen out once login or registration completes.
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
        if (extras != null) {
            loginSettings = (LoginSettings) extras.get("login_settings");
        }
    }

    @Override
    public void onClick(View v) {
        // The base class gets each click first; this method acts only on submit and back.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.phone_login_submit) {
            ensureViewCreated();
            final String phone = ((TextView) getView().findViewById(getPhoneFieldId())).getText().toString();
            final String verifyCode = ((TextView) getView().findViewById(getVerifyCodeFieldId())).getText()
                    .toString();
            final String passwd = ((TextView) getView().findViewById(getPasswordFieldId())).getText().toString();
            // Nothing is sent unless Tools.checkPassword accepts the password.
            if (Tools.checkPassword(getContext(), passwd)) {
                showLoading();
                // country is the selection held by the base class; the returned tag is recorded
                // with the controller through addRequestTag.
                int tag = LoginManager.loginByPhone(country, phone, passwd, verifyCode,
                        new KTAccountManager.KTLoginListener() {

                    @Override
                    public void onLoginResult(boolean result, KTUser user, KTError error) {
                        hideLoading();
                        if (result) {
                            HashMap<String, Object> extras = new HashMap<String, Object>();
                            extras.put("login_settings", loginSettings);
                            // Success moves on to profile editing, passing only the login settings
                            // and no Intent.
                            ProfileEditController controller = new ProfileEditController(getContext(), null, extras);
                            pushControllerInHorizontal(getContext(), controller);
                        } else {
                            ToastUtil.show(error.description);
                        }
                    }

                });
                addRequestTag(tag);
            }

        } else if (id == R.id.phone_login_back) {
            backInHorizontal(getContext());
        }
    }

    @Override
    protected int[] viewsHasClickEvent() {
        // Region and send-code ids are listed so their clicks reach onClick and, through
        // super.onClick, the base class.
        int[] ids = { R.id.phone_login_submit, R.id.phone_login_region, R.id.phone_login_send_code,
                R.id.phone_login_back,
        };
        return ids;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.phone_login;
    }

    @Override
    protected View createTitlebar(final Context context) {
        TitleBarFactory.TitleBarOptions ops = new TitleBarFactory.TitleBarOptions();
        ops.showBack = true;
        ops.title = context.getString(R.string.phone_login_title);
        return TitleBarFactory.createTitleBar(context, this, ops);
    }

    @Override
    protected void onViewCreated(final Context context, final View parentView) {
        super.onViewCreated(context, parentView);
        // The context must be an Activity for this cast; it is used below only for string lookups.
        Activity activity = (Activity) context;
        // Layout mode 1 centres the back view horizontally, wrapping its content, with an 8dp top
        // margin.
        if (loginSettings.layoutMode == 1) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, SysUtils.dip2px(getContext(), 8), 0, 0);
            p.gravity = Gravity.CENTER_HORIZONTAL;
            parentView.findViewById(R.id.phone_login_back).setLayoutParams(p);
        }
        String phoneNum = SysUtils.getPhoneNumber(context);
        TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CountryInfo simCountry = CountryManager.getCountry(context, phoneManager.getSimCountryIso());
        // Pre-fill runs only when there is a device number and the SIM country is known to
        // CountryManager.
        if (null != simCountry && !TextUtils.isEmpty(phoneNum)) {
            // Strip the region prefix so only the local number is shown
            String textCode = "+" + simCountry.dialCode;
            boolean isHave = phoneNum.contains(textCode);
            // replace removes every occurrence of the prefix; for example, with dial code 1,
            // "+15550100" becomes "5550100".
            if (isHave)
                phoneNum = phoneNum.replace(textCode, "");
            TextView phoneView = (TextView) parentView.findViewById(R.id.phone_login_number);
            phoneView.setText(phoneNum);
        }
        ConditionHandler submitAction = getSubmitAction();
        // Refreshed after the possible pre-fill, so it runs against the current field contents.
        submitAction.refresh();
        final KTLinkableTextView policyText = (KTLinkableTextView) parentView.findViewById(R.id.phone_login_policy);
        String src = activity.getString(R.string.policy_full_text);
        final String clause = activity.getString(R.string.policy_clause);
        // Only the clause text becomes a link, registered before setFullText supplies the whole
        // sentence.
        policyText.addLink(clause);
        policyText.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(View view, String clickedString) {
                if (clause.equals(clickedString)) {
                    DensityUtils.hideSoftInput(parentView);
                    // Hides the keyboard first, then opens the policy and records the returned
                    // request tag; invalidate redraws the link text.
                    addRequestTag(ErrorHandler.openPolicy(getContext(), PhoneCodeLoginController.this));
                    policyText.invalidate();
                }
            }
        });
        policyText.setFullText(src);
    }

    private void ensureViewCreated() {
        getView();
    }

    @Override
    protected int getRequestType() {
        // Request type read by the base class; the register screen returns 2.
        return 0;
    }

    @Override
    protected int getSkin() {
        return loginSettings.skin;
    }

    @Override
    protected void onApplySkin(Context context, View parentView, int skinType) {

    }

    /**
     * The ids below tell the base class which views in R.layout.phone_login fill each role.
     */
    @Override
    protected int getSendCodeButtonId() {
        return R.id.phone_login_send_code;
    }

    @Override
    protected int getVerifyCodeFieldId() {
        return R.id.phone_login_verify_code;
    }

    @Override
    protected int getCountryButtonId() {
        return R.id.phone_login_region;
    }

    @Override
    protected int getActionButtonId() {
        return R.id.phone_login_submit;
    }

    @Override
    protected int getPhoneFieldId() {
        return R.id.phone_login_number;
    }

    @Override
    protected int getPasswordFieldId() {
        return R.id.phone_login_password;
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        // Only the finish notification is handled here; this screen does not observe the
        // SSO-failure notification.
        if (notification.isNamed("com.elmetia.notification.account.loginorregister.finish")) {
            backInHorizontal(getContext());
        }
    }

}
