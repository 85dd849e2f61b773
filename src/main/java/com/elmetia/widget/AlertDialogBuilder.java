/*
 * Wraps one Dialog built from the given layout; the setters fill views found in that layout by id
 * and return the builder so calls chain, and show() displays it and returns the Dialog. The layout
 * must contain alert_message and each button id that is set.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elmetia.res.R;

/**
 * A dialog in a layout of the screen's choice, which holds the message (alert_message) and the
 * buttons (alert_positive, alert_negative; hidden until given a text). A button closes the dialog,
 * then tells its listener.
 */
public class AlertDialogBuilder {
    private final Dialog dialog;

    public AlertDialogBuilder(Context context, int layoutId) {
        dialog = new Dialog(context);
        // Called before setContentView, as Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
    }

    public AlertDialogBuilder setMessage(String message) {
        ((TextView) dialog.findViewById(R.id.alert_message)).setText(message);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(dialog.getContext().getString(textId), listener);
    }

    public AlertDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        return setButton(R.id.alert_positive, text, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public AlertDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        return setButton(R.id.alert_negative, text, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    /**
     * Shared by both buttons; which carries BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener
     * can serve both and tell them apart.
     */
    private AlertDialogBuilder setButton(int id, String text, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = (TextView) dialog.findViewById(id);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the listener may open another dialog or finish the screen
                // without this one still showing.
                dialog.dismiss();
                listener.onClick(dialog, which);
            }
        });
        return this;
    }
}
