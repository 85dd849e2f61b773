package com.elmetia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.activity.CommunityActivity;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.res.R;
import com.elmetia.widget.Controller;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.elmetia.account.api.AccountApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CountryInfo;
import com.elmetia.model.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CommunityServer;

/**
 * What the tests share: the stand-in server started in-process on a free port, the start Activity
 * under Robolectric, waiting for replies, and finding views by their text.
 */
public class Host {
    /**
     * Shared by every test in the JVM: started once and never stopped here, so accounts registered
     * by one test stay on the server for the next.
     */
    public static CommunityServer server;
    private static ActivityController<CommunityActivity> activity;

    public static synchronized CommunityServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; getPort then gives the one actually bound.
            server = new CommunityServer(0).start();
        }
        // Set on every call, not only the first, so the property always names this server's port
        // when an Activity starts.
        System.setProperty("elmetia.server", "http://localhost:" + server.getPort() + "/");
        return server;
    }

    public static ActivityController<CommunityActivity> start() throws Exception {
        server();
        // setup() runs create, start, resume and makes the Activity visible, so its views exist
        // when this returns.
        activity = Robolectric.buildActivity(CommunityActivity.class).setup();
        // The tabs come with the settings; the first one then shows its screen.
        waitFor(() -> ((ViewGroup) activity.get().findViewById(R.id.kt_main_tabbar)).getChildCount() > 0);
        return activity;
    }

    /**
     * Closes the Activity that start opened, with the screens in it.
     */
    public static void finish() {
        if (activity != null) {
            // Lifecycle order matters: destroy before pause would be rejected by Robolectric.
            // Clearing the field makes a second finish a no-op and keeps waitFor from dumping a
            // dead window.
            activity.pause().stop().destroy();
            activity = null;
        }
    }

    public static void push(Controller controller) {
        // Pushes in the content view's context, then idles so the new screen is laid out before
        // the caller looks at it.
        ControllerStack.getInstance().push(ControllerStack.getInstance().getContentView().getContext(), controller, null, null);
        idle();
    }

    /**
     * Runs what the main thread has due, with the clock moved on by one frame so that views lay out.
     */
    public static void idle() {
        // 17 ms is about one frame at 60 Hz; the paused main looper only runs tasks whose time has
        // come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /**
     * Runs the main thread until the condition holds, failing after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time; the looper clock moves separately, by 17 ms per pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop; the dump shows which screen was up, or nothing
                // when no Activity is open.
                fail("timed out on a screen of\n" + (activity == null ? "" : dump(activity.get().getWindow().getDecorView())));
            }
            try {
                // A real sleep, so server replies on other threads can arrive and post to the main
                // thread.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the action and returns what the server printed in its log meanwhile.
     */
    public static String serverLog(Runnable action, BooleanSupplier done) {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The server runs in this process and prints to System.out, so swapping it captures the
        // server's lines; anything else printed meanwhile lands in the log too. Autoflush keeps
        // lines from being lost in the buffer.
        System.setOut(new PrintStream(log, true));
        try {
            action.run();
            waitFor(done);
        } finally {
            // Restored even when waitFor fails, so later output is not swallowed.
            System.setOut(out);
        }
        return log.toString();
    }

    /**
     * Registers the phone number with the code that the server prints, unless it is registered,
     * and signs in with it; password "secret1".
     */
    public static UserProfile signIn(String phone) {
        CountryInfo country = new CountryInfo();
        country.dialCode = "86";
        country.isoCode = "CN";
        // done[0] holds the callback's ok value; null means no reply yet. An array because lambdas
        // can only capture effectively final locals.
        final Object[] done = new Object[1];
        String log = serverLog(() -> AccountApi.requestVerifyCode("86", phone, 2, (r, ok, result, error) -> done[0] = ok),
                () -> done[0] != null);
        // The first six digits after ": " are taken as the code; with no match, group(1) throws
        // IllegalStateException.
        Matcher code = Pattern.compile(": (\\d{6})").matcher(log);
        code.find();
        done[0] = null;
        // done is set whatever ok is, so a registration that fails because the number exists still
        // goes on to sign in.
        AccountApi.registerByPhone("86", phone, "secret1", code.group(1), (r, ok, result, error) -> done[0] = ok);
        waitFor(() -> done[0] != null);
        done[0] = null;
        LoginManager.loginWithPhone(country, phone, "secret1", (ok, user, error) -> done[0] = ok);
        waitFor(() -> done[0] != null);
        return LoginManager.getCurrentUser();
    }

    /**
     * The shown views under root whose text is the given one.
     */
    public static ArrayList<TextView> withText(View root, String text) {
        // String.valueOf turns the CharSequence, possibly spanned, into a String so equals
        // compares text. The match is exact, with no trimming.
        return shown(root, view -> view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())), new ArrayList<TextView>());
    }

    public static boolean shows(View root, String text) {
        return !withText(root, text).isEmpty();
    }

    /**
     * The shown views under root, one a line, indented by depth: class, id and text.
     */
    public static String dump(View root) {
        StringBuilder out = new StringBuilder();
        dump(root, "", out);
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        // INVISIBLE and GONE views are both skipped, with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName()).append(" " + view.getWidth() + "x" + view.getHeight());
        // NO_ID is -1. Ids made at runtime have no entry name, and the lookup throws
        // Resources.NotFoundException, a RuntimeException; then the number is printed instead.
        if (view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }

    /**
     * Adds the shown views under view that match to found, and returns it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> ArrayList<T> shown(View view, Predicate<View> match, ArrayList<T> found) {
        // A null view adds nothing. A hidden parent stops the descent, so its children never count
        // even if they are VISIBLE themselves. The cast is unchecked: match must accept only views
        // of type T.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (match.test(view)) {
            found.add((T) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), match, found);
            }
        }
        return found;
    }
}
