/*
 * Exercises the security check where a stored account proves itself by picking the game it plays
 * from a grid. The open helper pushes the check and reads the played game's name from the server
 * log. The pick helper clicks a right or wrong cell and waits for the result screen. The tests
 * then read the failure text and the failure count stored with the account, and follow the retry,
 * the final sign-in, the last failed attempt and an account the server no longer knows.
 */
package com.elmetia.account.login;

import static com.elmetia.account.login.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetia.Host;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.login.AccountStore;
import com.elmetia.login.LoginManager;
import com.elmetia.model.StoredAccount;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GameCheckTest {
    @After
    public void tearDown() {
        Screens.finish();
    }

    /**
     * Opens the game check of a stored account; returns the name of the game the server says the
     * account plays (printed when it is first asked for).
     */
    static String open(GameCheckController check) {
        // Waiting on gameListModel being set means the grid has its data. The pattern takes the
        // rest of the line after "plays", or gives null when no such line was printed.
        String log = Host.serverLog(() -> Host.push(check), () -> check.gameListModel != null);
        Matcher played = Pattern.compile("plays (.+)").matcher(log);
        return played.find() ? played.group(1).trim() : null;
    }

    /**
     * Picks the played game, or another one, and submits.
     */
    static void pick(GameCheckController check, String played, boolean right) {
        GridView grid = (GridView) find(check, R.id.secure_game_grid);
        int position = 0;
        // Walks to the first game whose name equals the played one when right is true, or differs
        // from it when false. A list with no such game runs past its end and throws.
        while (check.gameListModel.getGames().get(position).name.equals(played) != right) {
            position++;
        }
        // The position is also passed as the item id of the click.
        grid.performItemClick(null, position, position);
        assertTrue(find(check, R.id.secure_login_submit).isEnabled());
        find(check, R.id.secure_login_submit).performClick();
        // Returns only once the result controller is on top of the stack, so callers can peek at
        // it directly.
        Host.waitFor(() -> ControllerStack.getInstance().peek() instanceof GameCheckResultController);
    }

    static GameCheckController check(Activity activity, StoredAccount account) {
        // The stored account goes in next to the login settings that params() already holds.
        HashMap<String, Object> params = params();
        params.put("login_usermodel", account);
        return new GameCheckController(activity, null, params);
    }

    static int storedFailures(Activity activity, String userId) {
        for (StoredAccount account : AccountStore.loadAccounts(activity, false)) {
            if (account.user.userId.equals(userId)) {
                return account.getFailedCount();
            }
        }
        // -1 means no stored account has this user id, which the second test expects once the gone
        // account is dropped.
        return -1;
    }

    @Test
    public void aWrongGameCountsAFailureAndTheRightOneSignsIn() throws Exception {
        Activity activity = Host.start().get();
        UserProfile user = Host.signIn("13955500005");
        LoginManager.clearCurrentUser();
        int[] finishes = countFinishes();
        GameCheckController check = check(activity, AccountStore.loadAccounts(activity, true).get(0));
        String played = open(check);
        // The grid offers 8 games, and submit is off until one of them is picked.
        assertEquals(8, ((GridView) find(check, R.id.secure_game_grid)).getAdapter().getCount());
        assertFalse(find(check, R.id.secure_login_submit).isEnabled());

        pick(check, played, false);
        BaseController failed = (BaseController) ControllerStack.getInstance().peek();
        // One wrong pick on a fresh account leaves 1 of 2 attempts, and the same count of 1 is
        // written back to the store.
        assertEquals("That is not the game. 1 of 2 attempts left.",
                ((TextView) find(failed, R.id.secure_failed_text)).getText().toString());
        assertEquals(View.VISIBLE, find(failed, R.id.secure_failed_links).getVisibility());
        assertEquals(1, storedFailures(activity, user.userId));
        Object before = check.gameListModel;
        find(failed, R.id.secure_result_retry).performClick();
        // Retry reloads the game list. The wait is therefore on the model being replaced by a
        // different object, not on a screen change.
        Host.waitFor(() -> check.gameListModel != before);

        pick(check, played, true);
        BaseController passed = (BaseController) ControllerStack.getInstance().peek();
        find(passed, R.id.secure_result_continue).performClick();
        Host.waitFor(() -> check.isDestroyed());
        // A correct pick finishes the flow exactly once, signs the user in and resets the stored
        // failures to 0.
        assertEquals(1, finishes[0]);
        assertEquals(user.userId, LoginManager.getCurrentUserId());
        assertEquals(0, storedFailures(activity, user.userId));
    }

    @Test
    public void theLastFailureLeavesOnlyAnotherAccountAndAGoneAccountIsDropped() throws Exception {
        Activity activity = Host.start().get();
        UserProfile user = Host.signIn("13955500006");
        LoginManager.clearCurrentUser();
        // Starting from an account that already holds one failure, one wrong pick uses up the last
        // attempt. The result shows 0 of 2 left and only the change-account link, and the account
        // is removed from the store.
        GameCheckController check = check(activity, new StoredAccount(user, 1));
        String played = open(check);
        pick(check, played, false);
        BaseController failed = (BaseController) ControllerStack.getInstance().peek();
        assertTrue(Host.shows(failed.getView(), "That is not the game. 0 of 2 attempts left."));
        assertEquals(View.VISIBLE, find(failed, R.id.secure_failed_change_other).getVisibility());
        assertEquals(View.GONE, find(failed, R.id.secure_failed_links).getVisibility());
        assertTrue(AccountStore.loadAccounts(activity, true).isEmpty());
        find(failed, R.id.secure_failed_change_other).performClick();
        Host.waitFor(() -> check.isDestroyed() && failed.isDestroyed());

        // A copy with a user id the server does not know is saved and then checked. The check
        // closes itself, returns to the account login screen and drops the saved entry.
        UserProfile gone = user.copy();
        gone.userId = "gone-1";
        AccountStore.saveAccount(activity, new StoredAccount(gone, 0));
        GameCheckController goneCheck = check(activity, new StoredAccount(gone, 0));
        Host.push(goneCheck);
        Host.waitFor(() -> goneCheck.isDestroyed());
        assertTrue(ControllerStack.getInstance().peek() instanceof AccountLoginController);
        assertEquals(-1, storedFailures(activity, "gone-1"));
    }
}
