package com.elmetia.core.ui;

import com.elmetia.core.AppContext;
import com.elmetia.open.KTError;
import com.elmetia.tools.ToastUtil;

/**
 * What the screens share: the size of the content, and telling the player of a failure.
 */
public class ErrorHandler {
    public static int getContentWidth() {
        return AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getContentHeight() {
        return AppContext.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Shows a failure: a KTError's description, or a text.
     */
    public static void handleError(Object error) {
        if (error instanceof KTError) {
            ToastUtil.show(((KTError) error).description);
        } else if (error != null) {
            ToastUtil.show(error.toString());
        }
    }
}
