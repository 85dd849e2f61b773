/*
 * Shows the redeem-code entry screen. A ConditionHandler ties the redeem button to the verifyCode
 * rule on the input, and a click sends the typed code to RedeemCodeApi.checkRedeemCode. A
 * successful check is posted as message 0 to this controller's handler. handleMessage then puts
 * the result into the shared params under "models" and pushes a RedemptionResultController with
 * the same map. A failed check shows the error description as a toast.
 */
package com.elmetia.redeem.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.open.KTError;
import com.elmetia.redeem.api.RedeemCodeApi;
import com.elmetia.res.values.Ids;
import com.elmetia.res.values.Layouts;
import com.elmetia.res.values.Strings;
import com.elmetia.tools.ToastUtil;
import com.elmetia.validation.ConditionHandler;
import com.elmetia.validation.FieldCondition;
import com.elmetia.validation.InputRules;

import java.util.HashMap;

public class RedemptionController extends BaseController{

	private EditText codeInput;
	private ConditionHandler codeInputHelper;
	/**
	 * The caller's map, passed on unchanged to the result controller. Entries the caller put in
	 * it, such as closedialog from RedemptionDialogHelper, therefore reach that controller.
	 */
	private HashMap<String, Object> params;

	public RedemptionController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context);
		this.params = params;
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.title = this.getContext().getResources().getString(Strings.redemptionTitle);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		setupViews(view);
	}

	private void setupViews(View v) {
		bindCodeInput(v);
		setupCodeHelper(v);
	}

	// Ties the redeem button's state to the code input
	private void setupCodeHelper(View v) {
		codeInputHelper = new ConditionHandler(v.findViewById(Ids.redeemButton));
		FieldCondition verifyCodeCondition = new FieldCondition(codeInput);
		verifyCodeCondition.addRule(InputRules.verifyCode());
		codeInputHelper.addCondition(verifyCodeCondition);
		codeInputHelper.refresh();
	}

	private void bindCodeInput(View v) {
		codeInput = (EditText) v.findViewById(Ids.redeemCodeInput);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	protected int getLayoutId() {
		return Layouts.redemption;
	}

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { Ids.redeemButton };
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Ids.redeemButton) {
			hideSoftInput();
			showLoading();
			final String code = codeInput.getText().toString();
			// The code is sent exactly as typed. The returned tag is registered below with
			// addRequestTag.
			int tag = RedeemCodeApi.checkRedeemCode(code, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object errorInfo) {
					hideLoading();
					if (success) {
						// A success is handed to the handler as message 0 with the check result as
						// obj, and handleMessage does the push.
						Message msg = new Message();
						msg.what = 0;
						msg.obj = data;
						getHandler().sendMessage(msg);
					} else {
						// On failure, errorInfo is expected to be a KTError.
						KTError error = (KTError) errorInfo;
						ToastUtil.show(error.description);
					}
				}
			});
			this.addRequestTag(tag);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// msg.what is not checked, so any message that arrives here is treated as a check result.
		params.put("models", msg.obj);
		RedemptionResultController controller = new RedemptionResultController(this.getContext(), null, params);
		this.pushController(controller);
		return super.handleMessage(msg);
	}

	/**
	 * Left empty, so a back press does nothing on this screen.
	 */
	@Override
	public void onBackPressed(Context context) {

	}
}
