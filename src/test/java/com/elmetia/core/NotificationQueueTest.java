/*
 * Checks that a screen covered by another on the controller stack holds back notifications and
 * replays them when it returns to the top. Listening records each notification name it handles. It
 * observes two names but registers only the urgent one through addNotificationName, and the test
 * expects that one to arrive at once while covered. Popping the covering screen delivers the held
 * event, and popping this screen too stops delivery.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.ui.MessageController;
import com.elmetia.widget.ControllerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationQueueTest {
    static class Listening extends MessageController {
        final ArrayList<String> heard = new ArrayList<String>();

        Listening(Activity activity) {
            super(activity, "", "");
            NotificationCenter.addObserver(this, "test.event");
            // Names registered here are expected to reach the screen even while another screen
            // covers it.
            addNotificationName("test.urgent");
            NotificationCenter.addObserver(this, "test.urgent");
        }

        @Override
        protected void handleNotification(Notification notification) {
            heard.add(notification.name);
        }
    }

    @Test
    public void aPausedScreenQueuesNotificationsUntilItResumes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerManager manager = new ControllerManager(activity);
        Listening screen = new Listening(activity);
        manager.push(activity, screen, null, null);
        // This second screen covers Listening, so plain notifications to it are held from here on.
        manager.push(activity, new MessageController(activity, "", ""), null, null);

        NotificationCenter.post("test.event");
        NotificationCenter.post("test.urgent");
        assertEquals("[test.urgent]", screen.heard.toString());

        manager.pop(activity, null, null);
        assertEquals("[test.urgent, test.event]", screen.heard.toString());

        // With the screen off the stack, the new post must not reach it, so the count stays at 2.
        manager.pop(activity, null, null);
        NotificationCenter.post("test.event");
        assertEquals(2, screen.heard.size());
    }
}
