/*
 * Signs two phone numbers in so that both are stored, clears the current user, and opens the Me
 * tab. It checks that the account chooser lists both accounts with only the first row marked. The
 * chooser's login button then leads through the game check to the profile screen. The server log
 * captured during that click names a game the account plays, and the test picks it to pass the
 * check.
 */
package com.elmetia.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elmetia.Host;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AccountSelectTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    /**
     * The controller on top of the stack; the waits below poll it.
     */
    static BaseController top() {
        return (BaseController) ControllerStack.getInstance().peek();
    }

    @Test
    public void theMeTabOffersTheStoredAccountsAndSignsTheFirstInAfterTheGameCheck() throws Exception {
        ViewGroup tabs = (ViewGroup) Host.start().get().findViewById(R.id.kt_main_tabbar);
        UserProfile first = Host.signIn("13955540001");
        UserProfile newest = Host.signIn("13955540002");
        // With no current user, the Me tab is expected to open the chooser, which the wait below
        // checks.
        LoginManager.clearCurrentUser();
        Host.waitFor(() -> tabs.getChildCount() > 0);
        ((View) Host.withText(tabs, "Me").get(0).getParent()).performClick();
        Host.waitFor(() -> top() instanceof AccountSelectController);
        ListView accounts = (ListView) top().getView().findViewById(R.id.account_list);
        // The list fills after the screen appears; two rows match the two sign-ins.
        Host.waitFor(() -> accounts.getChildCount() == 2);
        assertTrue(Host.shows(accounts, first.nickname));
        assertEquals(View.VISIBLE, accounts.getChildAt(0).findViewById(R.id.account_item_check).getVisibility());
        // Only the first row shows its check mark; the second keeps its space but is hidden.
        assertEquals(View.INVISIBLE, accounts.getChildAt(1).findViewById(R.id.account_item_check).getVisibility());

        String log = Host.serverLog(() -> top().getView().findViewById(R.id.account_login).performClick(),
                () -> top() instanceof GameCheckController && ((GameCheckController) top()).gameListModel != null);
        GameCheckController check = (GameCheckController) top();
        // The pattern uses the newest account's id, and the last assert expects that same account
        // signed in.
        Matcher played = Pattern.compile("account " + newest.userId + " plays (.+)").matcher(log);
        assertTrue(log, played.find());
        GameCheckTest.pick(check, played.group(1).trim(), true);
        top().getView().findViewById(R.id.secure_result_continue).performClick();
        Host.waitFor(() -> top() instanceof UserProfileController);
        assertEquals(newest.userId, LoginManager.getCurrentUserId());
    }
}
