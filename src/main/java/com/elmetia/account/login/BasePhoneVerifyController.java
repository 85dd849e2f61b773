/*
 * Shared base for phone-number screens that gate a submit button, and optionally a send-code
 * button, on field rules, a chosen country and a shared countdown. Subclasses supply view ids,
 * with 0 meaning the view is absent, plus a request type. onViewCreated builds ConditionHandlers
 * and FieldConditions from them, takes the locale's country and refreshes both buttons. Choosing a
 * country in the picker rewrites the country button, toggles an 11-length rule for CN and clears
 * every field. Send-code asks AccountApi for a code and, on success, starts the timer from
 * ToastUtil.getTimer(). That timer's callbacks relabel the button until it finishes.
 */
package com.elmetia.account.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.CountdownTimer;
import com.kryptanium.util.DensityUtils;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CountryManager;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.model.CountryInfo;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.validation.Condition;
import com.elmetia.validation.ConditionHandler;
import com.elmetia.validation.FieldCondition;
import com.elmetia.validation.InputRules;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.MinLengthRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class BasePhoneVerifyController extends BaseController implements CountdownTimer.CountdownListener{

    /**
     * The selected country, whose dial code is sent with the number. A subclass may set it and
     * then call refreshCountry.
     */
    protected CountryInfo country;
    
    private ConditionHandler submitAction;

    private ConditionHandler verifyCodeAction;

    private Condition timerRunningCheck;
    
    private FieldCondition phoneField, passwordField, verifyCodeField;

	/**
	 * Created on the first CN selection and reused afterwards, so removeRule receives the same
	 * instance that was added.
	 */
	private Condition.InputRule phoneLengthFilter; 
	
	
    public BasePhoneVerifyController(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
    }
    
    
    @Override
    protected void onViewCreated(Context context, View view){
    	super.onViewCreated(context, view);
    	
        // A zero id means the subclass has no such view. The field steps below add to submitAction
        // without a null check, so a subclass that returns a field id must also return an action
        // button id.
        int resIdAction = getActionButtonId();
        if(resIdAction != 0){
        	submitAction = new ConditionHandler(view.findViewById(resIdAction));
        }
         
        int resIdGetVerifyCode = getSendCodeButtonId();
        if(resIdGetVerifyCode != 0){
        	verifyCodeAction = new ConditionHandler(view.findViewById(resIdGetVerifyCode));
        	// The timer is shared through ToastUtil, not owned here. This controller takes its
        	// listener slot, and onDestroy clears it again.
        	CountdownTimer timer = ToastUtil.getTimer();
        	timer.setListener(this);
        	
        	timerRunningCheck = new Condition() {
				
				@Override
				public boolean check() {
					// The check fails while the countdown runs, which keeps the send-code button
					// gated until onTimerFinish.
					return !timer.isRunning();
				}
			};
        	verifyCodeAction.addCondition(timerRunningCheck);
        }
        
        int resIdPhoneNumber = getPhoneFieldId();
        if(resIdPhoneNumber != 0){
        	phoneField = new FieldCondition((TextView) view.findViewById(resIdPhoneNumber));
        	// The phone field needs the default input rule and at least 2 characters. Its
        	// condition gates the send-code button as well as submit.
        	phoneField.addRule(InputRules.defaultRule());
        	phoneField.addRule(new MinLengthRule(2));
        	submitAction.addCondition(phoneField);
        	if(verifyCodeAction != null){
        		verifyCodeAction.addCondition(phoneField);
        	}
        }
        
        int resIdPassword = getPasswordFieldId();
        if(resIdPassword != 0){
        	TextView passwordView = ((TextView) view.findViewById(resIdPassword));
        	passwordView.setVisibility(View.VISIBLE);
        	passwordField = new FieldCondition(passwordView);
        	// The password rules come from ErrorHandler.addPasswordRule.
        	ErrorHandler.addPasswordRule(passwordField);
        	submitAction.addCondition(passwordField);
        }

        int resIdVerifyCode = getVerifyCodeFieldId();
        if(resIdVerifyCode != 0){
        	verifyCodeField = new FieldCondition((TextView) view.findViewById(resIdVerifyCode));
        	verifyCodeField.addRule(InputRules.defaultRule());
        	verifyCodeField.addRule(new MinLengthRule(2));
        	submitAction.addCondition(verifyCodeField);
        }
        
        int resIdCountryCode = getCountryButtonId();
        if(resIdCountryCode != 0){
            // The number goes with its country's dial code, so both buttons wait for a country.
            Condition countryChosen = new Condition() {
                @Override
                public boolean check() {
                    return country != null;
                }
            };
            submitAction.addCondition(countryChosen);
            if(verifyCodeAction != null){
                verifyCodeAction.addCondition(countryChosen);
            }
            // The first country comes from the locale's region. If CountryManager returns null for
            // it, refreshCountry does nothing. refreshCountry clears the fields, so a subclass
            // that prefills text must do so after this method.
            Locale locale = context.getResources().getConfiguration().locale;
            String countryCode = locale.getCountry();
            if (countryCode != null){
                country = CountryManager.getCountry(context, countryCode);
                refreshCountry();
            }
        }
        
        // Evaluated once here, so both buttons start in the right state before any input.
        if(verifyCodeAction != null){
        	verifyCodeAction.refresh();
        }
        submitAction.refresh();
    }
    
	/**
	 * Expects a non-zero getPhoneFieldId, because phoneField is used without a guard. With isoCode
	 * "FR" and dialCode "33", the button reads "FR+33".
	 */
	protected void refreshCountry() {
		if (country != null) {
			TextView tv = (TextView)getView().findViewById(getCountryButtonId());
			tv.setText(country.isoCode + "+" + country.dialCode);
			
			// CN adds LengthRule(11) to the phone field. Any other country removes it; removeRule
			// gets null if CN was never chosen.
			if("CN".equalsIgnoreCase(country.isoCode)){
				if(phoneLengthFilter == null){
					phoneLengthFilter = new LengthRule(11);
				}
				phoneField.addRule(phoneLengthFilter);
				phoneField.refresh();
			}else{
				phoneField.removeRule(phoneLengthFilter);
				phoneField.refresh();
			}
			
			// Clearing every field keeps input typed for the old country from being submitted
			// under the new dial code.
			int resIdPhoneNumber = getPhoneFieldId();
	        if(resIdPhoneNumber != 0){
	        	((EditText)getView().findViewById(resIdPhoneNumber)).setText("");
	        }
	        
	        int resIdPassword = getPasswordFieldId();
	        if(resIdPassword != 0){
	        	((EditText)getView().findViewById(resIdPassword)).setText("");
	        }

	        int resIdVerifyCode = getVerifyCodeFieldId();
	        if(resIdVerifyCode != 0){
	        	((EditText)getView().findViewById(resIdVerifyCode)).setText("");
	        }
		}
	}
	
    @Override
    public void onClick(View v){
    	int id = v.getId();
    	if(id == getSendCodeButtonId()){
            // countryChosen gates this button, so country is expected to be set here. The button
            // is disabled at once and re-enabled only on failure. On success the running timer
            // takes over the gating.
            String phoneAreaCode = country.dialCode;
            String phoneNumber = ((TextView) getView().findViewById(getPhoneFieldId())).getText().toString();
            // 请求验证码
            v.setEnabled(false);
            int tag = AccountApi.requestVerifyCode(phoneAreaCode, phoneNumber, getRequestType(), new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object successObj, Object errorObj) {
                    if (success) {
                        CountdownTimer timer = ToastUtil.getTimer();
                        // The timer starts only when idle, so a success during a running countdown
                        // does not restart it.
                        if(!timer.isRunning()){
                            timer.start();
                        }
                        ToastUtil.show(R.string.kt_account_request_verify_code_success);
                    } else {
                        v.setEnabled(true);
                        ErrorHandler.handleError(errorObj);
                    }
                }
            });
            addRequestTag(tag);
        }else if(id == getCountryButtonId()){
            final Context context = getContext();
        	DensityUtils.hideSoftInput(getView());
        	
			final CountryInfo info;
			if(country != null){
				// The current country is looked up again by ISO code, or by the locale region when
				// none is chosen, to find its index in the list. indexOf returns -1 when it is
				// absent.
				info = CountryManager.getCountry(getContext(), country.isoCode);
			} else {
				Locale locale = getContext().getResources().getConfiguration().locale;
	            String countryCode = locale.getCountry();
	            info = CountryManager.getCountry(getContext(), countryCode);
			}
			final ArrayList<CountryInfo> countries = CountryManager.getCountryList(context);
			
    		int selectedIndex = countries.indexOf(info);
    		ErrorHandler.showPicker(context, context.getString(R.string.kt_invite_title_select_country), countries, selectedIndex, getView(), new ErrorHandler.PickerListener() {
				
				@Override
				public void onItemSelected(int index, Object obj) {
					CountryInfo info = (CountryInfo) obj;
					// Picking the same country does nothing, so the typed input is kept.
					if(country == null || !country.name.equals(info.name)){
						country = info;
						refreshCountry();
					}
				}

				@Override
				public void onCancel() {
				}

				@Override
				public String getItemTitle(Object item) {
					CountryInfo info = (CountryInfo) item;
					// A row reads like "France( +33 )".
					return info.name + "( +" + info.dialCode + " )";
				}
			});
    	}
	}
    
    @Override
    public void onDestroy(Context context){
    	// The timer listener is cleared first so ticks stop reaching this screen. submitAction
    	// must be non-null here, and onViewCreated leaves it null when there is no action button
    	// id.
    	ToastUtil.getTimer().setListener(null);
    	submitAction.release();
    	if(verifyCodeAction != null){
    		verifyCodeAction.release();
    	}
    	super.onDestroy(context);
    }
    
    protected ConditionHandler getSubmitAction() {
		return submitAction;
	}

	@Override
	public void onTimerStart(CountdownTimer timer) {
		// The check now returns false, so the send-code button stays gated while counting.
		timerRunningCheck.refresh();
	}

	@Override
	public void onTimerTick(CountdownTimer timer, int value) {
		TextView tv = (TextView)getView().findViewById(getSendCodeButtonId());
        // Each tick writes the timer's current value into the waiting text on the send-code
        // button.
        tv.setText(String.format(ToastUtil.toFormatString(getContext().getString(R.string.kt_waiting_for_server_time)), value));
	}

	@Override
	public void onTimerFinish(CountdownTimer timer) {
		// The check passes again, and the button gets back its normal label.
		timerRunningCheck.refresh();
		TextView tv = (TextView)getView().findViewById(getSendCodeButtonId());
        tv.setText(getContext().getString(R.string.kt_account_get_verification_code));
	}
	
	/**
	 * Each id getter returns 0 for a view the layout lacks. getRequestType is passed to
	 * AccountApi.requestVerifyCode.
	 */
	protected abstract int getCountryButtonId();
	
	protected abstract int getSendCodeButtonId();
	
	protected abstract int getVerifyCodeFieldId();
	
	protected abstract int getActionButtonId();
	
	protected abstract int getPhoneFieldId();
	
	protected abstract int getPasswordFieldId();
	
	protected abstract int getRequestType();

}
