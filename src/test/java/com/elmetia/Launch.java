package com.elmetia;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.activity.CommunityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Not a test: the README's way to run the start Activity under Robolectric against the community
 * server that the elmetia.server property (or the elmetia_server string) names. It follows the
 * steps of the "steps" property, separated by ";": "tap TEXT-OR-ID", "type ID=TEXT", "tab N",
 * "back", "wait SECONDS", "show"; it prints every window at the end, top first. As a finger would,
 * it looks in the top window first, taps the nearest clickable view at or above a shown match,
 * when it is enabled, or the list row that the match stands in, and sends back to the top window.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private CommunityActivity activity;

    @Test
    public void run() throws Exception {
        // Not Host.start: no server is started here, so the Activity talks to whatever server the
        // property or string names.
        activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        settle(1);
        // With no steps property, nothing runs and the windows are only printed.
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            // Splits at the first space only, so an argument may hold spaces, e.g. "tap Sign in".
            String[] verb = step.split(" ", 2);
            String arg = verb.length > 1 ? verb[1] : "";
            if (verb[0].equals("tap")) {
                tap(arg);
            } else if (verb[0].equals("type")) {
                ((TextView) find(arg.substring(0, arg.indexOf('='))).get(0)).setText(arg.substring(arg.indexOf('=') + 1));
            } else if (verb[0].equals("tab")) {
                ((ViewGroup) activity.findViewById(com.elmetia.res.R.id.kt_main_tabbar)).getChildAt(Integer.parseInt(arg)).performClick();
            } else if (verb[0].equals("back")) {
                // Sent to the top window, so an open dialog gets back before the Activity.
                View top = windows().get(0);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (verb[0].equals("wait")) {
                settle(Integer.parseInt(arg));
            } else if (verb[0].equals("show")) {
                show();
            }
            // Every step is followed by one "second" of settling.
            settle(1);
        }
        show();
    }

    /**
     * The application's windows (the Activity's, dialogs, popups), top first.
     */
    private static ArrayList<View> windows() {
        ArrayList<View> roots = new ArrayList<View>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            // Inserting at the front reverses the name order, so the root added last comes first.
            roots.add(0, WindowManagerGlobal.getInstance().getRootView(name));
        }
        return roots;
    }

    /**
     * The shown views with that text or id, those of the top window first.
     */
    private ArrayList<View> find(String textOrId) {
        // getIdentifier returns 0 when no id has that name; the id != 0 guard then keeps id
        // matching from picking up anything.
        int id = activity.getResources().getIdentifier(textOrId, "id", activity.getPackageName());
        ArrayList<View> found = new ArrayList<View>();
        for (View root : windows()) {
            found.addAll(Host.withText(root, textOrId));
            Host.shown(root, view -> id != 0 && view.getId() == id, found);
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("Nothing shows " + textOrId);
        }
        return found;
    }

    private void tap(String textOrId) {
        for (View view : find(textOrId)) {
            // Climbs to the nearest clickable ancestor. A list row is handed to its AdapterView as
            // an item click instead, since rows need not be clickable themselves.
            while (!view.isClickable() && view.getParent() instanceof View) {
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    return;
                }
                view = (View) view.getParent();
            }
            // A match with no enabled clickable ancestor is skipped, and the next match is tried.
            if (view.isClickable() && view.isEnabled()) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("Nothing enabled to tap at " + textOrId);
    }

    private void settle(int seconds) throws InterruptedException {
        // Each pass moves the looper 17 ms and sleeps 50 ms. So "wait 3" moves the looper clock 60
        // × 17 = 1020 ms and takes about 4 s of wall time.
        for (int i = 0; i < seconds * 20; i++) {
            Host.idle();
            Thread.sleep(50);
        }
    }

    private void show() {
        for (View root : windows()) {
            System.out.println(Host.dump(root));
        }
        // The latest toast of the whole run, not just one shown since the last step.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
