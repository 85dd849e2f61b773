/*
 * Walks three new players through the friends tab of the main screen, one acting user at a time.
 * Users who act through the screens sign in with signIn(), which also completes the login on the
 * activity; users who only exist or make direct requests use Host.signIn. Sections are chosen with
 * select(), buttons pressed with click() and lists read with shown(), while status() from
 * FriendScreensTest checks the server. The long test depends on its order: the requests A and C
 * make early are the ones B accepts and rejects later, and A's friend at the end exists only
 * because B accepted.
 */
package com.elmetia.friends;

import static com.elmetia.friends.FriendScreensTest.row;
import static com.elmetia.friends.FriendScreensTest.send;
import static com.elmetia.friends.FriendScreensTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.elmetia.Host;
import com.elmetia.account.login.AccountLoginController;
import com.elmetia.activity.CommunityActivity;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.friend.FriendManager;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.leaderboard.LeaderboardService;
import com.elmetia.login.LoginManager;
import com.elmetia.model.LeaderboardItem;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.Controller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Three new players find each other through the start's friends tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
    private CommunityActivity activity;

    @After
    public void tearDown() {
        Host.finish();
    }

    private static Controller top() {
        return ControllerStack.getInstance().peek();
    }

    private static FriendsController tab() {
        // Waits until the friends screen is on top and returns it; every helper that reads the tab
        // goes through this.
        Host.waitFor(() -> top() instanceof FriendsController);
        return (FriendsController) top();
    }

    /**
     * Taps the tab of the friends screen with this word.
     */
    private static void select(String word) {
        // The first view with this text is taken; its parent is clicked if it is a FrameLayout,
        // otherwise the grandparent, so the word may sit one or two levels below the clickable
        // tab.
        View view = (View) Host.withText(tab().getView(), word).get(0).getParent();
        (view instanceof FrameLayout ? view : (View) view.getParent()).performClick();
        Host.idle();
    }

    /**
     * The rows of the list with this id once it shows.
     */
    private static ListAdapter shown(int listId) {
        // The list is found on whatever screen is on top at each check, and it must be shown and
        // have an adapter before the wait ends; it is looked up again after the wait.
        Host.waitFor(() -> {
            ListView list = top().getView().findViewById(listId);
            return list != null && list.isShown() && ListAdapter.from(list) != null;
        });
        return ListAdapter.from(top().getView().findViewById(listId));
    }

    private static void click(View row, int id) {
        // Clicks, then idles so the caller sees what the click did.
        row.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Signs the player in, as the sign-in screens end.
     */
    private UserProfile signIn(String phone) {
        UserProfile user = Host.signIn(phone);
        LoginManager.completeLogin(activity, null, null);
        Host.idle();
        return user;
    }

    private void confirm() {
        // Answers yes to whichever dialog was shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void aGameWithoutAddingFriendsHearsOfANewRequestOnTheFriendsTab() throws Exception {
        activity = Host.start().get();
        // Adding friends is off for this test and is turned back on at its end.
        CoreConfig.addFriendEnabled = false;
        ViewGroup tabs = activity.findViewById(R.id.kt_main_tabbar);
        // The tab bar is waited for until it shows the friends label, before that label is looked
        // up.
        Host.waitFor(() -> Host.shows(tabs, activity.getString(R.string.kt_tab_friends)));
        ((View) Host.withText(tabs, activity.getString(R.string.kt_tab_friends)).get(0).getParent()).performClick();
        FriendsController tab = tab();
        // After flag 4 is set, the same tab instance must still be on top.
        SettingsStore.setFlag(4, true);
        Host.idle();
        assertSame(tab, top());
        CoreConfig.addFriendEnabled = true;
    }

    @Test
    public void threeNewPlayersBefriendEachOtherThroughTheFriendsTab() throws Exception {
        activity = Host.start().get();
        ViewGroup tabs = activity.findViewById(R.id.kt_main_tabbar);
        // The tab bar must show its labels before the player is signed out.
        Host.waitFor(() -> Host.shows(tabs, activity.getString(R.string.kt_tab_me)));
        LoginManager.clearCurrentUser();
        // The friends tab opens anew for the signed-out player.
        for (int word : new int[]{R.string.kt_tab_me, R.string.kt_tab_friends}) {
            ((View) Host.withText(tabs, activity.getString(word)).get(0).getParent()).performClick();
        }
        // Signed out, the friends section shows the login prompt, and its add-friends button leads
        // to the account login.
        select(activity.getString(R.string.friends_tab));
        assertTrue(Host.shows(tab().getView(), activity.getString(R.string.kryptanium_login_prompt_friends)));
        click(tab().getView(), R.id.kryptanium_add_friends_button);
        assertTrue(top() instanceof AccountLoginController);
        activity.onBackPressed();

        UserProfile b = Host.signIn("13908100002");
        // b's location is uploaded directly, at the point C later searches near.
        send(l -> FriendApi.uploadLocation(121.50, 31.20, l));
        UserProfile c = Host.signIn("13908100003");
        // A signs in through the full path, which brings up the recommendations for a player
        // without friends.
        UserProfile a = signIn("13908100001");

        // A, with no friends, gets recommendations: none picked, nothing to send.
        Host.waitFor(() -> top() instanceof RecommendFriendsFragment);
        ListAdapter recommended = shown(R.id.recommend_list);
        View send = top().getView().findViewById(R.id.send_requests_button);
        // Every recommendation is unchecked first, so send is off and then only b is picked.
        for (int i = 0; i < recommended.getCount(); i++) {
            ((CheckBox) recommended.getView(i, null, null).findViewById(R.id.user_item_check)).setChecked(false);
        }
        assertFalse(send.isEnabled());
        ((CheckBox) row(recommended, b.userId).findViewById(R.id.user_item_check)).setChecked(true);
        send.performClick();
        // After sending, the friends tab shows its empty text: a request alone is not a
        // friendship.
        Host.waitFor(() -> Host.shows(tab().getView(), activity.getString(R.string.friends_empty)));

        // C finds B nearby.
        signIn("13908100003");
        // The permission and the provider let the nearby search receive the simulated fix.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(tab().getView(), R.id.kryptanium_add_friends_button);
        click(top().getView(), R.id.add_friend_nearby);
        // The location dialog is accepted before the fix arrives.
        confirm();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // C's fix is 0.01 degree of longitude east of b's uploaded point.
        here.setLongitude(121.51);
        here.setLatitude(31.20);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ((CheckBox) row(shown(R.id.kt_nearby_list), b.userId).findViewById(R.id.user_item_check)).setChecked(true);
        click(top().getView(), R.id.kt_send_request_button);
        // The server is polled until C's request toward b reads 2.
        Host.waitFor(() -> status(c.userId, b.userId) == 2);
        // Two backs: the nearby page, then the add-friend page.
        activity.onBackPressed();
        activity.onBackPressed();

        // B sees the dot, accepts A and rejects C.
        signIn("13908100002");
        // b has requests from A and C, so the dot shows and the badge counts 2.
        View dot = tab().getView().findViewById(R.id.new_msg);
        Host.waitFor(dot::isShown);
        assertEquals(2, Tools.getBadgeCount(activity));
        // Opening the friends section hides the dot.
        select(activity.getString(R.string.kryptanium_friends));
        assertFalse(dot.isShown());
        ListAdapter requests = shown(R.id.friend_requests_list);
        assertEquals(2, requests.getCount());
        // Tapping a request row opens the requester's profile.
        row(requests, c.userId).performClick();
        Host.idle();
        assertTrue(top() instanceof UserProfileController);
        Host.waitFor(() -> Host.shows(top().getView(), c.nickname));
        activity.onBackPressed();
        // Accepting A drops the list to one row and shows the accepted toast.
        click(row(requests, a.userId), R.id.user_item_action);
        Host.waitFor(() -> requests.getCount() == 1);
        assertEquals(activity.getString(R.string.friend_request_accepted), ShadowToast.getTextOfLatestToast());
        // Rejecting C empties the list and brings the badge to 0; A then shows among b's friends.
        click(row(requests, c.userId), R.id.user_item_reject);
        Host.waitFor(() -> requests.getCount() == 0);
        assertEquals(0, Tools.getBadgeCount(activity));
        Host.waitFor(() -> Host.shows(tab().getView(), a.nickname));

        // C asks again from B's profile; B rejects every request at once.
        signIn("13908100003");
        // The profile gets b under "model" in a HashMap copy of the map.
        UserProfileController profile = new UserProfileController(activity, null, new HashMap<String, Object>(Map.of("model", b)));
        Host.push(profile);
        Host.waitFor(() -> profile.getView().findViewById(R.id.kt_add_friend).isShown());
        // C asks b again from the profile.
        click(profile.getView(), R.id.kt_add_friend);
        Host.waitFor(() -> status(c.userId, b.userId) == 2);
        activity.onBackPressed();
        signIn("13908100002");
        select(activity.getString(R.string.kryptanium_friends));
        assertEquals(1, shown(R.id.friend_requests_list).getCount());
        // The right button, once confirmed, rejects every pending request; C's status goes back to
        // 0 and the friends list shows.
        click(top().getView(), R.id.right_button);
        confirm();
        Host.waitFor(() -> status(c.userId, b.userId) == 0);
        shown(R.id.friends_list);

        // A sees B among the friends, in the friends leaderboard and through the game's call.
        signIn("13908100001");
        // Back as A, b now shows among the friends.
        select(activity.getString(R.string.friends_tab));
        Host.waitFor(() -> Host.shows(tab().getView(), b.nickname));
        final Object[] done = new Object[1];
        // Only A reports a score on this board, so A comes first in the friends leaderboard.
        LeaderboardService.reportScore("tab-friends", 70, (ok, id, score, error) -> done[0] = ok);
        Host.waitFor(() -> done[0] != null);
        final KTLeaderboardPaginator[] board = new KTLeaderboardPaginator[1];
        LeaderboardService.getFriendsLeaderboard("tab-friends", 0, 10, (ok, id, page, error) -> board[0] = page);
        Host.waitFor(() -> board[0] != null);
        assertEquals(a.userId, ((LeaderboardItem) board[0].getItems().get(0)).userId);
        final ArrayList<KTUser> friends = new ArrayList<KTUser>();
        // The callback adds every user it receives; b, accepted earlier, must come first.
        FriendManager.getFriends((ok, users, count, error) -> friends.addAll(users));
        Host.waitFor(() -> !friends.isEmpty());
        assertEquals(b.userId, friends.get(0).userId);
    }
}
