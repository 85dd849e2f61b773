/*
 * Helpers shared by the sign-in screen tests. They build controller parameters, reach a login
 * entry from the home tab bar, type into and find views of a controller, read a sent code from the
 * server log, and count finish notifications. The single static observer set by countFinishes is
 * removed in finish, which the tests' tear-downs call.
 */
package com.elmetia.account.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.Host;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.res.R;

import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the sign-in screens' tests share.
 */
class Screens {
    /**
     * Only the observer from the latest countFinishes call is kept, so only that one is removed by
     * finish.
     */
    private static Observer observer;

    /**
     * Counts the finish notifications of the sign-in flows until finish().
     */
    static int[] countFinishes() {
        // A one-element array lets the lambda raise a count that the caller can still read after
        // the flow has run.
        final int[] finishes = new int[1];
        observer = (o, n) -> finishes[0]++;
        NotificationCenter.addObserver(observer, "com.elmetia.notification.account.loginorregister.finish");
        return finishes;
    }

    static void finish() {
        NotificationCenter.removeObserver(observer);
        Host.finish();
    }

    static HashMap<String, Object> params() {
        // Each controller built by the tests gets a fresh default LoginSettings under this key.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("login_settings", new LoginSettings());
        return params;
    }

    /**
     * Signed out, taps the me tab, then the login home's entry; returns the screen that it opens.
     */
    static BaseController fromHome(Activity activity, int entry) {
        LoginManager.clearCurrentUser();
        ((View) Host.withText(activity.findViewById(R.id.kt_main_tabbar), activity.getString(R.string.kt_tab_me)).get(0).getParent()).performClick();
        Host.waitFor(() -> ControllerStack.getInstance().peek() instanceof AccountLoginController);
        // The entry id is looked up in the login home's own view, and Host.idle lets the screen it
        // opens reach the top.
        find((BaseController) ControllerStack.getInstance().peek(), entry).performClick();
        Host.idle();
        return (BaseController) ControllerStack.getInstance().peek();
    }

    static void type(BaseController screen, int id, String text) {
        ((TextView) screen.getView().findViewById(id)).setText(text);
    }

    static View find(BaseController screen, int id) {
        return screen.getView().findViewById(id);
    }

    /**
     * Clicks the send-code button and returns the code that the server printed.
     */
    static String sendCode(BaseController screen, int sendId) {
        String log = Host.serverLog(() -> find(screen, sendId).performClick(),
                () -> "The verification code is on its way".equals(ShadowToast.getTextOfLatestToast()));
        // Captures the six digits that follow the plus-prefixed country code and the number in the
        // server's log line.
        Matcher code = Pattern.compile("code for \\+\\S+ \\S+: (\\d{6})").matcher(log);
        // On no match the assertion message is the whole log, which shows what the server printed
        // instead.
        assertTrue(log, code.find());
        return code.group(1);
    }
}
