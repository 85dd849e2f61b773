package com.elmetia.core.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elmetia.callback.ActionCallback;
import com.elmetia.core.AppContext;
import com.elmetia.widget.ControllerManager;

import java.util.HashSet;

/**
 * The window that the start opened: its content manager, the intent it was opened with, and the
 * loading spinner over it.
 */
public class ControllerStack {
    /**
     * Static: one window at a time, and init replaces what an earlier start left.
     */
    private static ControllerManager contentManager;
    private static Intent intent;
    private static LoadingDialog loadingDialog;
    private static final HashSet<String> handledActions = new HashSet<String>();

    public static void init(ControllerManager manager, Intent startIntent) {
        contentManager = manager;
        intent = startIntent;
        // Cleared, so the actions of the new start intent are done again.
        handledActions.clear();
    }

    /**
     * Marks an action of the start intent (its "action" extra) as done, so that it is done once.
     */
    public static void logAction(String action) {
        handledActions.add(action);
    }

    public static boolean isActionHandled(String action) {
        return handledActions.contains(action);
    }

    public static ControllerManager getInstance() {
        return contentManager;
    }

    public static Intent getCurrentIntent() {
        // Never null: an empty intent lets callers read extras without a null check.
        return intent != null ? intent : new Intent();
    }

    public static void showLoading() {
        // A spinner already showing is reused, so repeated calls still show one.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new LoadingDialog(AppContext.getContext());
            FrameLayout content = new FrameLayout(AppContext.getContext());
            content.addView(new ProgressBar(AppContext.getContext()));
            loadingDialog.setContent(content);
            // The back key does not close it; showCancelLoading turns that on.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    /**
     * A spinner that the back key cancels, which tells the callback.
     */
    public static void showCancelLoading(final ActionCallback callback) {
        showLoading();
        // If a spinner was already showing, it becomes cancellable, and any earlier cancel
        // listener is replaced.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancel();
            }
        });
    }

    public static void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.onClose(AppContext.getContext());
            // Cleared, so the next showLoading builds a new dialog.
            loadingDialog = null;
        }
    }
}
