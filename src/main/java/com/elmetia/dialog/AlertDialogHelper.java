package com.elmetia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the player to confirm: a message with a confirm and a cancel button. The listener hears the
 * confirm only; cancel closes the dialog.
 */
public class AlertDialogHelper {
    /**
     * With the system's OK and Cancel buttons.
     */
    public static AlertDialog show(Context context, String title, String message,
                                   DialogInterface.OnClickListener listener, boolean cancelable) {
        // Uses the system's own OK and Cancel strings.
        return show(context, title, message, android.R.string.ok, android.R.string.cancel, listener, cancelable);
    }

    /**
     * @param title null for none
     * @param cancelable whether the back key and a tap outside close it
     */
    public static AlertDialog show(Context context, String title, String message, int confirmRes, int cancelRes,
                                   DialogInterface.OnClickListener listener, boolean cancelable) {
        // The cancel button has no listener, so it only closes the dialog. A null title shows
        // none. The dialog is returned already shown, so callers can dismiss it.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(confirmRes, listener).setNegativeButton(cancelRes, null)
                .setCancelable(cancelable).show();
    }
}
