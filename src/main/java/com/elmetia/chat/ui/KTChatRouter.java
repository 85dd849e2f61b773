/*
 * Picks the first chat screen and picks again when the chat login result arrives. onStart sets the
 * splash-screen controller if LoginManager reports a logged-in user, and the login controller
 * otherwise. Both the login success and failure notifications call startRoute from the base
 * lifecycle.
 */
package com.elmetia.chat.ui;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerLifecycle;
import com.elmetia.login.LoginManager;
import com.elmetia.widget.ControllerManager;

import java.util.Observable;
import java.util.Observer;

public class KTChatRouter extends ControllerLifecycle implements Observer {

    public KTChatRouter(ControllerManager controllerManager) {
        super(controllerManager);
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.login.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.login.failed");
    }

    @Override
    protected void onStart() {
        // The login state is checked each time the route starts, not cached.
        if (LoginManager.isLoggedIn()) {
            KTChatSplashscreenController controller = new KTChatSplashscreenController(AppContext.getContext(),null);
            setController(controller, null, null);
        } else {
            KTChatLoginController controller = new KTChatLoginController(AppContext.getContext());
            setController(controller, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications arrive through java.util.Observer.update. Data of any other type is
        // ignored.
        if (data instanceof Notification) {
            Notification notification = (Notification) data;
            if (notification.isNamed("elmetia.notification.chat.user.login.success")
                    || notification.isNamed("elmetia.notification.chat.user.login.failed"))
                startRoute();
        }
    }
}
