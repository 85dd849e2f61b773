package com.elmetia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.activity.CommunityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's way to run the start Activity under Robolectric against the community
 * server that the elmetia.server property (or the elmetia_server string) names. It follows the
 * steps of the "steps" property, separated by ";": "tap TEXT-OR-ID", "type ID=TEXT", "tab N",
 * "back", "wait SECONDS", "show"; it prints the screen at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private CommunityActivity activity;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        settle(1);
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            String[] verb = step.split(" ", 2);
            String arg = verb.length > 1 ? verb[1] : "";
            if (verb[0].equals("tap")) {
                find(arg).performClick();
            } else if (verb[0].equals("type")) {
                ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
            } else if (verb[0].equals("tab")) {
                ((ViewGroup) activity.findViewById(com.elmetia.res.R.id.kt_main_tabbar)).getChildAt(Integer.parseInt(arg)).performClick();
            } else if (verb[0].equals("back")) {
                activity.onBackPressed();
            } else if (verb[0].equals("wait")) {
                settle(Integer.parseInt(arg));
            } else if (verb[0].equals("show")) {
                show();
            }
            settle(1);
        }
        show();
    }

    private View find(String textOrId) {
        View root = activity.getWindow().getDecorView();
        if (!Host.withText(root, textOrId).isEmpty()) {
            return Host.withText(root, textOrId).get(0);
        }
        int id = activity.getResources().getIdentifier(textOrId, "id", activity.getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("Nothing shows " + textOrId);
        }
        return view;
    }

    private void settle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            Host.idle();
            Thread.sleep(50);
        }
    }

    private void show() {
        System.out.println(Host.dump(activity.getWindow().getDecorView()));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
