package com.elmetia.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.model.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * What the chat screens share beside the chat itself.
 */
public class KTChatHelper {
    private static final int MAX_IMAGE_SIZE = 1280;
    /**
     * The partner whose messages updateNewStatus leaves out.
     */
    private static String targetId;

    /**
     * The partner of the conversation on screen, or null: their messages are left out of the
     * new-message badge, since the screen reads them.
     */
    public static void setTargetId(String id) {
        targetId = id;
    }

    public static void copyProfileToChatUser(UserProfile profile, KTChatUser user) {
        user.userId = profile.userId;
        user.nickname = profile.nickname;
        user.avatarUrl = profile.avatarUrl;
    }

    public static boolean isMessageSendFromMe(KTChatMessage message) {
        KTChatUser me = KTChat.currentLoginUser(null);
        // False while the chat is not signed in.
        return me != null && message.sender != null && me.userId.equals(message.sender.getId());
    }

    /**
     * Makes a picked picture (a Uri, or a file path) ready to send: a JPEG file of at most 1280
     * pixels a side. Runs on a worker thread; null when the picture cannot be read.
     */
    public static String preprocessImagePath(ContentResolver resolver, Object source) {
        Uri uri = source instanceof Uri ? (Uri) source : Uri.fromFile(new File(String.valueOf(source)));
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, without pixels.
            options.inJustDecodeBounds = true;
            decode(resolver, uri, options);
            options.inSampleSize = 1;
            // 4000x3000: 4000/2 is 2000, still over 1280, and 4000/4 is 1000, so it is sampled by
            // 4 to 1000x750. When the bounds are unreadable, outWidth is -1 and the loop does not
            // run.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
                options.inSampleSize *= 2;
            }
            // A second pass opens a new stream, since the first one is used up.
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(resolver, uri, options);
            if (bitmap == null) {
                return null;
            }
            // The name takes the time, so each picture gets its own file.
            File file = new File(AppContext.getContext().getCacheDir(), "chat_send_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Reads the targets' nicknames and avatars from the server into them; the handler then gets
     * what 3, or what 4 with the KTError.
     * @return the request's tag
     */
    public static int updateUserProfile(final List<KTChatTarget> targets, final Handler handler) {
        StringBuilder ids = new StringBuilder();
        for (KTChatTarget target : targets) {
            // Comma-separated ids. An empty list sends "".
            ids.append(ids.length() == 0 ? "" : ",").append(target.getId());
        }
        return KTChat.call("chat/user/info", false, (request, success, result, error) -> {
            // On failure no target is changed, but the handler still gets 4.
            JSONArray users = success ? ((JSONObject) result).optJSONArray("users") : new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                for (KTChatTarget target : targets) {
                    // Only KTChatUser targets are filled, matched by "user_id".
                    if (target instanceof KTChatUser && target.getId().equals(users.optJSONObject(i).optString("user_id"))) {
                        ((KTChatUser) target).parse(users.optJSONObject(i));
                    }
                }
            }
            // The message's obj is the error, null on success.
            handler.sendMessage(handler.obtainMessage(success ? 3 : 4, error));
        }, "user_ids", ids.toString());
    }

    /**
     * Tells the badges how many chat messages are unread (com.elmetia.newmsgstatus.changed,
     * type 2, count).
     */
    public static void updateNewStatus(Context context) {
        Notification notification = new Notification("com.elmetia.newmsgstatus.changed");
        notification.type = 2;
        notification.count = KTChat.unreadCount(targetId);
        NotificationCenter.post(notification);
    }

    /**
     * What a user data message carries: a NewFriendshipNotification for
     * {"type": "new_friendship", "sender_id", "receiver_id"}, else null.
     */
    public static Object parseChatUserData(KTChatMessage message) {
        JSONObject json;
        try {
            // Text that is not a JSON object gives null.
            json = new JSONObject(message.text);
        } catch (Exception e) {
            return null;
        }
        if (!"new_friendship".equals(json.optString("type"))) {
            return null;
        }
        KTChatModel.NewFriendshipNotification notification = new KTChatModel.NewFriendshipNotification();
        notification.senderId = json.optString("sender_id");
        notification.receiverId = json.optString("receiver_id");
        return notification;
    }
}
