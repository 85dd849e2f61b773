/*
 * Tests the blocked-users list under account settings. One registered user is blocked by a second
 * through KTChat once chat sign-in reports status 1. The list is then opened from the me tab's
 * profile. The test checks the row, its link to the blocked user's profile, and that confirming
 * unblock hides the list and shows the empty tip.
 */
package com.elmetia.profile;

import static com.elmetia.profile.Me.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.elmetia.Host;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chat.ui.KTChatBlockedUsersController;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockedUsersTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    @Test
    public void aBlockedUserIsListedOpensTheProfileAndIsUnblockedAfterAConfirm() throws Exception {
        start();
        // Registers the user to block; Me.signIn then signs in the user who blocks and finishes
        // that sign-in.
        UserProfile blocked = Host.signIn("13955580001");
        signIn("13955580002");
        Host.waitFor(() -> KTChat.loginStatus(null) == 1);
        KTChatUser target = new KTChatUser();
        target.userId = blocked.userId;
        KTChat.blockUser(null, target);
        // blockUser marks the target object itself, so the wait watches its isBlocked field.
        Host.waitFor(() -> target.isBlocked);
        tapTab();
        waitFor(UserProfileController.class);
        click(R.id.right_button);
        click(R.id.kt_account_blocked_users);
        assertTrue(top() instanceof KTChatBlockedUsersController);
        ListView list = (ListView) find(R.id.kyt_list_view);
        Host.waitFor(() -> list.getChildCount() == 1 && Host.shows(list, blocked.nickname));

        list.getChildAt(0).performClick();
        Host.idle();
        waitFor(UserProfileController.class);
        Host.waitFor(() -> blocked.nickname.equals(text(R.id.kt_profile_name)));
        // Back returns to the blocked list, which the list variable still refers to.
        back();

        // The unblock button only asks for confirmation; the row goes once the positive button is
        // pressed.
        Host.withText(list, activity.getString(R.string.kyt_public_unblock)).get(0).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> find(R.id.kyt_layout_empty_tip).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
