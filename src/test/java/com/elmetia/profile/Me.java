package com.elmetia.profile;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.Host;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;

import java.util.function.Function;

/**
 * What the me tab's tests share: the start, signed out; a sign-in that the tab follows; the screen
 * on top and its views; server calls made and waited for.
 */
class Me {
    /**
     * Set by start() and shared by every helper, so start() must run first.
     */
    static Activity activity;

    /**
     * Starts the window signed out and waits for the tab bar.
     */
    static Activity start() throws Exception {
        activity = Host.start().get();
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.kt_main_tabbar);
        // The tab bar fills in after the window starts; the user is cleared only once it has.
        Host.waitFor(() -> tabs.getChildCount() > 0);
        // Every test begins signed out, whatever an earlier run left.
        LoginManager.clearCurrentUser();
        return activity;
    }

    static void tapTab() {
        // The tab is found by its label; the label's parent is the clickable tab.
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.kt_main_tabbar);
        ((View) Host.withText(tabs, activity.getString(R.string.kt_tab_me)).get(0).getParent()).performClick();
        Host.idle();
    }

    /**
     * Signs the phone's user in (registering it first) and ends the sign-in as its screens do.
     */
    static UserProfile signIn(String phone) {
        UserProfile user = Host.signIn(phone);
        finishSignIn();
        return user;
    }

    static void finishSignIn() {
        LoginManager.completeLogin(activity, new LoginSettings(), null);
        // Idling runs the work the completion posts to the main thread.
        Host.idle();
    }

    /**
     * Sends a request and waits for its success; returns the reply.
     */
    static Object call(Function<KTNetRequestListener, Integer> request) {
        // Slot 0 holds ok (null until the callback), slot 1 the reply and slot 2 the error.
        Object[] done = new Object[3];
        request.apply((r, ok, result, error) -> {
            done[0] = ok;
            done[1] = result;
            done[2] = error;
        });
        Host.waitFor(() -> done[0] != null);
        // A failed call fails the test, with the error as the message.
        assertTrue(String.valueOf(done[2]), (Boolean) done[0]);
        return done[1];
    }

    static BaseController top() {
        return (BaseController) ControllerStack.getInstance().peek();
    }

    static View find(int id) {
        // Looks only inside the top screen's view, so ids repeated on lower screens are not found.
        return top().getView().findViewById(id);
    }

    static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    static void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    static void click(int id) {
        find(id).performClick();
        // Runs what the click posted before the next check.
        Host.idle();
    }

    static void back() {
        activity.onBackPressed();
        Host.idle();
    }

    /**
     * Waits until a screen of the class is on top.
     */
    static void waitFor(Class<?> screen) {
        Host.waitFor(() -> screen.isInstance(ControllerStack.getInstance().peek()));
    }
}
