/*
 * Hosts the redemption screens in a LoadingDialog. Back presses go to the ControllerManager given
 * at construction. Closing or detaching the dialog clears RedemptionDialogHelper.dialog so the
 * helper can show a new one.
 */
package com.elmetia.redeem.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.kryptanium.util.DensityUtils;
import com.elmetia.core.ui.LoadingDialog;
import com.elmetia.widget.ControllerManager;

public class RedemptionDialog extends LoadingDialog {
	private ControllerManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	public RedemptionDialog(Context context, ControllerManager manager) {
		super(context);
		this.manager = manager;
	}

	@Override
	public void onBackPressed() {
		// Steps back through the manager's controllers; the base dialog's back handling is not
		// called.
		manager.back(getContext());
	}

	@Override
	public void onClose(Context context) {
		super.onClose(context);
		DensityUtils.dismiss(this);
		RedemptionDialogHelper.dialog = null;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cleared here as well, because a dialog can leave the window without passing through
		// onClose.
		RedemptionDialogHelper.dialog = null;
	}
}
