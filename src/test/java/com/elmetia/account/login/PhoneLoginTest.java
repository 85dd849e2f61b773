/*
 * Covers the phone sign-in and phone registration screens. The first test saves a number by
 * signing it in, then signs out and checks that the login form is prefilled with that number and
 * its country. Two wrong passwords there lead to a dialog offering registration, and the right
 * password finishes the flow. The second test registers a new number in an English locale, where
 * no country is preselected, using the code the server printed and a resend countdown driven on
 * the main looper.
 */
package com.elmetia.account.login;

import static com.elmetia.account.login.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elmetia.Host;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CountryManager;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.login.LoginManager;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
    @After
    public void tearDown() {
        Screens.finish();
    }

    @Test
    public void signsInWithTheSavedNumberAndOffersRegistrationAfterTwoWrongPasswords() throws Exception {
        Activity activity = Host.start().get();
        Host.signIn("13955500001");
        LoginManager.clearCurrentUser();
        // Counting starts here, so the later successful sign-in shows up as exactly one finish.
        int[] finishes = countFinishes();

        BaseController login = new PhoneLoginController(activity, null, params());
        Host.push(login);
        assertEquals("CN+86", ((TextView) find(login, R.id.kt_account_phone_country_manager)).getText().toString());
        assertEquals("13955500001", ((TextView) find(login, R.id.kt_account_login_phone)).getText().toString());
        View submit = find(login, R.id.kt_account_login_phone_submit);
        // Submit waits for a password even though the number is already filled in.
        assertFalse(submit.isEnabled());

        type(login, R.id.kt_account_login_password, "wrong-password");
        submit.performClick();
        // The first wrong password only shows a toast; the dialog offering registration appears
        // after the second.
        Host.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        submit.performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(Host.shows(offer.getWindow().getDecorView(), activity.getString(R.string.kt_account_failed_login_attempts_message)));
        offer.findViewById(R.id.alert_positive).performClick();
        Host.idle();
        assertTrue(ControllerStack.getInstance().peek() instanceof PhoneRegisterController);
        // Popping the registration screen puts the same login controller back on top for the last
        // attempt.
        ControllerStack.getInstance().back(activity);

        type(login, R.id.kt_account_login_password, "secret1");
        submit.performClick();
        // Waiting on the finish count rather than on the screen ties the success to the flow's
        // finish notification.
        Host.waitFor(() -> finishes[0] == 1);
        assertTrue(LoginManager.isLoggedIn());
        assertTrue(login.isDestroyed());
    }

    /**
     * In a locale without a country the form starts with none, and sends nothing until one is picked.
     */
    @Test
    @Config(qualifiers = "en")
    public void registersANumberWithThePrintedCodeWhileTheCountdownRuns() throws Exception {
        Activity activity = Host.start().get();
        ToastUtil.getTimer().stop();
        PhoneRegisterController register = new PhoneRegisterController(activity, null, params());
        Host.push(register);
        View sendCode = find(register, R.id.phone_register_send_code);
        View submit = find(register, R.id.phone_register_submit);

        assertEquals("", ((TextView) find(register, R.id.phone_register_region)).getText().toString());
        type(register, R.id.phone_register_number, "13955500002");
        // Send-code needs both a region and a full number. It is disabled with no region, disabled
        // again for the ten-digit number, and enabled only once the eleven-digit number is back.
        assertFalse(sendCode.isEnabled());
        find(register, R.id.phone_register_region).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the picker row at the index of CN in the country list, and the region field then
        // reads CN+86.
        shadowOf(picker).clickOnItem(CountryManager.getCountryList(activity).indexOf(CountryManager.getCountry(activity, "CN")));
        Host.idle();
        assertEquals("CN+86", ((TextView) find(register, R.id.phone_register_region)).getText().toString());
        assertFalse(sendCode.isEnabled());
        type(register, R.id.phone_register_number, "1395550000");
        assertFalse(sendCode.isEnabled());
        type(register, R.id.phone_register_number, "13955500002");
        assertTrue(sendCode.isEnabled());
        assertFalse(submit.isEnabled());

        // After the code is sent, the button counts down from 60 seconds and stays disabled.
        String code = sendCode(register, R.id.phone_register_send_code);
        assertFalse(sendCode.isEnabled());
        assertEquals("Resend in 60 s", ((TextView) sendCode).getText().toString());
        type(register, R.id.phone_register_verify_code, code);
        // A five-character password keeps submit disabled; the seven-character one is then typed
        // in its place.
        type(register, R.id.phone_register_password, "short");
        assertFalse(submit.isEnabled());
        type(register, R.id.phone_register_password, "secret1");
        // Advancing the main looper 61 seconds runs the countdown out, which restores the label
        // and enables the button. The submit that follows still succeeds with the code typed
        // earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Get code", ((TextView) sendCode).getText().toString());
        assertTrue(sendCode.isEnabled());
        submit.performClick();
        Host.waitFor(() -> register.isDestroyed());
        assertEquals(activity.getString(R.string.phone_register_success), ShadowToast.getTextOfLatestToast());
        // Signing the new number in afterwards confirms that the server now has the account.
        Host.signIn("13955500002");
        assertTrue(LoginManager.isLoggedIn());
    }
}
