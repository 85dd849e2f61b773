/*
 * Takes a new phone number through sign-up. It opens the policy link, enters the code the server
 * sends, is refused with an invalid password, then signs in with a valid one and lands on the
 * profile editor. There it sets a nickname, a gender and an avatar picked through GetPhotoActivity
 * from a PNG served by the content resolver. It saves, then reads the user back from the server to
 * check what was stored. A counter from countFinishes must stay 0 through sign-in and reach 1
 * after saving.
 */
package com.elmetia.account.login;

import static com.elmetia.account.login.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.elmetia.Host;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.core.UrlBuilder;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.MessageController;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;

import org.junit.After;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CodeLoginTest {
    @After
    public void tearDown() {
        Screens.finish();
    }

    @Test
    public void aNewNumberSignsInWithACodeAndSetsNicknameGenderAndAvatar() throws Exception {
        Activity activity = Host.start().get();
        ToastUtil.getTimer().stop();
        int[] finishes = countFinishes();
        PhoneCodeLoginController login = (PhoneCodeLoginController) fromHome(activity, R.id.kt_account_createnew_user);
        TextView policy = (TextView) find(login, R.id.phone_login_policy);
        ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class)[0].onClick(policy);
        Host.waitFor(() -> ControllerStack.getInstance().peek() instanceof MessageController);
        assertTrue(Host.shows(ControllerStack.getInstance().peek().getView(), "Terms of service"));
        ControllerStack.getInstance().back(activity);
        View submit = find(login, R.id.phone_login_submit);
        type(login, R.id.phone_login_number, "5550100001");
        String code = sendCode(login, R.id.phone_login_send_code);
        type(login, R.id.phone_login_verify_code, code);
        // Submit stays disabled with a number and a code but no password.
        assertFalse(submit.isEnabled());
        type(login, R.id.phone_login_password, "pass-word1");
        submit.performClick();
        // This password is refused with the password_invalid toast, and the editor does not open
        // until the next try.
        assertEquals(activity.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
        type(login, R.id.phone_login_password, "secret1");
        submit.performClick();
        Host.waitFor(() -> ControllerStack.getInstance().peek() instanceof ProfileEditController);
        assertTrue(LoginManager.isLoggedIn());
        // Sign-in alone must not finish an Activity.
        assertEquals(0, finishes[0]);

        ProfileEditController profile = (ProfileEditController) ControllerStack.getInstance().peek();
        View save = find(profile, R.id.profile_submit);
        // Save becomes enabled only once a nickname is typed.
        assertFalse(save.isEnabled());
        type(profile, R.id.profile_nickname, "Mira");
        assertTrue(save.isEnabled());
        find(profile, R.id.profile_gender).performClick();
        // Item 1 of the gender choices is expected to read Female and to be stored as gender 2, as
        // the final check shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Female", ((TextView) find(profile, R.id.profile_gender_text)).getText().toString());

        find(profile, R.id.profile_avatar).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetPhotoActivity.class.getName(), started.getComponent().getClassName());
        GetPhotoActivity photo = Robolectric.buildActivity(GetPhotoActivity.class, started).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(photo).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 400x300 PNG is registered at the picked URI so the photo screen can read it; the
        // avatar is checked below to come back 256 pixels wide.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Delivering the chooser's result with the picked URI makes GetPhotoActivity finish and
        // hand the image back to the profile screen.
        shadowOf(photo).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(photo.isFinishing());
        Bitmap avatar = ((BitmapDrawable) ((ImageView) find(profile, R.id.profile_avatar)).getDrawable()).getBitmap();
        assertEquals(256, avatar.getWidth());

        save.performClick();
        // Saving finishes exactly one Activity and destroys both the profile and the login
        // controllers.
        Host.waitFor(() -> finishes[0] == 1);
        assertTrue(profile.isDestroyed());
        Host.waitFor(() -> login.isDestroyed());

        UserProfile saved = new UserProfile();
        // Reads the user straight from the server with an empty callback; the success object is
        // filled in place, so the wait polls its userId.
        KTNetRequest info = new KTNetRequest(UrlBuilder.buildUrl("account/user/info"), (r, ok, result, error) -> { });
        info.addParameter("user_id", LoginManager.getCurrentUserId());
        info.setSuccessObject(saved);
        info.send();
        Host.waitFor(() -> saved.userId != null);
        assertEquals("Mira", saved.nickname);
        assertEquals(2, saved.gender);
        // Only the .jpg ending is checked, and the URL is the failure message.
        assertTrue(saved.avatarUrl, saved.avatarUrl.endsWith(".jpg"));
    }
}
