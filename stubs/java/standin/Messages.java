// Part of the community stand-in server (see CommunityServer): the message box and the notices.
// Each user's box starts with the messages of stubs/data/messages.json, each a new message with an
// id above all before; a guest has none. The notices of that file are for every player. A reward
// is claimed once per user; a message's deep link is redeemed once.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Messages {
    static final int NO_SUCH_MESSAGE = 150501;
    static final int ALREADY_TAKEN = 150502;
    static final int NOTHING_TO_TAKE = 150503;

    static JSONArray welcome;
    static final List<JSONObject> notices = new ArrayList<JSONObject>();
    /**
     * Each user's messages, newest first: their own fields, "id" and "status" ("0" unread, "1"
     * read, "2" reward claimed or link redeemed).
     */
    static final Map<String, List<JSONObject>> boxes = new HashMap<String, List<JSONObject>>();
    /**
     * The notices whose rewards were claimed, as "noticeId:userId".
     */
    static final Set<String> claimed = new HashSet<String>();
    private static long lastId;

    static void register(CommunityServer server) throws Exception {
        JSONObject file = new JSONObject(Games.read("messages.json"));
        welcome = file.getJSONArray("messages");
        JSONArray list = file.getJSONArray("notices");
        for (int i = 0; i < list.length(); i++) {
            JSONObject notice = list.getJSONObject(i).put("id", String.valueOf(++lastId));
            notice.put("picture", Images.put("notice/" + lastId + ".png", Images.placeholder(40 * i)));
            notices.add(notice);
        }
        server.on("game/message/query", call -> {
            long last = Long.parseLong(call.param("last_id") == null ? "0" : call.param("last_id"));
            String userId = userId(call);
            long newest = last;
            JSONArray fresh = new JSONArray();
            for (JSONObject notice : notices) {
                if (id(notice) > last) {
                    fresh.put(shown(notice, userId));
                    newest = Math.max(newest, id(notice));
                }
            }
            int count = 0;
            for (JSONObject message : box(userId)) {
                if (id(message) > last) {
                    count += "0".equals(message.getString("status")) ? 1 : 0;
                    newest = Math.max(newest, id(message));
                }
            }
            return new JSONObject().put("last_id", String.valueOf(newest)).put("count", count).put("notices", fresh);
        });
        server.on("game/message/list", call -> {
            List<JSONObject> box = box(userId(call));
            int cursor = call.intParam("cursor", 0);
            JSONArray page = new JSONArray();
            for (int i = cursor; i < box.size() && i < cursor + call.intParam("count", 15); i++) {
                page.put(box.get(i));
            }
            return new JSONObject().put("messages", page).put("total", box.size())
                    .put("next_cursor", String.valueOf(cursor + page.length()));
        });
        server.on("game/message/read", call -> {
            List<String> ids = Arrays.asList(String.valueOf(call.param("msg_ids")).split(","));
            for (JSONObject message : box(userId(call))) {
                if (ids.contains(message.getString("id")) && "0".equals(message.getString("status"))) {
                    message.put("status", "1");
                }
            }
            return null;
        });
        server.on("game/message/delete", call -> {
            String userId = Accounts.user(call).getString("user_id");
            box(userId).remove(find(call, userId));
            return null;
        });
        server.on("game/message/clear", call -> {
            box(Accounts.user(call).getString("user_id")).clear();
            return null;
        });
        server.on("game/message/reward", call -> {
            String userId = Accounts.user(call).getString("user_id");
            JSONObject message = find(call, userId);
            if (!message.has("rewards")) {
                throw new CommunityServer.Failure(NOTHING_TO_TAKE, "This message holds no reward");
            }
            take(message, userId);
            return new JSONObject().put("message_id", message.getString("id")).put("contents", message.getJSONArray("rewards"));
        });
        server.on("game/message/deeplink", call -> {
            String userId = userId(call);
            JSONObject message = find(call, userId);
            if (!message.has("deep_link")) {
                throw new CommunityServer.Failure(NOTHING_TO_TAKE, "This message holds no link");
            }
            if (!notices.contains(message)) {
                take(message, userId);
            }
            return new JSONObject().put("deep_link", message.getString("deep_link"));
        });
    }

    private static long id(JSONObject message) throws Exception {
        return Long.parseLong(message.getString("id"));
    }

    /**
     * The signed-in user of the call, or null for a guest.
     */
    private static String userId(CommunityServer.Call call) throws Exception {
        return call.param("session") == null ? null : Accounts.user(call).getString("user_id");
    }

    /**
     * The user's box, made from the welcome messages on first use; a guest's is empty.
     */
    private static List<JSONObject> box(String userId) throws Exception {
        if (userId == null) {
            return new ArrayList<JSONObject>();
        }
        if (!boxes.containsKey(userId)) {
            List<JSONObject> box = new ArrayList<JSONObject>();
            for (int i = 0; i < welcome.length(); i++) {
                box.add(0, new JSONObject(welcome.getJSONObject(i).toString()).put("id", String.valueOf(++lastId)).put("status", "0"));
            }
            boxes.put(userId, box);
        }
        return boxes.get(userId);
    }

    /**
     * A notice as the user sees it: status "2" once they claimed its reward.
     */
    private static JSONObject shown(JSONObject notice, String userId) throws Exception {
        return new JSONObject(notice.toString()).put("status", claimed.contains(notice.getString("id") + ":" + userId) ? "2" : "0");
    }

    /**
     * The notice, or the user's message, that the call names.
     */
    private static JSONObject find(CommunityServer.Call call, String userId) throws Exception {
        String id = String.valueOf(call.param("msg_id"));
        for (JSONObject message : notices) {
            if (message.getString("id").equals(id)) {
                return message;
            }
        }
        for (JSONObject message : box(userId)) {
            if (message.getString("id").equals(id)) {
                return message;
            }
        }
        throw new CommunityServer.Failure(NO_SUCH_MESSAGE, "This message was deleted");
    }

    private static void take(JSONObject message, String userId) throws Exception {
        boolean taken;
        if (notices.contains(message)) {
            taken = !claimed.add(message.getString("id") + ":" + userId);
        } else {
            taken = "2".equals(message.getString("status"));
            message.put("status", "2");
        }
        if (taken) {
            throw new CommunityServer.Failure(ALREADY_TAKEN, "You already have this");
        }
    }
}
