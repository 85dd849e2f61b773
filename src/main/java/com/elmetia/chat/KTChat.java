package com.elmetia.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.UrlBuilder;
import com.elmetia.login.LoginManager;
import com.elmetia.network.request.NetRequests;
import com.elmetia.open.KTError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observer;

/**
 * The chat: it signs in with the community's signed-in user, keeps one session per partner (its
 * messages, so the last one and the unread count), sends, and receives by asking the server for
 * new messages every few seconds while signed in. Every call answers with an
 * "elmetia.notification.chat.*" notification.
 */
public class KTChat {
    private static final String CHAT = "elmetia.notification.chat.";
    private static final long POLL_INTERVAL = 3000;
    private static final long RETRY_INTERVAL = 5000;

    /**
     * The messages are kept oldest first, so the last one is the latest.
     */
    private static class Session {
        KTChatUser user;
        final ArrayList<KTChatMessage> messages = new ArrayList<KTChatMessage>();
    }

    /**
     * Keyed by the partner's id, from target.getId().
     */
    private static final HashMap<String, Session> sessions = new HashMap<String, Session>();
    private static KTChatUser user;
    /**
     * 0 signed out, 2 signing in, 1 signed in.
     */
    private static int status;
    /**
     * The server's last message id that the chat has asked past; -1 before the first sync.
     */
    private static long cursor = -1;
    /**
     * Counts local record ids for received and sent messages alike. clear() leaves it as it is, so
     * record ids stay distinct across sign-ins.
     */
    private static int lastRecordId;
    private static String activeId;
    private static Handler handler;

    /**
     * Any notification other than logout, so a finished login or register, signs in. login() does
     * nothing when the chat already follows that user.
     */
    private static final Observer accountObserver = (observable, data) -> {
        if (((Notification) data).isNamed("elmetia.notification.account.logout")) {
            logout();
        } else {
            login();
        }
    };

    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending poll.
     */
    private static final Runnable poll = KTChat::receive;
    /**
     * A failed chat sign-in is tried again after a while, not at once.
     */
    private static final Runnable retry = () -> {
        retrying = false;
        login();
    };
    /**
     * True while retry waits, so loginStatus does not start a second sign-in meanwhile.
     */
    private static boolean retrying;

    /**
     * Starts with the program: the chat follows the community's sign-in and sign-out from now on,
     * and signs in at once when a user is signed in.
     */
    public static void start(Context context) {
        NotificationCenter.addObserver(accountObserver, "com.elmetia.notification.account.loginorregister.finish");
        NotificationCenter.addObserver(accountObserver, "elmetia.notification.account.logout");
        login();
        // Otherwise the poll starts when the sign-in answers.
        if (status == 1) {
            schedule(0);
        }
    }

    /**
     * 1 once the chat signed in. A signed-in user whose chat sign-in failed tries again here,
     * unless a retry is already waiting.
     */
    public static int loginStatus(Context context) {
        if (status == 0 && !retrying) {
            login();
        }
        return status;
    }

    public static KTChatUser currentLoginUser(Context context) {
        return status == 1 ? user : null;
    }

    private static void login() {
        String userId = LoginManager.getCurrentUserId();
        // After a failure clear() has set user to null, so the same user can try again.
        if (userId == null || user != null && userId.equals(user.userId)) {
            return;
        }
        // Drops the last user's sessions, cursor and pending poll before the switch.
        clear();
        retrying = false;
        handler().removeCallbacks(retry);
        final KTChatUser me = new KTChatUser();
        me.userId = userId;
        user = me;
        status = 2;
        call("chat/user/login", false, (request, success, result, error) -> {
            // The answer belongs to a sign-in that a sign-out or another user replaced since, so
            // it must not touch the new state.
            if (user != me) {
                return;
            }
            if (success) {
                me.parse(((JSONObject) result).optJSONObject("user"));
                status = 1;
                schedule(0);
            } else {
                // Leaves user null and status 0, then tries again in 5 s.
                clear();
                retrying = true;
                handler().postDelayed(retry, RETRY_INTERVAL);
            }
            post(success ? "user.login.success" : "user.login.failed", null, error);
        });
    }

    private static void logout() {
        clear();
        // The sessions are empty by now, so the badges get 0.
        KTChatHelper.updateNewStatus(null);
        post("user.logout.success", null, null);
    }

    private static void clear() {
        user = null;
        status = 0;
        cursor = -1;
        activeId = null;
        sessions.clear();
        handler().removeCallbacks(poll);
    }

