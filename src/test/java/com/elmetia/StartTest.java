/*
 * Starts the community Activity under Robolectric through Host and checks two things. First, that
 * the settings fetched at start fill AccountState and turn on the expected flags. Second, that a
 * pushed message screen shows its title and text and leaves the stack when its back control is
 * clicked. Host.finish after each test tears the Activity down, so each test starts fresh.
 */
package com.elmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elmetia.activity.CommunityActivity;
import com.elmetia.core.CoreConfig;
import com.elmetia.model.AccountState;
import com.elmetia.open.KryptaniumFeatureManager;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.MessageController;
import com.elmetia.res.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Host.finish();
    }

    @Test
    public void startFetchesTheGamesCommunitySettings() throws Exception {
        Host.start();
        // The settings arrive after start returns, so the asserts wait until AccountState reports
        // them available.
        Host.waitFor(AccountState::isAvailable);
        assertEquals("Guides", AccountState.categories.get(1).label);
        assertEquals("spam", AccountState.reportTypes.get(0).value);
        assertTrue(CoreConfig.moreGameEnabled && AccountState.isEnabled(3) && KryptaniumFeatureManager.hasFeature(8192));
    }

    @Test
    public void startShowsTabBarAndAMessageScreenGoesBack() throws Exception {
        CommunityActivity activity = Host.start().get();
        assertNotNull(activity.findViewById(R.id.kt_main_tabbar));

        Host.push(new MessageController(activity, "Hello text", "Hello title"));
        View root = activity.getWindow().getDecorView();
        assertTrue(Host.shows(root, "Hello title"));
        assertTrue(Host.shows(root, "Hello text"));

        // The back control is found by the text of the kt_back string, not by an id.
        Host.withText(root, activity.getString(R.string.kt_back)).get(0).performClick();
        // One idle frame lets the pop run before the checks.
        Host.idle();
        assertFalse(Host.shows(root, "Hello text"));
        assertFalse(ControllerStack.getInstance().peek() instanceof MessageController);
    }
}
