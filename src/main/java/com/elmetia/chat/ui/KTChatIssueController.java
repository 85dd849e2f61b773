/*
 * Shows a static chat screen with a title and layout but no click handling. It waits for the chat
 * login result: success pushes the splash-screen controller onto the shared ControllerStack, and
 * failure shows a network-busy toast.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.controller.BaseController;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.kryptanium.notification.Notification;

public class KTChatIssueController extends BaseController {

    public KTChatIssueController(Context context, Intent intent) {
        super(context, intent);

        // Subscribing in the constructor means the login result is handled from construction on,
        // whether or not the view has been built yet.
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.login.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.login.failed");
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.title = context.getString(R.string.kyt_public_chat);

        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        initViews();
    }


    private void initViews() {
        findViews();
    }

    /**
     * Nothing is looked up, so the layout is shown as inflated.
     */
    private void findViews() {

    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);

    }

    @Override
    protected int getLayoutId() {

        return R.layout.kyt_chat_issue_controller;
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void handleNotification(Notification notification) {
        // super.handleNotification is not called here. Only the two login names are acted on.
        if (notification.isNamed("elmetia.notification.chat.user.login.success")) {
            KTChatSplashscreenController controller = new KTChatSplashscreenController(AppContext.getContext(), null);
            // Pushes onto the ControllerStack singleton with the application context, not through
            // this controller's own manager.
            ControllerStack.getInstance().push(AppContext.getContext(),controller,null,null);
        } else if (notification.isNamed("elmetia.notification.chat.user.login.failed")) {
            // A failed login only shows a toast, and this screen stays in place.
            ToastUtil.show(R.string.kyt_public_network_busy);
        }
    }
}
