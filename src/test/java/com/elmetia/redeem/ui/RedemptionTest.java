/*
 * Tests the redeem-code dialog that RedemptionDialogHelper shows over the game, working on its own
 * widget stack through the private top, find, type and redeem helpers. setUp starts the host and
 * waits for AccountState. The tests check three things: a second show call adds no dialog, and the
 * dialog closes on its button and on the core dismiss notification; the button needs eight letters
 * or digits; and a code redeemed as a guest delivers its rewards once after sign-in, after which
 * the code is refused.
 */
package com.elmetia.redeem.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.Host;
import com.elmetia.account.login.AccountSelectController;
import com.elmetia.account.login.PhoneLoginController;
import com.elmetia.core.RewardManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AccountState;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.R;
import com.elmetia.widget.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class RedemptionTest {
    /**
     * Kept as a field so that tearDown can unregister it even when a test fails.
     */
    private Observer observer;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Each test waits until AccountState reports available before showing the dialog.
        Host.waitFor(AccountState::isAvailable);
    }

    @After
    public void tearDown() {
        NotificationCenter.removeObserver(observer);
        // Dismissed in case a test ends with the dialog still open.
        RedemptionDialogHelper.dismiss();
        Host.finish();
    }

    /**
     * The README's example, called twice at once: one dialog, which its close button and the core
     * dismiss notification close.
     */
    @Test
    public void theGameOpensOneDialogThatClosesOnItsButtonAndOnTheCoreDismiss() {
        RedemptionDialogHelper.showRedemption(0);
        // A second call while the dialog is up must not add a second dialog, as the count below
        // checks.
        RedemptionDialogHelper.showRedemption(0);
        RedemptionDialog dialog = open();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RedemptionDialog).count());
        assertTrue(Host.shows(dialog.getWindow().getDecorView(), "Redeem a code"));
        dialog.findViewById(R.id.redemption_close).performClick();
        assertFalse(dialog.isShowing());

        RedemptionDialogHelper.showRedemption(0);
        dialog = open();
        // Posting this notification name closes the dialog without any click.
        NotificationCenter.post("com.elmetia.notification.core.dismiss");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theButtonWaitsForEightLettersOrDigitsAndAnUnknownCodeShowsTheServersError() {
        // Signed out, so that a valid code ends on the sign-in prompt.
        LoginManager.clearCurrentUser();
        RedemptionDialogHelper.showRedemption(0);
        open();
        View redeem = find(R.id.redemption_redeem);
        assertFalse(redeem.isEnabled());
        // "STARTER" has seven characters, and "STARTER-" has eight but includes a hyphen, so both
        // keep the button disabled; "NOSUCH99" is eight letters and digits and enables it.
        type(R.id.redemption_code, "STARTER");
        assertFalse(redeem.isEnabled());
        type(R.id.redemption_code, "STARTER-");
        assertFalse(redeem.isEnabled());
        type(R.id.redemption_code, "NOSUCH99");
        assertTrue(redeem.isEnabled());
        redeem.performClick();
        Host.waitFor(() -> "This redeem code does not exist".equals(ShadowToast.getTextOfLatestToast()));

        // Lower case is accepted. For a guest, the result screen lists the reward and asks the
        // user to sign in.
        type(R.id.redemption_code, "starter8");
        redeem.performClick();
        Host.waitFor(() -> top() instanceof RedemptionResultController);
        Host.idle();
        assertTrue(Host.shows(top().getView(), "Health potions × 5"));
        assertTrue(Host.shows(top().getView(), "Sign in to claim your rewards"));
    }

    @Test
    public void theRewardsAreDeliveredOnceAfterSignInAndTheCodeIsThenRefused() {
        // Registers the account, then clears it so that the code is redeemed as a guest.
        Host.signIn("13955530001");
        LoginManager.clearCurrentUser();
        RewardManager.pendingRewards.clear();
        int[] received = new int[1];
        observer = (o, n) -> received[0]++;
        // Counts REWARDS_RECEIVED posts, so the test can check that delivery happens exactly once.
        NotificationCenter.addObserver(observer, RewardManager.REWARDS_RECEIVED);
        RedemptionDialogHelper.showRedemption(0);
        RedemptionDialog dialog = open();
        redeem("WELCOME1");
        Host.waitFor(() -> top() instanceof RedemptionResultController);
        Host.idle();
        assertTrue(Host.shows(top().getView(), "Gold × 500"));
        assertTrue(Host.shows(top().getView(), "Gems × 20"));

        // The result's action leads to account select, then to another account, then to phone
        // login.
        find(R.id.redemption_action).performClick();
        Host.idle();
        assertTrue(top() instanceof AccountSelectController);
        find(R.id.account_other).performClick();
        Host.idle();
        find(R.id.kt_account_loginwithexist_account).performClick();
        Host.idle();
        assertTrue(top() instanceof PhoneLoginController);
        type(R.id.kt_account_login_phone, "13955530001");
        type(R.id.kt_account_login_password, "secret1");
        find(R.id.kt_account_login_phone_submit).performClick();
        Host.waitFor(() -> received[0] == 1);
        Host.waitFor(() -> top() instanceof RedemptionResultController);
        // After sign-in the action reads "Done", and both rewards of the code are pending, gold
        // first.
        assertEquals("Done", ((TextView) find(R.id.redemption_action)).getText().toString());
        assertEquals(2, RewardManager.pendingRewards.size());
        KTRewardItem gold = RewardManager.pendingRewards.get(0);
        assertEquals("gold", gold.id);
        assertEquals(500, gold.count);

        find(R.id.redemption_action).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        RedemptionDialogHelper.showRedemption(0);
        open();
        // Redeeming again as the signed-in user fails with a toast and leaves the input screen on
        // top, while the delivery count stays at one.
        redeem("WELCOME1");
        Host.waitFor(() -> "You have already used this redeem code".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof RedemptionController);
        assertEquals(1, received[0]);
    }

    private static RedemptionDialog open() {
        // Returns only once the helper's dialog exists and is showing.
        Host.waitFor(() -> RedemptionDialogHelper.dialog != null && RedemptionDialogHelper.dialog.isShowing());
        return RedemptionDialogHelper.dialog;
    }

    private static Controller top() {
        // The dialog's own widget stack, separate from the ControllerStack that Me reads.
        return RedemptionDialogHelper.getWidgetManager().peek();
    }

    private static View find(int id) {
        return top().getView().findViewById(id);
    }

    private static void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    private static void redeem(String code) {
        type(R.id.redemption_code, code);
        find(R.id.redemption_redeem).performClick();
    }
}
