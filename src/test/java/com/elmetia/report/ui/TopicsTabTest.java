/*
 * Runs the start screen's topics tab. Topics and friendships are seeded through the API with send.
 * The host is then finished and restarted so the tab loads them, and tap drives the tab by its
 * visible text.
 */
package com.elmetia.report.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.Host;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.report.api.NetApi;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * The start's topics tab: the topics of a category, and the friends' activity.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsTabTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    /**
     * The request runs with a listener that marks it done on any outcome, success or not, and the
     * wait holds until then; the Integer the request returns is ignored.
     */
    private static void send(Function<KTNetRequestListener, Integer> request) {
        final boolean[] done = new boolean[1];
        request.apply((r, ok, result, error) -> done[0] = true);
        Host.waitFor(() -> done[0]);
    }

    /**
     * Clicks the view that shows the word, or the nearest of its parents that hears clicks.
     */
    private static void tap(View root, String word) {
        View view = Host.withText(root, word).get(0);
        // Labels are often plain texts inside clickable rows, so the walk climbs to the first
        // parent that has a listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.idle();
    }

    private static TopicMainController topicsTab() throws Exception {
        // A fresh start is opened and the tab is reached by its 'Topics' label on the decor view.
        View window = Host.start().get().getWindow().getDecorView();
        tap(window, "Topics");
        Host.waitFor(() -> ControllerStack.getInstance().peek() instanceof TopicMainController);
        return (TopicMainController) ControllerStack.getInstance().peek();
    }

    @Test
    public void showsTheTopicsAndAnotherCategoryWithItsName() throws Exception {
        Host.start();
        Host.signIn("13900000701");
        send(l -> NetApi.publishTopic("Tab topic in General", 1, new ArrayList<byte[]>(), l));
        send(l -> NetApi.publishTopic("Tab topic in Guides", 2, new ArrayList<byte[]>(), l));
        // Finishing here makes the tab's next start load the two topics fresh.
        Host.finish();

        TopicMainController tab = topicsTab();
        Host.waitFor(() -> Host.shows(tab.getView(), "Tab topic in General"));

        tap(tab.getView(), "All");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the picker is the Guides category: its name then shows, and its list lacks the
        // General topic.
        shadowOf(picker).clickOnItem(1);
        Host.waitFor(() -> Host.shows(tab.getView(), "Guides") && !Host.shows(tab.getView(), "Tab topic in General"));
        assertTrue(Host.shows(tab.getView(), "Tab topic in Guides"));
    }

    @Test
    public void theSecondTabAsksToSignInThenShowsTheFriendsActivity() throws Exception {
        Host.start();
        LoginManager.clearCurrentUser();
        TopicMainController tab = topicsTab();
        String activity = tab.getView().getContext().getString(R.string.ktuimp_bar_add);
        tap(tab.getView(), activity);
        // Signed out, the friends' activity tab shows the chat login prompt.
        Host.waitFor(() -> Host.shows(tab.getView(), tab.getView().getContext().getString(R.string.kryptanium_login_prompt_chat)));
        Host.finish();

        // signIn returns the player; two players become friends, one asking and the other
        // accepting, before the friend publishes.
        String friendId = Host.signIn("13900000702").userId;
        String meId = Host.signIn("13900000703").userId;
        send(l -> FriendApi.requestFriendship(friendId, l));
        Host.signIn("13900000702");
        send(l -> FriendApi.acceptFriendRequest(meId, l));
        send(l -> NetApi.publishTopic("News from a friend", 1, new ArrayList<byte[]>(), l));
        Host.signIn("13900000703");
        TopicMainController signedIn = topicsTab();
        tap(signedIn.getView(), activity);
        // The friend's topic appears in the activity feed as a 'posted a topic' line.
        Host.waitFor(() -> Host.dump(signedIn.getView()).contains("posted a topic: News from a friend"));
    }
}
