/*
 * Checks ControllerManager's stack on a bare activity, using MessageController screens. Pushing
 * pauses and hides the screen below. Popping, removing and replacing destroy the screens they
 * drop, and release tears down every screen and the managers a screen hosts. JUnit builds a new
 * instance for each test, so each test starts from an empty manager.
 */
package com.elmetia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.ui.MessageController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerManagerTest {
    /**
     * The activity is fully set up before the manager is built on it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ControllerManager manager = new ControllerManager(activity);

    private MessageController screen(String text) {
        return new MessageController(activity, text, text);
    }

    @Test
    public void onlyTheTopIsShownAndResumed() {
        MessageController a = screen("a"), b = screen("b");
        manager.push(activity, a, null, null);
        manager.push(activity, b, null, null);
        assertTrue(a.isPaused());
        assertFalse(b.isPaused());
        assertEquals(View.GONE, a.getView().getVisibility());

        manager.pop(activity, null, null);
        assertTrue(b.isDestroyed());
        assertFalse(a.isPaused());
        assertEquals(View.VISIBLE, a.getView().getVisibility());
        // The popped screen's view is removed from the content view, leaving only a's.
        assertEquals(1, ((ViewGroup) manager.getContentView()).getChildCount());
    }

    @Test
    public void backToRemoveAndReplaceKeepTheStackInOrder() {
        MessageController a = screen("a"), b = screen("b"), c = screen("c"), d = screen("d");
        manager.push(activity, a, null, null);
        manager.push(activity, b, null, null);
        manager.push(activity, c, null, null);
        // Removing a middle screen destroys it without touching the top.
        manager.remove(activity, b);
        assertTrue(b.isDestroyed());
        assertEquals(c, manager.peek());

        manager.replaceController(activity, d, null, null);
        assertTrue(c.isDestroyed());
        assertEquals(d, manager.peek());

        manager.backTo(activity, a);
        assertTrue(d.isDestroyed());
        assertEquals(a, manager.peek());
        assertFalse(a.isPaused());
        // back returns false when only one screen is left.
        assertFalse(manager.back(activity));
    }

    @Test
    public void releaseDestroysEveryScreenAndTheManagersTheyHost() {
        MessageController host = screen("host"), inner = screen("inner");
        ControllerManager hosted = new ControllerManager(activity);
        // inner lives in a manager that host owns, so covering host pauses inner too, as the check
        // after the second push shows.
        host.addManager(hosted);
        hosted.push(activity, inner, null, null);
        manager.push(activity, host, null, null);
        manager.push(activity, screen("top"), null, null);
        assertTrue(inner.isPaused());

        // Releasing empties the stack and destroys the nested screen along with its host.
        manager.release(activity);
        assertNull(manager.peek());
        assertTrue(host.isDestroyed());
        assertTrue(inner.isDestroyed());
    }
}
