/*
 * Tests the chat service API without screens, switching between users who take turns on one
 * device. The as helper signs a user in and waits for the chat login. The await helper listens for
 * one chat notification, runs an action and waits until that notification arrives. The tests cover
 * sending text and an image, unread counts and download at the receiver, a reply reaching an
 * active session, resending after a failed send, blocking, deleting messages and sessions, and
 * paging older history.
 */
package com.elmetia.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.Host;
import com.elmetia.core.AppContext;
import com.elmetia.core.UrlBuilder;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class KTChatTest {
    @After
    public void tearDown() {
        LoginManager.clearCurrentUser();
        Host.finish();
    }

    @Test
    public void messagesShowUnreadAtTheReceiverAndRepliesComeBackByPolling() throws Exception {
        Host.start();
        UserProfile b = as("13920000002");
        // B's session is kept so that B can later send a message while A is signed in.
        String bSession = LoginManager.getSession();
        UserProfile a = as("13920000001");
        await("message.send.success", () -> KTChat.sendMessage(null, text(b.userId, "Hello B")));
        byte[] picture = new byte[256];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) i;
        }
        File file = new File(AppContext.getContext().getCacheDir(), "picture.jpg");
        Files.write(file.toPath(), picture);
        // The image message starts as a text message with no text. Its type becomes 2, and its
        // media points at a 256-byte file holding the bytes 0 to 255.
        KTChatMessage image = text(b.userId, null);
        image.type = 2;
        image.media = new KTChatMedia();
        image.media.path = file.getPath();
        await("message.send.success", () -> KTChat.sendMessage(null, image));
        // After the success notification the message's status reads 4, the value later tests wait
        // for on sent messages.
        assertEquals(4, image.status);

        // Signing in as the receiver fetches the waiting messages; the session from A then counts
        // both of them as unread.
        await("messages.get.success", () -> as("13920000002"));
        List<?> sessions = (List<?>) await("sessionlist.get.success", () -> KTChat.requestSessionList(null)).data;
        KTChatTarget fromA = (KTChatTarget) sessions.get(0);
        assertEquals(a.userId, fromA.getId());
        assertEquals(2, KTChat.unreadMessageCount(null, fromA));
        KTChatMessage received = KTChat.lastMessage(null, fromA);
        await("messages.download.success", () -> KTChat.downloadMessage(AppContext.getContext(), received));
        // The downloaded large image must hold exactly the bytes that were sent.
        assertArrayEquals(picture, Files.readAllBytes(new File(received.media.largeImagePath).toPath()));
        KTChat.markMessagesAsRead(null, fromA);
        await("message.send.success", () -> KTChat.sendMessage(null, text(a.userId, "Hello A")));

        await("messages.get.success", () -> as("13920000001"));
        KTChatUser toB = user(b.userId);
        assertEquals("Hello A", KTChat.lastMessage(null, toB).text);
        assertEquals(1, KTChat.unreadMessageCount(null, toB));
        // While A's session with B is active, a message B posts through the send endpoint arrives
        // as a receive notification. Its status is 2 rather than the 4 seen on sent messages.
        KTChat.activateSession(null, toB);
        Notification live = await("message.receive_success", () -> {
            KTNetRequest request = new KTNetRequest(UrlBuilder.buildUrl("chat/message/send"), null);
            request.addParameter("session", bSession);
            request.addParameter("receiver_id", a.userId);
            request.addParameter("text", "Still there?");
            request.setHttpMethod(1);
            request.send();
        });
        assertEquals("Still there?", ((KTChatMessage) live.data).text);
        assertEquals(2, ((KTChatMessage) live.data).status);
    }

    @Test
    public void aFailedSendIsResentAndABlockRefusesMessagesUntilLifted() throws Exception {
        Host.start();
        UserProfile b = as("13920000004");
        UserProfile a = as("13920000003");
        // Points the server property at a port with nothing listening, so the send fails. After
        // Host.server() the message, left with status 5, is deleted and sent anew, ending with
        // status 4.
        System.setProperty("elmetia.server", "http://localhost:1/");
        KTChatMessage message = text(b.userId, "Are you there?");
        await("message.send.failed", () -> KTChat.sendMessage(null, message));
        Host.server();
        assertEquals(5, message.status);
        KTChat.deleteMessage(null, message);
        await("message.send.success", () -> KTChat.sendMessage(null, message));
        assertEquals(4, message.status);

        as("13920000004");
        // B blocks A and sees A in the blocked list. A's next send then fails with error code 805
        // until B lifts the block.
        await("user.block.success", () -> KTChat.blockUser(null, user(a.userId)));
        List<?> blocked = (List<?>) await("blocklist.get.success", () -> KTChat.requestBlockedList(null)).data;
        assertEquals(a.userId, ((KTChatTarget) blocked.get(0)).getId());
        as("13920000003");
        assertEquals(805, await("message.send.failed", () -> KTChat.sendMessage(null, text(b.userId, "Hello?"))).errorCode);

        as("13920000004");
        await("user.unblock.success", () -> KTChat.unblockUser(null, user(a.userId)));
        as("13920000003");
        await("message.send.success", () -> KTChat.sendMessage(null, text(b.userId, "Hello?")));
    }

    @Test
    public void messagesAndSessionsAreDeletedAndOlderHistoryPagesBack() throws Exception {
        Host.start();
        UserProfile b = as("13920000006");
        UserProfile a = as("13920000005");
        ArrayList<KTChatMessage> sent = new ArrayList<KTChatMessage>();
        // The 25 sends are all started without waiting; the wait then covers all of them through
        // their status.
        for (int i = 0; i < 25; i++) {
            sent.add(text(b.userId, "Message " + i));
            KTChat.sendMessage(null, sent.get(i));
        }
        Host.waitFor(() -> sent.stream().allMatch(message -> message.status == 4));

        await("messages.get.success", () -> as("13920000006"));
        KTChatUser fromA = user(a.userId);
        // The first load gives 20 messages and asking for older ones gives 25. Deleting the last
        // of those leaves 24 in a fresh load.
        assertEquals(20, messages(fromA, false).size());
        ArrayList<KTChatMessage> all = messages(fromA, true);
        assertEquals(25, all.size());
        KTChat.deleteMessage(null, all.get(24));
        assertEquals(24, messages(fromA, false).size());

        await("messages.get.success", () -> as("13920000006"));
        // After another fetch from the server, the deleted message does not come back.
        for (KTChatMessage message : messages(fromA, false)) {
            assertNotEquals(all.get(24).messageId, message.messageId);
        }
        // Once the session is deleted with the flag set, the session list is empty, and so is the
        // history even after signing in again.
        KTChat.deleteSession(null, fromA, true);
        assertTrue(((List<?>) await("sessionlist.get.success", () -> KTChat.requestSessionList(null)).data).isEmpty());
        as("13920000006");
        assertTrue(messages(fromA, true).isEmpty());
    }

    /**
     * Signs out, and in as the user of the phone number, as the sign-in screens end; then waits
     * for the chat to sign in.
     */
    private static UserProfile as(String phone) {
        LoginManager.clearCurrentUser();
        UserProfile user = Host.signIn(phone);
        // The chat logs itself in after completeLogin, and loginStatus 1 is what the wait takes as
        // done.
        LoginManager.completeLogin(AppContext.getContext(), null, null);
        Host.waitFor(() -> KTChat.loginStatus(null) == 1);
        return user;
    }

    private static Notification await(String name, Runnable action) {
        final Notification[] heard = new Notification[1];
        Observer observer = (o, notification) -> heard[0] = (Notification) notification;
        // The observer is added before the action runs, so a notification posted during the call
        // is not missed. It is removed in finally even when the wait fails.
        NotificationCenter.addObserver(observer, "elmetia.notification.chat." + name);
        try {
            action.run();
            Host.waitFor(() -> heard[0] != null);
        } finally {
            NotificationCenter.removeObserver(observer);
        }
        // Returns the notification itself, whose data and errorCode the callers read.
        return heard[0];
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<KTChatMessage> messages(KTChatTarget target, boolean older) {
        return (ArrayList<KTChatMessage>) await("messages.load.success", () -> KTChat.requestMessages(null, target, older)).data;
    }

    private static KTChatMessage text(String to, String text) {
        KTChatMessage message = new KTChatMessage();
        message.sender = KTChat.currentLoginUser(null);
        message.receiver = user(to);
        // Every message built here is type 3, with the current chat user as sender and a bare user
        // holding only the id as receiver.
        message.type = 3;
        message.text = text;
        return message;
    }

    private static KTChatUser user(String userId) {
        KTChatUser user = new KTChatUser();
        user.userId = userId;
        return user;
    }
}
