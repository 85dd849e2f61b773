/*
 * Tests the message box page for a signed-in player and for a guest. The first test lists four
 * messages, reads one, claims its reward, refreshes, deletes one and clears the rest, counting
 * reward notifications with an observer. The second signs in through the account screens from the
 * empty box. tearDown removes the observer and restores the login and notice state the tests
 * change, and title() and bold() read rows on screen by child index.
 */
package com.elmetia.msgbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.Host;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.RewardManager;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountState;
import com.elmetia.notice.NoticeManager;
import com.elmetia.profile.AccountSettingsPage;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {
    /**
     * Kept in a field so tearDown can remove it from NotificationCenter.
     */
    private Observer observer;

    @After
    public void tearDown() {
        NotificationCenter.removeObserver(observer);
        CoreConfig.loginDisabled = false;
        NoticeManager.closeNotice();
        Host.finish();
    }

    /**
     * A new player's box: the welcome messages, newest first, read once listed; a row reads its
     * text, a reward reaches the game once, a message goes, and the rest are cleared.
     */
    @Test
    public void theBoxListsReadsClaimsDeletesAndClears() throws Exception {
        Activity activity = Host.start().get();
        Host.waitFor(AccountState::isAvailable);
        Host.signIn("13955580001");
        // Login is disabled for the rest of this test; tearDown turns it back on.
        CoreConfig.loginDisabled = true;
        // The pending list is static, so it is emptied before this test's reward is counted.
        RewardManager.pendingRewards.clear();
        int[] received = new int[1];
        observer = (o, n) -> received[0]++;
        NotificationCenter.addObserver(observer, RewardManager.REWARDS_RECEIVED);
        MessageBoxPage box = new MessageBoxPage(activity, null);
        Host.push(box);
        ListView list = box.getView().findViewById(R.id.message_list);
        // The wait holds until the adapter exists and has all four messages.
        Host.waitFor(() -> ListAdapter.from(list) != null && ListAdapter.from(list).getCount() == 4);
        assertEquals("A welcome gift", title(list, 0).getText().toString());
        // Row 1 is bold when first listed, so it is still unread.
        assertTrue(bold(list, 1));

        // getChildAt reads the rows on screen; clicking the fourth shows its text in a toast.
        list.getChildAt(3).performClick();
        Host.waitFor(() -> "Say hello in the topics and find friends to play with.".equals(ShadowToast.getTextOfLatestToast()));

        // The first Claim button is clicked; exactly one REWARDS_RECEIVED notice and the word
        // Claimed must follow.
        Host.withText(list, "Claim").get(0).performClick();
        Host.waitFor(() -> received[0] == 1 && Host.shows(list, "Claimed"));
        // The pending reward is 100 of "gold".
        assertEquals("gold", RewardManager.pendingRewards.get(0).id);
        assertEquals(100, RewardManager.pendingRewards.get(0).count);

        ListAdapter before = ListAdapter.from(list);
        // A refresh sets a new adapter; once at least four rows are on screen, row 1 is no longer
        // bold.
        box.onRefresh();
        Host.waitFor(() -> ListAdapter.from(list) != before && list.getChildCount() >= 4);
        assertFalse(bold(list, 1));

        // Deleting row 1 leaves three rows and shows a toast.
        list.getChildAt(1).findViewById(R.id.message_item_delete).performClick();
        Host.waitFor(() -> ListAdapter.from(list).getCount() == 3);
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());

        // The right button asks to clear the box, and the dialog's positive button confirms it.
        box.getView().findViewById(R.id.right_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Host.shows(box.getView(), "You have no messages"));
        assertEquals(0, ListAdapter.from(list).getCount());
    }

    /**
     * A guest's box is empty and offers the sign-in, after which the title offers the account
     * settings.
     */
    @Test
    public void aGuestsBoxIsEmptyAndOffersTheSignInThenTheAccount() throws Exception {
        Activity activity = Host.start().get();
        Host.waitFor(AccountState::isAvailable);
        Host.signIn("13955580002");
        // Signing in and then out leaves a guest, whose box is empty.
        LoginManager.clearCurrentUser();
        MessageBoxPage box = new MessageBoxPage(activity, null);
        Host.push(box);
        Host.waitFor(() -> Host.shows(box.getView(), "You have no messages"));
        Host.withText(box.getView(), "Sign in").get(0).performClick();
        Host.idle();
        // The sign-in screens are searched from the window's root view, not from the box's view.
        View root = activity.getWindow().getDecorView();
        root.findViewById(R.id.account_other).performClick();
        Host.idle();
        root.findViewById(R.id.kt_account_loginwithexist_account).performClick();
        Host.idle();
        ((TextView) root.findViewById(R.id.kt_account_login_phone)).setText("13955580002");
        ((TextView) root.findViewById(R.id.kt_account_login_password)).setText("secret1");
        root.findViewById(R.id.kt_account_login_phone_submit).performClick();
        // Once the login ends the box is on top again, and its right button now opens the account
        // settings.
        Host.waitFor(() -> ControllerStack.getInstance().peek() == box);
        box.getView().findViewById(R.id.right_button).performClick();
        Host.idle();
        assertTrue(ControllerStack.getInstance().peek() instanceof AccountSettingsPage);
    }

    private static TextView title(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.message_item_title);
    }

    private static boolean bold(ListView list, int row) {
        Typeface typeface = title(list, row).getTypeface();
        // A null typeface counts as not bold, and only a style of exactly BOLD counts, so bold
        // italic does not.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }
}
