/*
 * Tests the account settings page reached from the me tab, using Me's static helpers for the top
 * screen and its views. openSettings signs in through an SNS account that has no phone, e-mail or
 * password, then walks the tab, the profile and the settings in that order. One test binds a phone
 * with a password, changes the password and binds an e-mail. The other changes the nickname,
 * gender, switches and avatar. Each change is checked on screen and in the profile fetched back
 * from the server.
 */
package com.elmetia.profile;

import static com.elmetia.profile.Me.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.kryptanium.util.PrefUtil;
import com.elmetia.Host;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.core.ui.ScreenshotPreviewController;
import com.elmetia.feed.FeedController;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CountryInfo;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSettingsTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    /**
     * Signs in by the SNS stand-in (an account with no phone, e-mail or password) and opens the
     * account settings from the profile of the me tab.
     */
    static UserProfile openSettings() throws Exception {
        start();
        // Stays null until the SNS callback runs, which is what the wait below relies on.
        Boolean[] done = new Boolean[1];
        LoginManager.loginWithSns("standin-sns", (ok, user, error) -> done[0] = ok);
        Host.waitFor(() -> done[0] != null);
        // loginWithSns only signs in; finishSignIn then runs the completion that the sign-in
        // screens would run, before the tab is opened.
        finishSignIn();
        tapTab();
        waitFor(UserProfileController.class);
        click(R.id.right_button);
        waitFor(AccountSettingsPage.class);
        return LoginManager.getCurrentUser();
    }

    /**
     * The width of the bitmap that the image view shows (0 for another drawable).
     */
    static int width(int imageId) {
        Object shown = ((ImageView) find(imageId)).getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
    }

    static UserProfile fetched(String userId) {
        // Goes through Me.call, which fails the test unless the request succeeds, so the checks
        // compare against stored data and not against the page.
        return (UserProfile) call(l -> AccountApi.requestUserInfo(userId, l));
    }

    @Test
    public void bindsAPhoneWithAPasswordChangesThePasswordAndBindsAnEmailRefusingBadInput() throws Exception {
        UserProfile user = openSettings();
        // The SNS account has neither a phone nor a password, so both rows show the not-set text.
        String notSet = activity.getString(R.string.kt_pwd_untouched);
        assertEquals(notSet, text(R.id.kt_account_phone_status));
        assertEquals(notSet, text(R.id.kt_account_password_status));

        click(R.id.kt_account_phone);
        waitFor(PhoneBindController.class);
        // The region defaults to US with dial code 1, which is the prefix the logged code and the
        // later phone sign-in use.
        assertEquals("US+1", text(R.id.phone_bind_region));
        type(R.id.phone_bind_phone, "5550300001");
        // serverLog performs the click and waits for the success toast, returning log text in
        // which the verification code appears.
        String log = Host.serverLog(() -> click(R.id.phone_bind_send_code),
                () -> activity.getString(R.string.kt_account_request_verify_code_success).equals(ShadowToast.getTextOfLatestToast()));
        // Captures the six digits after the phone number; for example, "code for +1 5550300001:
        // 482913" yields 482913.
        Matcher code = Pattern.compile("code for \\+1 5550300001: (\\d{6})").matcher(log);
        assertTrue(log, code.find());
        type(R.id.phone_bind_verify_code, code.group(1));
        // With a phone number and a code but no password, the bind action stays disabled.
        assertFalse(find(R.id.phone_bind_action).isEnabled());
        type(R.id.phone_bind_password, "secret1");
        click(R.id.phone_bind_action);
        waitFor(AccountSettingsPage.class);
        assertEquals("5550300001", text(R.id.kt_account_phone_status));
        assertEquals(activity.getString(R.string.kt_pwd_complete), text(R.id.kt_account_password_status));

        click(R.id.kt_account_bind);
        waitFor(AccountEditController.class);
        type(R.id.account_edit_input, "secret1");
        // The current password goes in the input and the new one in confirm; "abc" keeps submit
        // disabled and "secret2" enables it.
        type(R.id.account_edit_confirm, "abc");
        assertFalse(find(R.id.account_edit_submit).isEnabled());
        type(R.id.account_edit_confirm, "secret2");
        click(R.id.account_edit_submit);
        waitFor(AccountSettingsPage.class);
        CountryInfo us = new CountryInfo();
        us.dialCode = "1";
        us.isoCode = "US";
        Boolean[] signedIn = new Boolean[1];
        // Signing in by phone with the new password shows that the change reached the server.
        LoginManager.loginWithPhone(us, "5550300001", "secret2", (ok, u, error) -> signedIn[0] = ok);
        Host.waitFor(() -> signedIn[0] != null);
        assertTrue(signedIn[0]);

        click(R.id.kt_account_email);
        waitFor(AccountEditController.class);
        // "mira@" keeps the button disabled. "mira@example" enables it but fails the check on
        // submit with a toast, and the edit screen stays on top.
        type(R.id.account_edit_input, "mira@");
        assertFalse(find(R.id.account_edit_submit).isEnabled());
        type(R.id.account_edit_input, "mira@example");
        click(R.id.account_edit_submit);
        assertEquals(activity.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof AccountEditController);
        type(R.id.account_edit_input, "mira@example.com");
        click(R.id.account_edit_submit);
        waitFor(AccountSettingsPage.class);
        assertEquals("mira@example.com", text(R.id.kt_account_email_status));
        // Both bindings persist in the profile fetched from the server.
        UserProfile saved = fetched(user.userId);
        assertEquals("mira@example.com", saved.email);
        assertEquals("5550300001", saved.phone);
    }

    @Test
    public void changesNicknameGenderAndAvatarAndTheProfileShowsThem() throws Exception {
        UserProfile user = openSettings();
        assertEquals(user.username, text(R.id.kt_account_username_value));
        click(R.id.kt_account_username);
        waitFor(AccountEditController.class);
        type(R.id.account_edit_input, "Mira");
        click(R.id.account_edit_submit);
        waitFor(AccountSettingsPage.class);
        assertEquals("Mira", text(R.id.kt_account_nickname));

        click(R.id.kt_account_gender);
        // The dialog's item at index 1 is the female entry, and the fetched profile later stores
        // it as gender 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.waitFor(() -> activity.getString(R.string.kt_gender_female).equals(text(R.id.kt_account_gender_value)));
        click(R.id.kt_setting_sound);
        // The sound switch is saved per user under "kt_sound" plus the user id and read with a
        // default of true, so one click must store false.
        assertFalse(PrefUtil.getPreferences(activity).getBoolean("kt_sound" + user.userId, true));
        // Turning off message alerts shows up at the end as receiveNewMsg being false.
        click(R.id.kt_account_message_alert);
        click(R.id.kt_account_more_games);
        assertTrue(top() instanceof FeedController);
        back();

        // The head row starts GetPhotoActivity. The test builds that activity from the intent,
        // answers its picker with a URI registered to a 300×300 PNG, and waits for the page's
        // image to become 256 wide.
        click(R.id.kt_account_head);
        Intent started = shadowOf(activity).getNextStartedActivity();
        GetPhotoActivity photo = Robolectric.buildActivity(GetPhotoActivity.class, started).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(photo).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/9");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(photo).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Host.waitFor(() -> width(R.id.kt_account_head_image) == 256);

        back();
        waitFor(UserProfileController.class);
        assertEquals("Mira", text(R.id.kt_profile_name));
        assertNotNull(find(R.id.kt_sex_img).getBackground());
        // The profile shows the same image, 256 wide.
        assertEquals(256, width(R.id.kt_profile_img));
        click(R.id.kt_profile_img);
        assertTrue(top() instanceof ScreenshotPreviewController);
        UserProfile saved = fetched(user.userId);
        assertEquals("Mira", saved.nickname);
        assertEquals(2, saved.gender);
        // Compared with the current user's avatarUrl because the uploaded URL is not known in
        // advance.
        assertEquals(LoginManager.getCurrentUser().avatarUrl, saved.avatarUrl);
        assertFalse(LoginManager.getCurrentUser().receiveNewMsg);
    }
}
