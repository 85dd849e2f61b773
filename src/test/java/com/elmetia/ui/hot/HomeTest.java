/*
 * Checks the home tab built by a restarted host. It covers topics and image topics from seeded
 * posts, the promoted games or, when there are none, the active players, and the message box dot.
 * Seeding runs through the API, then Host.finish and Host.start give a fresh home page that loads
 * it. Each gallery tap is checked by what it pushes onto the controller stack or starts.
 */
package com.elmetia.ui.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.Host;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.ApiRequests;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.login.LoginManager;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.msgbox.ui.MessageBoxPage;
import com.elmetia.notice.NoticeManager;
import com.elmetia.profile.UserProfileController;
import com.elmetia.report.api.NetApi;
import com.elmetia.report.ui.TopicDetailPage;
import com.elmetia.res.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @After
    public void tearDown() {
        // The notice is closed before the host so that none carries into the next test.
        NoticeManager.closeNotice();
        Host.finish();
    }

    /**
     * A new player's second start opens on the home tab: the topics, the image topics, the games,
     * and the red dot of the welcome messages; each opens its screen.
     */
    @Test
    public void theStartOpensOnTheHomeTabWithTopicsImagesGamesAndTheRedDot() throws Exception {
        Host.start();
        Host.signIn("13955570001");
        // The image is read from the project's resources, so the path is relative to the module
        // directory the tests run in.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/default_avatar.png"));
        // The first line of the text becomes the topic's title, as the image gallery check below
        // expects.
        publish("Dragon tactics\nHow to win", new ArrayList<byte[]>(Arrays.asList(image)));
        publish("Looking for a guild", new ArrayList<byte[]>());
        Host.finish();

        Activity activity = Host.start().get();
        View root = activity.getWindow().getDecorView();
        Host.waitFor(() -> Host.shows(root, "Star Racer") && Host.shows(root, "Looking for a guild"));
        assertTrue(Host.shows(root, "Games for you"));
        AdapterView<?> images = root.findViewById(R.id.hotpage_image_gallery);
        assertEquals("Dragon tactics", ((TopicDetailModel) ((ListItem) images.getAdapter().getItem(0)).getData()).title);
        // The red dot is waited for rather than assumed on first layout.
        Host.waitFor(() -> root.findViewById(R.id.hotpage_msg_hint).getVisibility() == View.VISIBLE);

        AdapterView<?> topics = root.findViewById(R.id.hotpage_topic_gallery);
        topics.performItemClick(null, 0, 0);
        Host.idle();
        assertTrue(ControllerStack.getInstance().peek() instanceof TopicDetailPage);
        // Going back returns to the home page before the next gallery is tried.
        ControllerStack.getInstance().back(activity);

        AdapterView<?> games = root.findViewById(R.id.hotpage_player_gallery);
        games.performItemClick(null, 0, 0);
        // A game item starts an outside activity with the game's page as its data.
        assertEquals("https://example.com/games/g1", shadowOf(activity).getNextStartedActivity().getDataString());

        root.findViewById(R.id.hotpage_msgbox).performClick();
        Host.idle();
        assertTrue(ControllerStack.getInstance().peek() instanceof MessageBoxPage);
        // Opening the message box hides the red dot.
        assertEquals(View.GONE, root.findViewById(R.id.hotpage_msg_hint).getVisibility());
    }

    /**
     * With no games to promote, the home page shows the active players, who open their profiles.
     */
    @Test
    public void withoutGamesTheHomePageShowsTheActivePlayers() throws Exception {
        // The server is brought up first so its game list can be swapped by reflection before the
        // home page asks for it.
        Host.server();
        Field games = Class.forName("standin.Games").getDeclaredField("games");
        games.setAccessible(true);
        Object all = games.get(null);
        // An empty games array makes the home page fall back to active players; the original is
        // kept in all for restoring.
        games.set(null, new JSONArray());
        try {
            Activity activity = Host.start().get();
            Host.signIn("13955570002");
            boolean[] done = new boolean[1];
            // The listener sets done on any outcome, so the wait ends even if the request fails.
            ApiRequests.listMessages(0, 15, (r, ok, result, error) -> done[0] = true);
            Host.waitFor(() -> done[0]);
            Host.finish();
            activity = Host.start().get();
            View root = activity.getWindow().getDecorView();
            // The current player's nickname among the active players shows that the list was
            // filled.
            Host.waitFor(() -> Host.shows(root, "Active players") && Host.shows(root, LoginManager.getCurrentUser().nickname));
            AdapterView<?> players = root.findViewById(R.id.hotpage_player_gallery);
            players.performItemClick(null, 0, 0);
            Host.idle();
            assertTrue(ControllerStack.getInstance().peek() instanceof UserProfileController);
            ControllerStack.getInstance().back(activity);

            // Games are restored before the created-topic notification, which makes the home page
            // reload and swap the players back for games.
            games.set(null, all);
            NotificationCenter.post("elmetia.notification.community.createdtopic");
            Host.waitFor(() -> Host.shows(root, "Star Racer") && !Host.shows(root, "Active players"));
        } finally {
            // Restoring again in finally keeps a failed assertion from leaving other tests with no
            // games.
            games.set(null, all);
        }
    }

    private static void publish(String text, ArrayList<byte[]> images) {
        boolean[] done = new boolean[1];
        // done takes ok, so the wait ends only on a successful publish.
        NetApi.publishTopic(text, 1, images, (r, ok, data, error) -> done[0] = ok);
        Host.waitFor(() -> done[0]);
    }
}
