/*
 * Drives the start notice inside a Robolectric host. The first test follows a guest through the
 * newest notice: its reward is claimed by signing in inside the dialog, back steps out, and the
 * message notifier runs afterwards. The second test opens a deep-link notice over a trimmed player
 * set and checks that its link reaches the game's listener. Both tests share the observer field
 * and the static NoticeManager state, which tearDown removes or resets so that none of it carries
 * into the next test.
 */
package com.elmetia.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.Host;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.MessageNotifier;
import com.elmetia.core.RewardManager;
import com.elmetia.core.SettingsStore;
import com.elmetia.login.LoginManager;
import com.elmetia.model.MessageItem;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;
import com.elmetia.widget.HorizontalListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    /**
     * Kept as a field so that tearDown can unregister it even when a test fails midway.
     */
    private Observer observer;

    @After
    public void tearDown() {
        NotificationCenter.removeObserver(observer);
        NoticeManager.closeNotice();
        // Reset because the deep-link test installs a listener on these shared settings.
        NoticeManager.settings.deepLinkListener = null;
        Host.finish();
    }

    /**
     * A guest's start shows the newest notice; its reward waits for a sign-in in the notice, then
     * reaches the game; back steps out of the sign-in, and back closes the notice. The notifier
     * then lights the red dot for the user's new messages, once.
     */
    @Test
    public void theStartShowsTheNewestNoticeWhoseRewardIsClaimedAfterSignIn() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        LoginManager.clearCurrentUser();
        Host.start();
        Host.waitFor(() -> NoticeManager.noticeDialog != null);
        // Registers the account that the in-notice sign-in uses later, then clears the current
        // user so the notice still treats the player as a guest.
        Host.signIn("13955560001");
        LoginManager.clearCurrentUser();
        // Emptied so that the reward checks see only what this sign-in delivers.
        RewardManager.pendingRewards.clear();
        int[] received = new int[1];
        observer = (o, n) -> received[0]++;
        NotificationCenter.addObserver(observer, RewardManager.REWARDS_RECEIVED);
        View notice = NoticeManager.noticeDialog.getWindow().getDecorView();
        assertTrue(Host.shows(notice, "Launch week gift"));
        assertTrue(Host.shows(notice, "Every player gets 3 gems this week."));
        assertEquals(View.VISIBLE, notice.findViewById(R.id.notice_picture).getVisibility());
        // Cleared here so that the later wait on flag 1 is met only by a message arriving after
        // this point.
        SettingsStore.setFlag(1, false);

        Host.withText(notice, "Get gems").get(0).performClick();
        Host.idle();
        NoticeDialog dialog = NoticeManager.noticeDialog;
        // Back from the reward step returns to the notice body instead of closing the dialog, as
        // the next check shows.
        dialog.onBackPressed();
        assertTrue(Host.shows(notice, "Every player gets 3 gems this week."));
        Host.withText(notice, "Get gems").get(0).performClick();
        Host.idle();
        notice.findViewById(R.id.account_other).performClick();
        Host.idle();
        notice.findViewById(R.id.kt_account_loginwithexist_account).performClick();
        Host.idle();
        ((TextView) notice.findViewById(R.id.kt_account_login_phone)).setText("13955560001");
        ((TextView) notice.findViewById(R.id.kt_account_login_password)).setText("secret1");
        notice.findViewById(R.id.kt_account_login_phone_submit).performClick();
        // The observer counts REWARDS_RECEIVED posts, so waiting for exactly one shows the reward
        // arrives once the sign-in completes.
        Host.waitFor(() -> received[0] == 1);
        assertEquals("gem", RewardManager.pendingRewards.get(0).id);
        assertEquals(3, RewardManager.pendingRewards.get(0).count);
        Host.waitFor(() -> notice.findViewById(R.id.notice_submit_ok_layout).getVisibility() == View.VISIBLE);

        Host.waitFor(() -> SettingsStore.hasNewMessage(1));
        // Cleared again before the notifier starts, so that flag 1 staying false a second later
        // shows the notifier does not light the dot a second time for the same messages.
        SettingsStore.setFlag(1, false);
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        MessageNotifier.getInstance().start();
        // Waits a fixed second instead of a condition, because the check that follows is negative
        // and needs the notifier to have had time to act.
        long end = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(SettingsStore.hasNewMessage(1));
        assertTrue(NoticeManager.noticeDialog == null);
    }

    /**
     * A deep link notice hands its link to the game, closes the community and tells the game's
     * listener; under it, random players with a head image.
     */
    @Test
    public void aDeepLinkNoticeReachesTheGamesListener() throws Exception {
        Activity activity = Host.start().get();
        UserProfile user = Host.signIn("13955560002");
        byte[] head = Files.readAllBytes(Paths.get("src/main/res/drawable/default_avatar.png"));
        boolean[] done = new boolean[1];
        // Uploads a head image for this player; the wait also needs the start notice to have
        // appeared.
        AccountApi.updateProfile(user, null, head, (r, ok, result, error) -> done[0] = ok);
        Host.waitFor(() -> done[0] && NoticeManager.noticeDialog != null);
        // Closes the start notice so that showNotice opens the deep-link notice in a new dialog.
        NoticeManager.closeNotice();
        MessageItem deepLink = RewardManager.notices.stream().filter(n -> "deeplink".equals(n.type)).findFirst().get();
        boolean[] heard = new boolean[1];
        NoticeManager.settings.deepLinkListener = context -> heard[0] = true;
        // The stand-in picks its players at random among all its users, most of them without a
        // head image after a full run: only this player stays while the notice draws them.
        Field field = Class.forName("standin.Accounts").getDeclaredField("users");
        field.setAccessible(true);
        Map<String, Object> users = (Map<String, Object>) field.get(null);
        // Copy of every entry, so that the finally block can restore the map whether or not the
        // gallery fills.
        Map<String, Object> all = new HashMap<String, Object>(users);
        users.keySet().retainAll(Collections.singleton(user.userId));
        NoticeManager.showNotice(deepLink);
        NoticeDialog dialog = NoticeManager.noticeDialog;
        View notice = dialog.getWindow().getDecorView();
        HorizontalListView players = notice.findViewById(R.id.notice_player_gallery);
        try {
            Host.waitFor(() -> players.getChildCount() > 0);
        } finally {
            users.putAll(all);
        }
        assertTrue(Host.shows(notice, "The dragon event"));
        // Loading the players leaves the same dialog in place.
        assertTrue(NoticeManager.noticeDialog == dialog);

        // Emptied so that index 0 is the link recorded by this click.
        RewardManager.pendingRedeems.clear();
        Host.withText(notice, "Go").get(0).performClick();
        Host.waitFor(() -> heard[0]);
        assertEquals("demogame://event/dragon", RewardManager.pendingRedeems.get(0));
        // Following the link finishes the activity as well as closing the notice dialog.
        assertTrue(activity.isFinishing());
        assertTrue(NoticeManager.noticeDialog == null);
        assertFalse(dialog.isShowing());
    }
}
