/*
 * Drives the e-mail registration screen, reached from the signed-out home screen. The submit
 * button stays disabled for blank input, and a malformed address only raises a toast. A
 * well-formed address makes the server log a verification mail, and the confirmation dialog's
 * button then closes the screen.
 */
package com.elmetia.account.login;

import static com.elmetia.account.login.Screens.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.elmetia.Host;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailVerifyTest {
    @After
    public void tearDown() {
        Screens.finish();
    }

    @Test
    public void sendsTheMailToAWellFormedAddressOnly() throws Exception {
        Activity activity = Host.start().get();
        EmailVerifyController verify = (EmailVerifyController) fromHome(activity, R.id.kt_account_register_by_email);
        View submit = find(verify, R.id.email_submit);
        // Submit stays disabled both with nothing typed and with whitespace alone.
        assertFalse(submit.isEnabled());
        type(verify, R.id.email_input, "  ");
        assertFalse(submit.isEnabled());
        // Clicking with an address whose domain has no dot gives the invalid-address toast rather
        // than a sent mail.
        type(verify, R.id.email_input, "mira@example");
        submit.performClick();
        assertTrue(activity.getString(R.string.email_invalid).equals(ShadowToast.getTextOfLatestToast()));

        type(verify, R.id.email_input, "mira@example.com");
        // The condition waits until a dialog with a positive button is up, so the returned log
        // already holds what the server printed for this send.
        String log = Host.serverLog(submit::performClick,
                () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive) != null);
        assertTrue(log, log.contains("mail to mira@example.com: your verification code is"));
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(Host.shows(sent.getWindow().getDecorView(), "We sent a verification mail to mira@example.com."));
        sent.findViewById(R.id.alert_positive).performClick();
        Host.idle();
        // Confirming the sent-mail dialog destroys the verify controller itself.
        assertTrue(verify.isDestroyed());
    }
}
