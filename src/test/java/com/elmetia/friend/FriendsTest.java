/*
 * Exercises friendship requests, friend lists, friend event notices and a friends leaderboard
 * against the test host, switching between signed-in test users by phone number. send turns a
 * callback request into a blocking call by waiting for the reply's success flag. friends and
 * requests build on send, and befriend links two users through a request and an acceptance. Each
 * test ends by finishing the host.
 */
package com.elmetia.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.Host;
import com.elmetia.activity.CommunityActivity;
import com.elmetia.core.AppContext;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.leaderboard.LeaderboardService;
import com.elmetia.model.AccountState;
import com.elmetia.model.FriendRequestItem;
import com.elmetia.model.FriendRequestResult;
import com.elmetia.model.FriendshipAccepted;
import com.elmetia.model.FriendshipStatus;
import com.elmetia.model.LeaderboardItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    /**
     * Sends the request and waits for its reply: success, result, error.
     */
    private static Object[] send(Consumer<KTNetRequestListener> request) {
        // Slot 0 is written last, so once the wait sees it set, the result and the error are
        // already in place.
        final Object[] reply = new Object[3];
        request.accept((r, ok, result, error) -> {
            reply[1] = result;
            reply[2] = error;
            reply[0] = ok;
        });
        Host.waitFor(() -> reply[0] != null);
        return reply;
    }

    /**
     * Collects the ids of a page of profiles, keeping their order.
     */
    private static ArrayList<String> ids(Pagination users) {
        ArrayList<String> ids = new ArrayList<String>();
        for (Object user : users.getItems()) {
            ids.add(((UserProfile) user).userId);
        }
        return ids;
    }

    private static List<String> friends() {
        return ids((Pagination) send(l -> FriendApi.listFriends(l))[1]);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<FriendRequestItem> requests() {
        return ((Pagination) send(l -> FriendApi.listFriendRequests(0, 20, 0, l))[1]).getItems();
    }

    /**
     * The second user sends the first a request, which the first accepts; the first stays signed in.
     */
    private static void befriend(String phone, String otherPhone) {
        // Both users sign in first so each has an id; the last sign-in leaves the second user
        // active to send the request.
        String userId = Host.signIn(phone).userId;
        String otherId = Host.signIn(otherPhone).userId;
        send(l -> FriendApi.requestFriendship(userId, l));
        // Switching back makes the first user the one who accepts, and that user stays signed in
        // afterwards.
        Host.signIn(phone);
        send(l -> FriendApi.acceptFriendRequest(otherId, l));
    }

    @Test
    public void anAcceptedRequestMakesFriendsUntilOneRemovesTheOther() throws Exception {
        Host.start();
        UserProfile b = Host.signIn("13900000402");
        UserProfile a = Host.signIn("13900000401");
        // The first user, signed in last, requests the second; one request is expected to be
        // added, and the friendship status after it is expected to be 2.
        assertEquals(1, ((FriendRequestResult) send(l -> FriendApi.requestFriendship(b.userId, l))[1]).addedCount);
        assertEquals(2, ((FriendshipStatus) send(l -> FriendApi.showFriendship(a.userId, b.userId, l))[1]).status);

        // Switch to the receiver to see and accept the pending request.
        Host.signIn("13900000402");
        FriendRequestItem request = requests().get(0);
        assertEquals(a.nickname, request.user.nickname);
        // Accepting returns the requester's id and empties the pending list; each side then sees
        // the other as its only friend.
        assertEquals(a.userId, ((FriendshipAccepted) send(l -> FriendApi.acceptFriendRequest(request.userId, l))[1]).userId);
        assertTrue(requests().isEmpty());
        assertEquals(List.of(a.userId), friends());
        Host.signIn("13900000401");
        assertEquals(List.of(b.userId), friends());

        Host.signIn("13900000402");
        // Either side removing the friendship empties both lists; only the success flag is checked
        // here.
        assertTrue((Boolean) send(l -> FriendApi.removeFriendship(a.userId, l))[0]);
        assertTrue(friends().isEmpty());
        Host.signIn("13900000401");
        assertTrue(friends().isEmpty());
    }

    @Test
    public void aGameAddsFriendsAndGetsThem() throws Exception {
        Host.start();
        Host.waitFor(AccountState::isAvailable);
        UserProfile c = Host.signIn("13900000413");
        UserProfile b = Host.signIn("13900000412");
        String a = Host.signIn("13900000411").userId;
        final Object[] added = new Object[3];
        KTFriendship.OnAddFriendsListener listener = (ok, count, error) -> {
            added[1] = count;
            added[2] = error;
            added[0] = ok;
        };
        // One id is given and one friend is added, so the count is 1.
        FriendManager.addFriends(new ArrayList<String>(List.of(b.userId)), listener);
        Host.waitFor(() -> added[0] != null);
        assertEquals(true, added[0]);
        assertEquals(1, added[1]);

        // Nobody hears the reply, and nothing fails.
        FriendManager.addFriends(new ArrayList<String>(List.of(c.userId)), null);
        // A second request to the same user adds nobody: a failure with the reason.
        added[0] = null;
        FriendManager.addFriends(new ArrayList<String>(List.of(b.userId)), listener);
        Host.waitFor(() -> added[0] != null);
        assertEquals(false, added[0]);
        assertEquals(AppContext.getContext().getString(R.string.add_friend_failed), ((KTError) added[2]).description);

        // The request sent without a listener should reach this user; the wait polls the pending
        // list until it shows.
        Host.signIn("13900000413");
        Host.waitFor(() -> !requests().isEmpty());
        Host.signIn("13900000412");
        // The second user accepts the first, so the first user's friend list holds only that user.
        send(l -> FriendApi.acceptFriendRequest(a, l));
        Host.signIn("13900000411");
        final ArrayList<KTUser> friends = new ArrayList<KTUser>();
        FriendManager.getFriends((ok, users, count, error) -> friends.addAll(users));
        Host.waitFor(() -> !friends.isEmpty());
        assertEquals(b.userId, friends.get(0).userId);
        assertEquals(b.nickname, friends.get(0).nickname);
    }

    @Test
    public void theFriendWatchReportsAChangeOnceTheWindowCloses() throws Exception {
        final int[] messages = new int[1];
        // Registered before the window starts; each message counts one friend change reported.
        FriendManager.observeFriendEvents(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages[0]++;
            }
        });
        CommunityActivity window = Host.start().get();
        // A friend deletion while the window is open is expected to send no message yet.
        NotificationCenter.post("com.elmetia.notification.friend.delete");
        Host.idle();
        assertEquals(0, messages[0]);
        // Closing the window is what releases the single report of the change.
        window.onBackPressed();
        Host.finish();
        Host.waitFor(() -> messages[0] == 1);
    }

    /**
     * Reports a score on the shared board and waits for the reply, whether it succeeds or fails.
     */
    private static void report(long score) {
        final Object[] reported = new Object[1];
        LeaderboardService.reportScore("friends-speed", score, (ok, id, s, error) -> reported[0] = ok);
        Host.waitFor(() -> reported[0] != null);
    }

    @Test
    public void theFriendsLeaderboardRanksOnlyTheUserAndTheFriends() throws Exception {
        Host.start();
        // This user scores 500, the highest, but is never befriended and so must not be ranked.
        Host.signIn("13900000423");
        report(500);
        // befriend leaves the first user signed in, so 100 is that user's score and the friend's
        // 200 follows.
        befriend("13900000421", "13900000422");
        report(100);
        Host.signIn("13900000422");
        report(200);

        String me = Host.signIn("13900000421").userId;
        final KTLeaderboardPaginator[] page = new KTLeaderboardPaginator[1];
        LeaderboardService.getFriendsLeaderboard("friends-speed", 0, 10, (ok, id, paginator, error) -> page[0] = paginator);
        Host.waitFor(() -> page[0] != null);
        // Only the user and the one friend count, so the total is 2, with the friend's 200 ranked
        // above the user's 100.
        assertEquals(2, page[0].getTotalCount());
        LeaderboardItem first = page[0].getItems().get(0);
        assertFalse(me.equals(first.userId));
        assertEquals(200, first.score);
        assertEquals(me, page[0].getItems().get(1).userId);
    }
}
