package com.elmetia.notice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.KTLog;
import com.elmetia.core.ui.LoadingDialog;
import com.elmetia.widget.ControllerManager;

/**
 * Dialog that hosts the notice controllers. NoticeManager.noticeDialog is cleared on dismiss, on
 * close and on detach, so NoticeManager never keeps a reference to a dialog that is gone,
 * whichever of these happens first, and never loses the one of a notice shown since.
 */
public class NoticeDialog extends LoadingDialog {

	private ControllerManager manager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				forget();
			}
		});
	}
	
	public NoticeDialog(Context context, ControllerManager manager) {
		super(context);
		this.manager = manager;
	}
	
	@Override
	public void onBackPressed() {
		// Back is sent to the controller stack; with nothing to go back to, it closes the notice.
		if (!manager.back(getContext())) {
			NoticeManager.closeNotice();
		}
	}

	@Override
	public void onClose(Context context) {
		KTLog.v(this.getClass().getSimpleName(), "close");
		DensityUtils.dismiss(this);
		NoticeManager.noticeDialog = null;
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		forget();
	}

	/**
	 * A dismiss arrives later than the close: by then another notice may be showing.
	 */
	private void forget() {
		if (NoticeManager.noticeDialog == this) {
			NoticeManager.noticeDialog = null;
		}
	}
}
