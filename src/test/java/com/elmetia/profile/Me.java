package com.elmetia.profile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.Host;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.login.LoginManager;
import com.elmetia.res.R;

/**
 * What the me tab's tests share: the start with the me tab open, the screen on top, its views.
 */
class Me {
    /**
     * Starts the window, signs out unless the phone number of a user is given, who is signed in
     * then; waits for the tab bar and taps the me tab.
     */
    static Activity openTab(String phone) throws Exception {
        Activity activity = Host.start().get();
        LoginManager.clearCurrentUser();
        if (phone != null) {
            Host.signIn(phone);
        }
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.kt_main_tabbar);
        Host.waitFor(() -> tabs.getChildCount() > 0);
        View me = (View) Host.withText(tabs, activity.getString(R.string.kt_tab_me)).get(0).getParent();
        me.performClick();
        Host.idle();
        return activity;
    }

    static BaseController top() {
        return (BaseController) ControllerStack.getInstance().peek();
    }

    static View find(int id) {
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
        Host.idle();
    }

    /**
     * Waits until a screen of the class is on top.
     */
    static void waitFor(Class<?> screen) {
        Host.waitFor(() -> screen.isInstance(ControllerStack.getInstance().peek()));
    }
}
