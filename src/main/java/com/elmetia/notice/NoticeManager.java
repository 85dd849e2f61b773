package com.elmetia.notice;

import android.content.Context;
import android.view.ViewGroup;

import com.elmetia.core.AppContext;
import com.elmetia.model.MessageItem;
import com.elmetia.widget.ControllerManager;

/**
 * Shows a notice in a NoticeDialog over the community window, one at a time. The game sets what
 * the notices need to know in settings (who follows their deep links).
 */
public class NoticeManager implements NoticeController.OnNoticeCloseListener {
    public static final NoticeSettings settings = new NoticeSettings();
    static NoticeDialog noticeDialog;
    /**
     * false while a sign-in that a notice asked for has not been answered.
     */
    static boolean loginHandled = true;
    private static ControllerManager manager;

    /**
     * Shows the notice, unless one is showing.
     */
    public static void showNotice(MessageItem notice) {
        // A second notice is dropped, not queued.
        if (noticeDialog != null) {
            return;
        }
        Context context = AppContext.getContext();
        // A new notice starts with no sign-in waiting.
        loginHandled = true;
        manager = new ControllerManager(context);
        // The listener is a new NoticeManager, but onNoticeClose only touches static state.
        manager.push(context, new NoticeController(context, notice, settings, new NoticeManager()), null, null);
        noticeDialog = new NoticeDialog(context, manager);
        noticeDialog.setContent((ViewGroup) manager.getContentView());
        noticeDialog.show();
        // Set after show(), once the window exists; it makes the notice fill the screen.
        noticeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Nothing happens when no notice is up.
     */
    public static void closeNotice() {
        if (manager != null) {
            manager.release(AppContext.getContext());
            manager = null;
        }
        if (noticeDialog != null) {
            noticeDialog.onClose(AppContext.getContext());
        }
    }

    /**
     * @param close whether to close the notice here; its buttons that leave it close it themselves,
     *              and a deep link waits for its reply
     */
    @Override
    public void onNoticeClose(boolean close, MessageItem inform) {
        if (close) {
            closeNotice();
        }
    }
}
