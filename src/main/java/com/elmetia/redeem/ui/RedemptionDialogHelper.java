/*
 * Shows the redemption dialog and tears it down. showRedemption works only when the account is
 * available and no dialog is showing or pending. It posts DialogSettings to a main-looper handler
 * and registers an observer for the core dismiss notification. showDialog then pushes a
 * RedemptionController onto the shared ControllerManager, builds the RedemptionDialog and moves
 * the manager's content view into the dialog layout. dismiss removes the observer, and resetState
 * releases the manager and closes the dialog.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.model.AccountState;
import com.elmetia.open.KTError;
import com.elmetia.res.values.Ids;
import com.elmetia.res.values.Layouts;
import com.elmetia.widget.ControllerManager;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class RedemptionDialogHelper {

	/**
	 * Created lazily by getWidgetManager and set back to null by resetState, so the next dialog
	 * gets a new manager.
	 */
	private static ControllerManager	widgetManager;
	static RedemptionDialog				dialog;
	static Observer						dismissObserver;
	// Set from showRedemption until showDialog has built the dialog
	private static boolean				pending;

	// Builds the dialog on the main thread
	private static Handler createHandler() {
		Handler.Callback callback = new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					showDialog((DialogSettings) msg.obj);
					// Returning false lets the Handler fall back to its own handleMessage, which
					// does nothing for a plain Handler.
					return false;
				}
			};
		// A new handler per call, bound to the main looper, so showDialog runs on the main thread
		// whatever thread calls showRedemption.
		return new Handler(Looper.getMainLooper(), callback);
	}

	public synchronized static ControllerManager getWidgetManager() {
		if (widgetManager == null) {
			widgetManager = new ControllerManager(AppContext.getContext());
		}
		return widgetManager;
	}

	public static void showRedemption(int skin) {
		if (AccountState.isAvailable()) {
			// Skipped while a dialog is showing or on its way, so repeated calls don't stack
			// dialogs or observers.
			if (!pending && (dialog == null || !dialog.isShowing())) {
				// Set before posting and cleared in showDialog after show(), so a second call in
				// between is skipped.
				pending = true;
				final DialogSettings settings = new DialogSettings();
				settings.closable = true;
				settings.modal = false;
				settings.skin = skin;
				Handler handler = createHandler();
				Message msg = handler.obtainMessage(1, settings);
				handler.sendMessage(msg);

				// Close the dialog when the core dismiss notification arrives
				dismissObserver = new Observer() {

					@Override
					public void update(Observable observable, Object data) {
						if (data!=null&&data instanceof Notification) {
							if ("com.elmetia.notification.core.dismiss".equals(((Notification) data).name)) {
								dismiss();
							}
						}
					}
				};
				NotificationCenter.addObserver(dismissObserver, "com.elmetia.notification.core.dismiss");
			}
		}
	}

	public static void showDialog(final DialogSettings settings) {
		Context context = AppContext.getContext();
		ControllerManager manager = getWidgetManager();
		CloseListener closeListener = new CloseListener() {
			@Override
			public void onClose() {
				dismiss();
			}
		};
		HashMap<String,Object> params=new HashMap<String, Object>();
		params.put("closedialog", closeListener);
		RedemptionController redemptionController =new RedemptionController(context, null, params);
		// Pushed before the dialog exists. Its params carry the close listener that
		// RedemptionResultController later calls to dismiss.
		manager.push(context, redemptionController, null, null);

		dialog = new RedemptionDialog(context, manager);
		settings.dialog = dialog;

		// AppContext.getContext() must be an Activity here, or the cast throws.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		ViewGroup contentView = (ViewGroup) inflater.inflate(Layouts.redemptionDialog, null);
		dialog.setContent(contentView);
		View closeView = contentView.findViewById(Ids.closeButton);
		dialog.show();
		pending = false;

		ViewGroup viewGroup = (ViewGroup) contentView.findViewById(Ids.dialogContent);
		// The manager's content view may still sit in an earlier dialog's layout. It is detached
		// first because a view can have only one parent.
		ViewGroup parent = (ViewGroup) manager.getContentView().getParent();
		if (parent != null) {
			if (parent.indexOfChild(manager.getContentView()) != -1) {
				parent.removeView(manager.getContentView());
			}
		}
		viewGroup.addView(manager.getContentView());
		if (settings.closable) {
			// The close button dismisses the dialog. When a login listener is set, it also reports
			// a failed login with a "Cancelled" error.
			View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();

					if (settings.loginListener != null) {
						String cancelled = "Cancelled";
						KTError error = new KTError(cancelled, cancelled, cancelled);
						settings.loginListener.onLoginResult(false, null, error);
					}
				}
			};
			closeView.setOnClickListener(l);
		} else {
			closeView.setVisibility(View.GONE);
		}
	}

	public static void resetState() {
		// The manager is released before the dialog closes and then dropped, so getWidgetManager
		// builds a new one.
		if (widgetManager != null)
			widgetManager.release(AppContext.getContext());
		if (dialog != null)
			dialog.onClose(AppContext.getContext());
		widgetManager = null;
	}

	public static void dismiss() {
		NotificationCenter.removeObserver(dismissObserver);
		resetState();
	}

	public interface CloseListener {
		void onClose();
	}
}
