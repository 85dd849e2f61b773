/*
 * Covers phone sign-in: a signed-in user is saved and restored after a restart, and a wrong
 * password fails with its error code. Before the restart, three static fields of LoginManager are
 * cleared by reflection, so the next start has to load the user again.
 */
package com.elmetia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.Host;
import com.elmetia.model.CountryInfo;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    @Test
    public void aRegisteredUserSignsInAndStaysSignedInAcrossStarts() throws Exception {
        Host.start();
        LoginManager.clearCurrentUser();
        UserProfile user = Host.signIn("13900000001");
        assertTrue(LoginManager.isLoggedIn());
        assertEquals("13900000001", LoginManager.getSavedPhoneNumber());
        // The saved account list, read with a context from a fresh start, holds this user first.
        assertEquals(user.userId, AccountStore.loadAccounts(Host.start().get(), true).get(0).user.userId);

        Host.finish();
        // Setting loaded to false and the user and session to null makes the next start load them
        // from what was saved.
        for (String name : new String[]{"loaded", "currentUser", "session"}) {
            Field field = LoginManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("loaded") ? false : null);
        }
        Host.start();
        assertEquals(user.userId, LoginManager.getCurrentUser().userId);
        assertNotNull(LoginManager.getSession());
    }

    @Test
    public void aWrongPasswordIsRefusedWithItsCode() throws Exception {
        Host.start();
        Host.signIn("13900000002");
        final boolean[] signedOut = new boolean[1];
        // The observer records the logout notification; the assert right after the clear shows it
        // is posted before clearCurrentUser returns.
        NotificationCenter.addObserver((o, n) -> signedOut[0] = true, "elmetia.notification.account.logout");
        LoginManager.clearCurrentUser();
        assertTrue(signedOut[0]);

        // The country for the phone login, given by dial code and ISO code.
        CountryInfo country = new CountryInfo();
        country.dialCode = "86";
        country.isoCode = "CN";
        final KTError[] error = new KTError[1];
        LoginManager.loginWithPhone(country, "13900000002", "wrong", (ok, user, e) -> error[0] = e);
        Host.waitFor(() -> error[0] != null);
        // The refusal carries code 150202 and leaves no user signed in.
        assertEquals(150202, error[0].code);
        assertFalse(LoginManager.isLoggedIn());
    }
}
