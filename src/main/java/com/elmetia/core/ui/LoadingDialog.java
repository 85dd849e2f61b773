package com.elmetia.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog without a title that shows the content it is given, such as a spinner while the
 * community loads, or the screens of a notice.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, as Android refuses window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window, so only the given content shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setContent(ViewGroup content) {
        setContentView(content);
    }

    public void onClose(Context context) {
        // The context is unused; this only dismisses the dialog.
        dismiss();
    }
}
