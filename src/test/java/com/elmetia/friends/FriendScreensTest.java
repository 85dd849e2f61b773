/*
 * Drives the friend screens end to end against a started host: recommendations, the nearby search,
 * the friends' activity feed and friends found through an SNS. Each test starts the host with
 * start() and signs users in one after another through Host.signIn, so the user signed in last is
 * the one who acts. It then pushes a screen and reads its list through rows() and row(). The
 * static helpers status() and send() turn callback requests into blocking calls by storing the
 * reply in a small array and waiting on it, and FriendsTabTest reuses row, send and status.
 */
package com.elmetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.SpannedString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.plugin.sns.KTSNSUser;
import com.elmetia.Host;
import com.elmetia.account.login.AccountLoginController;
import com.elmetia.activity.CommunityActivity;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountState;
import com.elmetia.model.FriendshipStatus;
import com.elmetia.model.UserProfile;
import com.elmetia.profile.UserProfileController;
import com.elmetia.report.api.NetApi;
import com.elmetia.report.ui.TopicDetailPage;
import com.elmetia.res.R;
import com.elmetia.widget.Controller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest {
    /**
     * Set by start(), which each test calls first; screens built later need it as their activity.
     */
    private CommunityActivity activity;

    @After
    public void tearDown() {
        // JUnit runs this after every test, whether it passed or failed.
        Host.finish();
    }

    private void start() throws Exception {
        // Keeps the started activity, then waits until the account state is available, so later
        // sign-ins and screens run only after that.
        activity = Host.start().get();
        Host.waitFor(AccountState::isAvailable);
    }

    private static Controller top() {
        // The screen at the top of the controller stack; tests compare it to see where a click
        // led.
        return ControllerStack.getInstance().peek();
    }

    /**
     * The rows of a screen's list, once it has them.
     */
    static ListAdapter rows(BaseController screen, int listId) {
        // The list is looked up once, and only the adapter is waited for; the adapter read after
        // the wait is the one returned.
        ListView list = screen.getView().findViewById(listId);
        Host.waitFor(() -> ListAdapter.from(list) != null);
        return ListAdapter.from(list);
    }

    /**
     * The view of the row whose user has this id, as the list shows it, or null.
     */
    static View row(ListAdapter rows, String userId) {
        for (int i = 0; i < rows.getCount(); i++) {
            // Every item's data is cast to UserProfile, so the list must hold only user rows. The
            // argument's equals is called, so a null id throws rather than matching, and the first
            // match wins.
            if (userId.equals(((UserProfile) ((ListItem) rows.getItem(i)).getData()).userId)) {
                // A fresh row view is built from the adapter with no view to reuse, so it shows
                // the item's current state rather than a child already on screen.
                return rows.getView(i, null, null);
            }
        }
        return null;
    }

    /**
     * What the server says of the friendship of two users.
     */
    static int status(String source, String target) {
        // A one-slot array, because the lambda cannot assign a local; the wait ends only once a
        // non-null result has been stored.
        final FriendshipStatus[] status = new FriendshipStatus[1];
        FriendApi.showFriendship(source, target, (r, ok, result, error) -> status[0] = (FriendshipStatus) result);
        Host.waitFor(() -> status[0] != null);
        // The raw status number is returned, for tests to compare with the values they expect.
        return status[0].status;
    }

    /**
     * Waits for the reply of a request: its result.
     */
    static Object send(Consumer<KTNetRequestListener> request) {
        // Slot 0 holds the success flag and slot 1 the result.
        final Object[] reply = new Object[2];
        request.accept((r, ok, result, error) -> {
            // The result is stored before the flag because the wait watches only the flag; a false
            // flag also ends the wait, and only the result is returned.
            reply[1] = result;
            reply[0] = ok;
        });
        Host.waitFor(() -> reply[0] != null);
        return reply[1];
    }

    @Test
    public void recommendationsLeaveOutThoseAskedAndSkippingAsksNobody() throws Exception {
        start();
        // Three users are signed in in turn; a, signed in last, acts for the rest of the test.
        UserProfile c = Host.signIn("13908000003");
        UserProfile b = Host.signIn("13908000002");
        String a = Host.signIn("13908000001").userId;
        // a asks b before the screen opens, so b must be left out of the recommendations while c,
        // never asked, stays in.
        send(l -> FriendApi.requestFriendship(b.userId, l));
        RecommendFriendsFragment page = new RecommendFriendsFragment(activity, null);
        Host.push(page);
        ListAdapter rows = rows(page, R.id.recommend_list);
        assertTrue(row(rows, b.userId) == null && row(rows, c.userId) != null);
        // Here the send button starts enabled, unlike the nearby screen's.
        assertTrue(page.getView().findViewById(R.id.send_requests_button).isEnabled());
        // The right title button skips the recommendations: the page leaves the top, and a's
        // status toward c stays 0.
        page.getView().findViewById(R.id.right_button).performClick();
        Host.idle();
        assertTrue(top() != page);
        assertEquals(0, status(a, c.userId));
    }

    /**
     * Pushes a nearby screen, agrees in its dialog, then feeds the device a fix at the given point
     * and waits for the result list. The dialog must be answered before the fix is simulated.
     */
    private NearbyFriendController nearby(ShadowLocationManager device, double longitude, double latitude) {
        NearbyFriendController page = new NearbyFriendController(activity, null);
        Host.push(page);
        // The latest dialog is the one this screen just showed; its positive button is the
        // player's agreement.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(longitude);
        here.setLatitude(latitude);
        device.simulateLocation(here);
        // Only waits for the list's adapter; callers read the adapter again themselves.
        rows(page, R.id.kt_nearby_list);
        return page;
    }

    @Test
    public void playersNearbyAreFoundWhereTheDeviceIsOnceThePlayerAgrees() throws Exception {
        start();
        // The coarse location permission and an enabled GPS provider let the screen receive the
        // simulated fixes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager device = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        UserProfile b = Host.signIn("13908000012");
        // b searches first at one point and closes the page; a then searches 0.01 degree of
        // longitude away and finds b in the list.
        nearby(device, 116.40, 39.90).backInHorizontal(activity);
        String a = Host.signIn("13908000011").userId;
        NearbyFriendController page = nearby(device, 116.41, 39.90);
        ListAdapter rows = ListAdapter.from(page.getView().findViewById(R.id.kt_nearby_list));
        View send = page.getView().findViewById(R.id.kt_send_request_button);
        // No row is checked yet, so send is off.
        assertFalse(send.isEnabled());
        ((CheckBox) row(rows, b.userId).findViewById(R.id.user_item_check)).setChecked(true);
        send.performClick();
        // The sent toast marks that the request went out; the wait compares with the resource
        // string, not a fixed text.
        Host.waitFor(() -> activity.getString(R.string.friend_request_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The row is built again from the adapter, so its visible sent marker comes from the
        // item's state after sending.
        assertEquals(View.VISIBLE, row(rows, b.userId).findViewById(R.id.user_item_sent).getVisibility());
        // The only checked row is now sent, so send is off again.
        assertFalse(send.isEnabled());
        // After the request, a's status toward b reads 2.
        assertEquals(2, status(a, b.userId));

        // The player agreed once: the next search asks no more.
        page.backInHorizontal(activity);
        // The dialog shown for the first search, kept for comparison.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        NearbyFriendController again = new NearbyFriendController(activity, null);
        Host.push(again);
        // The same dialog instance means the second screen showed no new one.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        // Closed before a fix, the screen no longer listens for one.
        again.backInHorizontal(activity);
        // The close is allowed to finish before checking that no location listener is left.
        Host.idle();
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theFriendsActivityShowsWhatFriendsDidAndOpensTheFriendOrTheTopic() throws Exception {
        start();
        // Signed out, the entry route shows a login prompt, and its button opens the account
        // login.
        LoginManager.clearCurrentUser();
        // The controller stack is passed as both constructor arguments.
        FriendsEntryController entry = new FriendsEntryController(ControllerStack.getInstance(), ControllerStack.getInstance());
        // startRoute is called again after each change of user or data, and each call picks the
        // screen anew.
        entry.startRoute();
        Host.idle();
        assertTrue(Host.shows(top().getView(), activity.getString(R.string.kryptanium_login_prompt_chat)));
        top().getView().findViewById(R.id.kryptanium_btnLogin).performClick();
        Host.idle();
        assertTrue(top() instanceof AccountLoginController);

        // Signed in with no friends, the route leads to the recommendations.
        String a = Host.signIn("13908000021").userId;
        entry.startRoute();
        Host.waitFor(() -> top() instanceof RecommendFriendsFragment);
        UserProfile b = Host.signIn("13908000022");
        // b asks a, then posts a topic whose title the clock makes unique, so only this topic can
        // match it.
        send(l -> FriendApi.requestFriendship(a, l));
        String title = "Meet at the bridge " + System.nanoTime();
        send(l -> NetApi.publishTopic(title, 1, new ArrayList<byte[]>(), l));
        // a signs back in and accepts b, so b's actions reach a's feed.
        Host.signIn("13908000021");
        send(l -> FriendApi.acceptFriendRequest(b.userId, l));
        entry.startRoute();
        // Now that a has a friend, the route leads to the topic list.
        Host.waitFor(() -> top() instanceof TopicListController);
        // Two rows: index 1 is b's topic post and index 0 is the row whose name is clicked below.
        Host.waitFor(() -> rows((BaseController) top(), R.id.kt_listview).getCount() == 2);
        ListAdapter actions = rows((BaseController) top(), R.id.kt_listview);
        View posted = actions.getView(1, null, null);
        // The post's text is b's nickname, fixed words and the title.
        assertEquals(b.nickname + " posted a topic: " + title, ((TextView) posted.findViewById(R.id.user_item_info)).getText().toString());
        posted.performClick();
        Host.idle();
        assertTrue(top() instanceof TopicDetailPage);
        Host.waitFor(() -> Host.shows(top().getView(), title));
        // Back to the list before using the row built earlier.
        activity.onBackPressed();
        actions.getView(0, null, null).findViewById(R.id.user_item_name).performClick();
        Host.idle();
        assertTrue(top() instanceof UserProfileController);

        // A full page, then an empty one: the earlier rows stay, and no empty view over them.
        Host.signIn("13908000022");
        // b posts 28 more topics; with the two earlier rows the list reaches 30.
        for (int i = 0; i < 28; i++) {
            send(l -> NetApi.publishTopic(title, 1, new ArrayList<byte[]>(), l));
        }
        Host.signIn("13908000021");
        entry.startRoute();
        Host.waitFor(() -> top() instanceof TopicListController && rows((BaseController) top(), R.id.kt_listview).getCount() == 30);
        ListView list = top().getView().findViewById(R.id.kt_listview);
        // The last row, index 29, is selected; the wait holds until the footer is gone, and then
        // the empty view must still be hidden.
        list.setSelection(29);
        Host.waitFor(() -> list.getFooterViewsCount() == 0);
        assertFalse(top().getView().findViewById(R.id.kt_chat_empty_view).isShown());
    }

    @Test
    public void snsFriendsWhoPlayAreAddedAndTheOthersInvited() throws Exception {
        start();
        String player = "sns" + System.nanoTime();
        // A unique player id is stored under "player" before the SNS login; the user that login
        // signs in is b.
        activity.getSharedPreferences("standin_sns", Context.MODE_PRIVATE).edit().putString("player", player).commit();
        final Object[] done = new Object[1];
        LoginManager.loginWithSns("standin-sns", (ok, user, error) -> done[0] = ok);
        Host.waitFor(() -> done[0] != null);
        UserProfile b = LoginManager.getCurrentUser();
        String a = Host.signIn("13908000031").userId;
        // KTSNS.friends is static, so it is cleared first; its one entry has an id no one signed
        // in with, so none of the SNS friends plays yet.
        KTSNS.friends.clear();
        KTSNS.friends.add(new KTSNSUser("nobody" + player, "Carol"));
        AddFriendController add = new AddFriendController(activity, null);
        Host.push(add);
        TextView sns = add.getView().findViewById(R.id.add_friend_sns);
        // The add-friend entry names the SNS.
        assertEquals("Friends on Stand-in SNS", sns.getText().toString());
        sns.performClick();
        Host.waitFor(() -> top() instanceof SnsFriendsFragment);
        Host.waitFor(() -> Host.shows(top().getView(), "None of your Stand-in SNS friends plays yet."));
        // With no friend playing, the page offers an invite; the invite is checked through the
        // KTSNS log, which must carry the current user's nickname.
        top().getView().findViewById(R.id.sns_invite_button).performClick();
        Host.idle();
        assertTrue(ShadowLog.getLogsForTag("KTSNS").stream().anyMatch(log -> log.msg.contains("I am " + LoginManager.getCurrentUser().nickname)));
        // Back to the add-friend page, whose sns view is clicked again below.
        activity.onBackPressed();

        // b's SNS player id joins the friends, so b now shows as a friend who plays.
        KTSNS.friends.add(new KTSNSUser(player, "Bob"));
        // A game whose label is styled text.
        activity.getApplicationInfo().nonLocalizedLabel = new SpannedString("ElmeTia");
        sns.performClick();
        Host.waitFor(() -> top() instanceof SnsFriendsFragment);
        SnsFriendsFragment page = (SnsFriendsFragment) top();
        // The heading shows the app label as plain text even though the label is styled.
        Host.waitFor(() -> Host.shows(page.getView(), "Your friends who play ElmeTia"));
        View bob = row(rows(page, R.id.sns_friends_list), b.userId);
        // The row's info line shows b's name on the SNS, not b's nickname.
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.user_item_info)).getText().toString());
        bob.findViewById(R.id.user_item_action).performClick();
        // The action button sends the request; the test waits on the server's status rather than
        // on the screen.
        Host.waitFor(() -> status(a, b.userId) == 2);
        // A row built again after the request shows the sent marker.
        assertEquals(View.VISIBLE, row(rows(page, R.id.sns_friends_list), b.userId).findViewById(R.id.user_item_sent).getVisibility());
    }
}
