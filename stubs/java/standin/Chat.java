// Part of the community stand-in server (see CommunityServer): chat. Messages between users with
// whether their receiver read them and whom each user deleted them for, blocks, uploaded images,
// which the image store (Images) serves under images/chat/, and who signed in to the chat (the
// friends lists call them active).
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Chat {
    static final int BLOCKED = 805;
    static final int PAGE = 20;

    /**
     * Every message, message_id n at place n - 1.
     */
    static final List<JSONObject> messages = new ArrayList<JSONObject>();
    static final Map<String, Set<Integer>> deleted = new HashMap<String, Set<Integer>>();
    static final Map<String, Set<String>> blocked = new HashMap<String, Set<String>>();
    /**
     * The users who signed in to the chat: the friends lists call them active.
     */
    static final Set<String> chatUsers = new HashSet<String>();
    static int images;

    static void register(CommunityServer server) {
        server.on("chat/user/login", call -> {
            chatUsers.add(me(call));
            return new JSONObject().put("user", Accounts.publicUser(Accounts.user(call)));
        });
        server.on("chat/message/send", call -> {
            String me = me(call);
            String to = Accounts.find(call.param("receiver_id")).getString("user_id");
            if (set(blocked, to).contains(me)) {
                throw new CommunityServer.Failure(BLOCKED, "The receiver does not take your messages");
            }
            JSONObject message = new JSONObject().put("message_id", messages.size() + 1).put("sender_id", me)
                    .put("receiver_id", to).put("type", call.intParam("type", 3)).put("text", call.param("text"))
                    .put("image", call.param("image")).put("time", System.currentTimeMillis()).put("read", false);
            messages.add(message);
            return message;
        });
        // What the user received after the cursor; with no cursor yet (-1), their latest messages
        // both ways.
        server.on("chat/message/new", call -> {
            String me = me(call);
            int since = call.intParam("since", -1);
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject message : visible(me, null)) {
                if (since < 0 || message.getInt("message_id") > since && me.equals(message.getString("receiver_id"))) {
                    found.add(message);
                }
            }
            return new JSONObject().put("messages", latest(found, since < 0 ? PAGE : found.size()))
                    .put("cursor", messages.size());
        });
        // The page of messages with one user before a message (before 0: the latest).
        server.on("chat/message/history", call -> {
            int before = call.intParam("before", 0);
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject message : visible(me(call), call.param("user_id"))) {
                if (before == 0 || message.getInt("message_id") < before) {
                    found.add(message);
                }
            }
            return new JSONObject().put("messages", latest(found, PAGE));
        });
        // The user read the message and what its sender sent them before it.
        server.on("chat/message/read", call -> {
            String me = me(call);
            JSONObject read = message(call);
            for (JSONObject message : visible(me, read.getString("sender_id"))) {
                if (me.equals(message.getString("receiver_id")) && message.getInt("message_id") <= read.getInt("message_id")) {
                    message.put("read", true);
                }
            }
            return null;
        });
        server.on("chat/message/delete", call -> {
            set(deleted, me(call)).add(message(call).getInt("message_id"));
            return null;
        });
        server.on("chat/session/delete", call -> {
            String me = me(call);
            for (JSONObject message : visible(me, call.param("user_id"))) {
                set(deleted, me).add(message.getInt("message_id"));
            }
            return null;
        });
        server.on("chat/image/upload", call -> {
            me(call);
            String name = "chat/" + (++images) + ".jpg";
            Images.put(name, Base64.getDecoder().decode(call.param("image")));
            return new JSONObject().put("image", "images/" + name);
        });
        server.on("chat/user/block", call -> {
            set(blocked, me(call)).add(Accounts.find(call.param("user_id")).getString("user_id"));
            return null;
        });
        server.on("chat/user/unblock", call -> {
            set(blocked, me(call)).remove(call.param("user_id"));
            return null;
        });
        server.on("chat/user/blocklist", call -> users(me(call), set(blocked, me(call))));
        server.on("chat/user/info", call -> users(me(call), List.of(call.param("user_ids").split(","))));
    }

    private static String me(CommunityServer.Call call) throws Exception {
        return Accounts.user(call).getString("user_id");
    }

    /**
     * The call's message, which its user sent or received.
     */
    private static JSONObject message(CommunityServer.Call call) throws Exception {
        int id = call.intParam("message_id", 0);
        JSONObject message = id < 1 || id > messages.size() ? null : messages.get(id - 1);
        String me = me(call);
        if (message == null || !me.equals(message.getString("sender_id")) && !me.equals(message.getString("receiver_id"))) {
            throw new CommunityServer.Failure(404, "No such message");
        }
        return message;
    }

    /**
     * The messages between the user and the partner (any partner if null) that the user has not
     * deleted, oldest first.
     */
    private static List<JSONObject> visible(String me, String partner) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject message : messages) {
            String sender = message.getString("sender_id");
            String receiver = message.getString("receiver_id");
            boolean mine = me.equals(sender) && (partner == null || partner.equals(receiver))
                    || me.equals(receiver) && (partner == null || partner.equals(sender));
            if (mine && !set(deleted, me).contains(message.getInt("message_id"))) {
                found.add(message);
            }
        }
        return found;
    }

    private static JSONArray latest(List<JSONObject> found, int count) {
        return new JSONArray(found.subList(Math.max(0, found.size() - count), found.size()));
    }

    private static JSONObject users(String me, Iterable<String> ids) throws Exception {
        JSONArray users = new JSONArray();
        for (String id : ids) {
            if (!id.isEmpty()) {
                users.put(Accounts.publicUser(Accounts.find(id)).put("is_blocked", set(blocked, me).contains(id)));
            }
        }
        return new JSONObject().put("users", users);
    }

    private static <T> Set<T> set(Map<String, Set<T>> sets, String userId) {
        Set<T> set = sets.get(userId);
        if (set == null) {
            set = new HashSet<T>();
            sets.put(userId, set);
        }
        return set;
    }
}
