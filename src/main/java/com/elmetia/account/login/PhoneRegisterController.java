/*
 * Phone-number registration screen that reuses BasePhoneVerifyController's region and code
 * handling through the id getters below. Submit reads the number, password and verification code,
 * and checks the password with Tools.checkPassword. It then calls AccountApi.registerByPhone with
 * the selected country's dial code. On success the screen returns to the previous one and shows a
 * confirmation toast; on failure the error object goes to ErrorHandler.handleError.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.SysUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginSettings;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;

import java.util.HashMap;

/**
 * 手机号注册界面
 * 
 */
public class PhoneRegisterController extends BasePhoneVerifyController {
    /**
     * Read from the "login_settings" extra; onViewCreated and getSkin dereference it, so the extra
     * must be present.
     */
    private LoginSettings loginSettings;

    public PhoneRegisterController(Context context, Intent data, HashMap<String, Object> extras) {
        super(context, data, extras);
        if (extras != null) {
            loginSettings = (LoginSettings) extras.get("login_settings");
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; this method reacts only to submit and back.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.phone_register_submit) {
            // 注册
            String userTel = ((TextView) getView().findViewById(getPhoneFieldId())).getText().toString();
            String pwd = ((TextView) getView().findViewById(getPasswordFieldId())).getText().toString();
            String code = ((TextView) getView().findViewById(getVerifyCodeFieldId())).getText().toString();
            // Registration is sent only when the password passes Tools.checkPassword; only the
            // dial code of the base class's selected country is sent, not the whole CountryInfo.
            if (Tools.checkPassword(getContext(), pwd)) {
                AccountApi.registerByPhone(country.dialCode, userTel, pwd, code, new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean result, Object modelObject,
                            Object errorObject) {
                        if (result) {
                            // On success the screen pops itself and then shows the registration
                            // success message.
                            backInHorizontal(getContext());
                            ToastUtil.show(getContext().getResources().getString(R.string.phone_register_success));
                        } else {
                            // Reporting of the error object is left to ErrorHandler.handleError.
                            ErrorHandler.handleError(errorObject);
                        }
                    }
                });
            }
        } else if (id == R.id.phone_register_back) {
            backInHorizontal(getContext());
        }
    }

    @Override
    protected int[] viewsHasClickEvent() {
        // Region and send-code ids are listed so their clicks reach onClick and, through
        // super.onClick, the base class.
        int[] ids = { R.id.phone_register_submit, R.id.phone_register_back, R.id.phone_register_region,
                R.id.phone_register_send_code
        };
        return ids;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.phone_register;
    }

    @Override
    protected void onViewCreated(Context context, View parentView) {
        super.onViewCreated(context, parentView);
        // Layout mode 1 centres the back view horizontally with a 20dp top margin, wider than the
        // 8dp used on the phone login screen.
        if (loginSettings.layoutMode == 1) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, SysUtils.dip2px(getContext(), 20), 0, 0);
            p.gravity = Gravity.CENTER_HORIZONTAL;
            parentView.findViewById(R.id.phone_register_back).setLayoutParams(p);
        }
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarFactory.TitleBarOptions ops = new TitleBarFactory.TitleBarOptions();
        ops.showBack = true;
        ops.title = context.getString(R.string.phone_register_title);
        return TitleBarFactory.createTitleBar(context, this, ops);
    }

    @Override
    protected int getRequestType() {
        // Request type read by the base class; the phone login screen returns 0.
        return 2;
    }

    @Override
    protected int getSkin() {
        return loginSettings.skin;
    }

    @Override
    protected void onApplySkin(Context context, View parentView, int skinType) {

    }

    /**
     * The ids below tell the base class which views in R.layout.phone_register fill each role.
     */
    @Override
    protected int getSendCodeButtonId() {
        return R.id.phone_register_send_code;
    }

    @Override
    protected int getVerifyCodeFieldId() {
        return R.id.phone_register_verify_code;
    }

    @Override
    protected int getCountryButtonId() {
        return R.id.phone_register_region;
    }

    @Override
    protected int getActionButtonId() {
        return R.id.phone_register_submit;
    }

    @Override
    protected int getPhoneFieldId() {
        return R.id.phone_register_number;
    }

    @Override
    protected int getPasswordFieldId() {
        return R.id.phone_register_password;
    }

}
