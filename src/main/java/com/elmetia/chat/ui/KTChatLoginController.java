/*
 * Prompts for sign-in before chat can be used. Its one click target, the login button, calls
 * ErrorHandler.showLogin. When the account login-or-register finish notification arrives, it
 * pushes the splash-screen controller onto the shared ControllerStack. The constructor also sets
 * that same stack as its navigation content manager.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.view.View;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.controller.BaseController;
import com.elmetia.res.R;
import com.kryptanium.notification.Notification;

public class KTChatLoginController extends BaseController {

    public static final String INTENT_KEY_STYLE = "style";
    public static final int STYLE_FRIENDS = 0;
    public static final int STYLE_FRIENDS_ACTIVITIES = 1;

    public KTChatLoginController(Context context) {
        super(context);

        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");

        // This controller navigates through the same ControllerStack singleton that the finish
        // handler pushes onto.
        setNavigationContentManager(ControllerStack.getInstance());
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.title = context.getString(R.string.kyt_public_chat);

        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected int getLayoutId() {

        return R.layout.kyt_chat_login;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

    }


    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Only the id registered in viewsHasClickEvent is handled, and any other view id is
        // ignored.
        if (id == R.id.kyt_login_button) {
            ErrorHandler.showLogin(this);
        }
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[]{R.id.kyt_login_button};
    }


    @Override
    protected void handleNotification(Notification notification) {
        // The splash screen follows a finished login or registration, whichever route the user
        // took.
        if (notification.isNamed("com.elmetia.notification.account.loginorregister.finish")) {
            KTChatSplashscreenController controller = new KTChatSplashscreenController(AppContext.getContext(), null);
            ControllerStack.getInstance().push(AppContext.getContext(),controller,null,null);
        }
    }
}
