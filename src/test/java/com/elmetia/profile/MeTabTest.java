/*
 * Walks the me tab while signed out. The login home leads to the phone-code and phone-password
 * screens, and its single SNS entry signs in and lands on the user's profile. Signing out of that
 * SNS-only account first shows a dialog asking to bind an account. Declining it still signs out
 * and opens account select, from which choosing another account leads back to the login home.
 */
package com.elmetia.profile;

import static com.elmetia.profile.Me.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;

import com.elmetia.Host;
import com.elmetia.account.login.AccountLoginController;
import com.elmetia.account.login.AccountSelectController;
import com.elmetia.account.login.PhoneLoginController;
import com.elmetia.account.login.PhoneCodeLoginController;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    @Test
    public void theLoginHomeSignsInBySnsAndSignOutReturnsToIt() throws Exception {
        start();
        tapTab();
        waitFor(AccountLoginController.class);
        click(R.id.kt_account_createnew_user);
        assertTrue(top() instanceof PhoneCodeLoginController);
        back();
        click(R.id.kt_account_loginwithexist_account);
        assertTrue(top() instanceof PhoneLoginController);
        back();

        GridView grid = (GridView) find(R.id.kt_snslist);
        // The grid is expected to offer exactly one SNS entry.
        Host.waitFor(() -> grid.getChildCount() == 1);
        String log = Host.serverLog(() -> grid.getChildAt(0).findViewById(R.id.kt_login_sns_icon_iv).performClick(),
                () -> top() instanceof UserProfileController);
        UserProfile user = LoginManager.getCurrentUser();
        // The log must show both the SNS sign-in with its token prefix and the resulting account
        // id.
        assertTrue(log, log.contains("sign-in by standin-sns token standin-sns:") && log.contains("account " + user.userId));
        assertEquals("[standin-sns]", user.getSnsTypes().toString());
        Host.waitFor(() -> Host.shows(top().getView(), user.nickname));

        click(R.id.right_button);
        assertTrue(top() instanceof AccountSettingsPage);
        click(R.id.kt_account_logout);
        Dialog bindFirst = ShadowDialog.getLatestDialog();
        assertEquals(top().getView().getContext().getString(R.string.kt_info_bind_account_to_log),
                String.valueOf(((android.widget.TextView) bindFirst.findViewById(R.id.alert_message)).getText()));
        // The negative button declines binding, and the checks that follow show the user is signed
        // out anyway.
        bindFirst.findViewById(R.id.alert_negative).performClick();
        Host.idle();
        assertFalse(LoginManager.isLoggedIn());
        assertTrue(top() instanceof AccountSelectController);
        assertEquals(user.nickname, text(R.id.account_nickname));
        click(R.id.account_other);
        assertTrue(top() instanceof AccountLoginController);
    }
}
