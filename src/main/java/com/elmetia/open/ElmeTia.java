package com.elmetia.open;

import android.app.Activity;
import android.content.Context;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.notice.NoticeManager;

/**
 * The game's handle on the community.
 */
public class ElmeTia {
    /**
     * Closes the community: the window that the start opened, its notice, and (through
     * "com.elmetia.notification.core.dismiss") the redeem dialog.
     */
    public static void dismiss() {
        NoticeManager.closeNotice();
        // Posted after the notice closes and before the window finishes.
        NotificationCenter.post("com.elmetia.notification.core.dismiss");
        Context context = AppContext.getContext();
        // With a context that is not an Activity, the notice and redeem dialog still close, but no
        // window is finished.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