    private static Handler handler() {
        if (handler == null) {
            // On the main looper, so poll and retry run on the main thread.
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static void schedule(long delay) {
        // At most one poll waits: a schedule(0) replaces a pending 3 s poll.
        handler().removeCallbacks(poll);
        handler().postDelayed(poll, delay);
    }

    /**
     * Asks for the messages that came since the last time. The first time after sign-in brings
     * the latest messages, both ways (messages.get.success); later ones each come as
     * message.receive_success.
     */
    private static void receive() {
        final KTChatUser me = user;
        // While signing in or signed out the chain stops. Only a successful sign-in starts it
        // again.
        if (status != 1) {
            return;
        }
        call("chat/message/new", false, (request, success, result, error) -> {
            // An old user's chain ends here, since no next poll is scheduled.
            if (user != me) {
                return;
            }
            if (success) {
                boolean first = cursor < 0;
                cursor = ((JSONObject) result).optLong("cursor");
                ArrayList<KTChatMessage> added = store(((JSONObject) result).optJSONArray("messages"), false);
                // The first sync only stores, with no message.receive_success and no mark as read,
                // and posts one messages.get.success instead.
                for (KTChatMessage message : first ? new ArrayList<KTChatMessage>() : added) {
                    // The active partner's messages are read as they come.
                    if (message.sender.getId().equals(activeId)) {
                        markMessageAsRead(null, message);
                    }
                    post("message.receive_success", message, null);
                }
                if (first && !added.isEmpty()) {
                    post("messages.get.success", null, null);
                }
                if (!added.isEmpty()) {
                    KTChatHelper.updateNewStatus(null);
                }
            } else {
                post("message.receive_failed", null, error);
            }
            // The next poll is asked 3 s after this answer, whether it failed or not, so polls
            // never overlap.
            schedule(POLL_INTERVAL);
        }, "since", cursor);
    }

    /**
     * Keeps the server's messages (in the order they were sent) that the sessions do not hold yet,
     * after the messages kept or, for older ones, before them.
     */
    private static ArrayList<KTChatMessage> store(JSONArray list, boolean older) {
        ArrayList<KTChatMessage> added = new ArrayList<KTChatMessage>();
        for (int n = 0; list != null && n < list.length(); n++) {
            // With older, the list is walked from its end and each message goes in at index 0, so
            // the order stays oldest first: [m1, m2, m3] ends as m1, m2, m3 before the kept ones.
            JSONObject json = list.optJSONObject(older ? list.length() - 1 - n : n);
            boolean mine = user.userId.equals(json.optString("sender_id"));
            KTChatUser partner = new KTChatUser();
            // The partner is the receiver of one's own messages, otherwise the sender.
            partner.userId = json.optString(mine ? "receiver_id" : "sender_id");
            Session session = session(partner);
            String messageId = json.optString("message_id");
            boolean kept = false;
            // A message_id already in the session is skipped, so overlapping pages, or a sent
            // message coming back in a poll, are not kept twice.
            for (KTChatMessage message : session.messages) {
                kept |= messageId.equals(message.messageId);
            }
            if (kept) {
                continue;
            }
            KTChatMessage message = new KTChatMessage();
            message.messageId = messageId;
            message.recordId = String.valueOf(++lastRecordId);
            message.time = json.optLong("time");
            message.type = json.optInt("type");
            message.text = json.optString("text", null);
            if (json.has("image")) {
                message.media = new KTChatMedia();
                message.media.path = UrlBuilder.buildUrl(json.optString("image"));
            }
            message.sender = mine ? user : session.user;
            message.receiver = mine ? session.user : user;
            // One's own messages are 4. The partner's are 2 when read, else 1, and only 1 counts
            // as unread.
            message.status = mine ? 4 : json.optBoolean("read") ? 2 : 1;
            session.messages.add(older ? 0 : session.messages.size(), message);
            added.add(message);
        }
        return added;
    }

    private static Session session(KTChatTarget target) {
        Session session = sessions.get(target.getId());
        if (session == null) {
            session = new Session();
            // A KTChatUser target is kept as the session's user, so what it parses shows in the
            // session.
            session.user = target instanceof KTChatUser ? (KTChatUser) target : new KTChatUser();
            session.user.userId = target.getId();
            sessions.put(target.getId(), session);
        }
        return session;
    }

    /**
     * The partners of the sessions that hold messages, the latest conversation first
     * (sessionlist.get.success, data a List of KTChatTarget; sessionlist.get.failed while the
     * chat is not signed in).
     */
    public static void requestSessionList(Context context) {
        if (status != 1) {
            post("sessionlist.get.failed", null, null);
            return;
        }
        ArrayList<KTChatTarget> targets = new ArrayList<KTChatTarget>();
        for (Session session : sessions.values()) {
            if (!session.messages.isEmpty()) {
                targets.add(session.user);
            }
        }
        // The latest message first. Every listed session holds messages, so lastMessage is never
        // null here.
        Collections.sort(targets, (a, b) -> Long.compare(lastMessage(null, b).time, lastMessage(null, a).time));
        post("sessionlist.get.success", targets, null);
    }

    public static KTChatMessage lastMessage(Context context, KTChatTarget target) {
        // Asking about an unknown target makes it an empty session, which the session list leaves
        // out.
        ArrayList<KTChatMessage> messages = session(target).messages;
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public static int unreadMessageCount(Context context, KTChatTarget target) {
        int count = 0;
        for (KTChatMessage message : session(target).messages) {
            count += message.status == 1 ? 1 : 0;
        }
        return count;
    }

    public static void markMessagesAsRead(Context context, KTChatTarget target) {
        KTChatMessage last = null;
        for (KTChatMessage message : session(target).messages) {
            if (message.status == 1) {
                message.status = 2;
                last = message;
            }
        }
        // One request for the latest, since the server marks the earlier ones with it.
        if (last != null) {
            read(last);
        }
    }

    public static void markMessageAsRead(Context context, KTChatMessage message) {
        if (message.status == 1) {
            message.status = 2;
            read(message);
        }
    }

    /**
     * Tells the server the message was read, with the partner's earlier ones.
     */
    private static void read(KTChatMessage message) {
        call("chat/message/read", true, null, "message_id", message.messageId);
        KTChatHelper.updateNewStatus(null);
    }

    /**
     * The messages kept with the target, oldest first (messages.load.success, data an ArrayList
     * of KTChatMessage); with older, first the page of messages before them from the server
     * (messages.load.failed when that fails).
     */
    public static void requestMessages(Context context, KTChatTarget target, boolean older) {
        final ArrayList<KTChatMessage> messages = session(target).messages;
        if (status != 1) {
            post("messages.load.failed", null, null);
            return;
        } else if (!older) {
            // A copy, so later stores do not change the list a listener holds.
            post("messages.load.success", new ArrayList<KTChatMessage>(messages), null);
            return;
        }
        // The oldest kept message with a server id. Messages still sending have none, and "0"
        // stands when no message has one.
        String before = "0";
        for (KTChatMessage message : messages) {
            if (message.messageId != null) {
                before = message.messageId;
                break;
            }
        }
        final KTChatUser me = user;
        call("chat/message/history", false, (request, success, result, error) -> {
            // A page that comes after the user changed is dropped, but the load notification is
            // still posted.
            if (success && user == me) {
                store(((JSONObject) result).optJSONArray("messages"), true);
            }
            post(success ? "messages.load.success" : "messages.load.failed", new ArrayList<KTChatMessage>(messages), error);
        }, "user_id", target.getId(), "before", before);
    }

    /**
     * Sends the message to its receiver: it gets its recordId, and status 3 until the server
     * answers; then 4 and message.send.success, or 5 and message.send.failed with the error code
     * (805: the receiver blocked the sender). Data: the message. An image is uploaded first.
     */
    public static void sendMessage(Context context, final KTChatMessage message) {
        // The same counter as received messages, so record ids never clash.
        message.recordId = String.valueOf(++lastRecordId);
        message.status = 3;
        message.time = System.currentTimeMillis();
        // Shown at once, with the local time until the server's answer.
        session(message.receiver).messages.add(message);
        // Type 2 is an image, uploaded first and then sent by its server name. Others go with
        // image null.
        if (message.type != 2) {
            deliver(message, null);
            return;
        }
        byte[] image;
        try {
            image = Files.readAllBytes(new File(message.media.path).toPath());
        } catch (Exception e) {
            // An unreadable file fails with code -1 and no request.
            sent(message, new KTError(-1, "Cannot read " + message.media.path));
            return;
        }
        call("chat/image/upload", true, (request, success, result, error) -> {
            if (success) {
                deliver(message, ((JSONObject) result).optString("image"));
            } else {
                sent(message, error);
            }
        }, "image", image);
    }

    private static void deliver(final KTChatMessage message, String image) {
        call("chat/message/send", true, (request, success, result, error) -> {
            if (success) {
                // The server's id is what a poll's duplicate check matches.
                message.messageId = ((JSONObject) result).optString("message_id");
                message.time = ((JSONObject) result).optLong("time");
            }
            sent(message, error);
        }, "receiver_id", message.receiver.getId(), "type", message.type, "text", message.text, "image", image);
    }

    private static void sent(KTChatMessage message, Object error) {
        message.status = error == null ? 4 : 5;
        post(error == null ? "message.send.success" : "message.send.failed", message, error);
    }

    /**
     * Downloads an image message's picture into a local file, its media's largeImagePath
     * (messages.download.success or .failed, data the message).
     */
    public static void downloadMessage(final Context context, final KTChatMessage message) {
        final File file = new File(context.getCacheDir(), "chat_" + message.messageId + ".jpg");
        // Off the main thread.
        new Thread(() -> {
            boolean done;
            try (InputStream in = new URL(message.media.path).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                message.media.largeImagePath = file.getPath();
                done = true;
            } catch (Exception e) {
                done = false;
            }
            // errorCode stays 0 even when the download fails.
            post(done ? "messages.download.success" : "messages.download.failed", message, null);
        }).start();
    }

    public static void deleteMessage(Context context, KTChatMessage message) {
        for (Session session : sessions.values()) {
            session.messages.remove(message);
        }
        // A message still sending has no server id and goes only here.
        if (message.messageId != null) {
            call("chat/message/delete", true, null, "message_id", message.messageId);
        }
    }

    /**
     * Drops the session here and, with onServer, its messages on the server too.
     */
    public static void deleteSession(Context context, KTChatTarget target, boolean onServer) {
        // A later message from the partner starts a new session.
        sessions.remove(target.getId());
        if (onServer) {
            call("chat/session/delete", true, null, "user_id", target.getId());
        }
    }

    /**
     * While a session is active, what its partner sends is read at once.
     */
    public static void activateSession(Context context, KTChatTarget target) {
        activeId = target.getId();
    }

    public static void deactivateSession(Context context, KTChatTarget target) {
        if (target.getId().equals(activeId)) {
            activeId = null;
        }
    }

    /**
     * The user's profile and whether the signed-in user blocked them, read into the user
     * (userinfo.get.success or .failed, data the user).
     */
    public static void requestUserInfo(Context context, final KTChatUser target) {
        call("chat/user/info", false, (request, success, result, error) -> {
            if (success) {
                // Only the first user of the answer is read.
                target.parse(((JSONObject) result).optJSONArray("users").optJSONObject(0));
            }
            post(success ? "userinfo.get.success" : "userinfo.get.failed", target, error);
        }, "user_ids", target.userId);
    }

    public static void blockUser(Context context, KTChatUser target) {
        block(target, true);
    }

    public static void unblockUser(Context context, KTChatUser target) {
        block(target, false);
    }

    /**
     * user.block.success/.failed or user.unblock.success/.failed, data the user.
     */
    private static void block(final KTChatUser target, final boolean blocked) {
        final String name = blocked ? "user.block." : "user.unblock.";
        call(blocked ? "chat/user/block" : "chat/user/unblock", true, (request, success, result, error) -> {
            if (success) {
                target.isBlocked = blocked;
            }
            post(name + (success ? "success" : "failed"), target, error);
        }, "user_id", target.userId);
    }

    /**
     * The users whom the signed-in user blocked (blocklist.get.success, data a List of
     * KTChatTarget; blocklist.get.failed).
     */
    public static void requestBlockedList(Context context) {
        call("chat/user/blocklist", false, (request, success, result, error) -> {
            ArrayList<KTChatTarget> users = new ArrayList<KTChatTarget>();
            JSONArray list = success ? ((JSONObject) result).optJSONArray("users") : null;
            for (int i = 0; list != null && i < list.length(); i++) {
                KTChatUser blocked = new KTChatUser();
                blocked.parse(list.optJSONObject(i));
                users.add(blocked);
            }
            post(success ? "blocklist.get.success" : "blocklist.get.failed", success ? users : null, error);
        });
    }

    static int unreadCount(String exceptId) {
        int count = 0;
        for (Session session : sessions.values()) {
            // The partner given is left out, since their screen reads them.
            count += session.user.userId.equals(exceptId) ? 0 : unreadMessageCount(null, session.user);
        }
        return count;
    }

    /**
     * Sends a request with the signed-in user's session; params are names and values in turn.
     */
    static int call(String path, boolean post, KTNetRequestListener listener, Object... params) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl(path), true, listener);
        // params come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter((String) params[i], params[i + 1]);
        }
        request.setHttpMethod(post ? 1 : 0);
        return NetRequests.send(request);
    }

    private static void post(String name, Object data, Object error) {
        Notification notification = new Notification(CHAT + name);
        notification.data = data;
        // 0 means no error. Any error passed must be a KTError.
        notification.errorCode = error == null ? 0 : ((KTError) error).code;
        NotificationCenter.post(notification);
    }
}
