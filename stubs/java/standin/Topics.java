// Part of the community stand-in server (see CommunityServer): the topic forum. Topics in the
// categories of the game's settings, their replies, likes (one per user), reports (what the
// moderators would get is printed in the log) and search. Images go to the image store.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class Topics {
    static final int NO_SUCH_TOPIC = 160401;
    static final int NOT_YOURS = 160403;
    static final int ALREADY_LIKED = 160409;
    static final int BAD_INPUT = 160400;

    /**
     * Topics and replies by id, oldest first: their own fields and "user_id".
     */
    static final Map<Long, JSONObject> topics = new LinkedHashMap<Long, JSONObject>();
    static final Map<Long, JSONObject> replies = new LinkedHashMap<Long, JSONObject>();
    /**
     * The users who like a topic ("topic:ID") or a reply ("reply:ID").
     */
    static final Map<String, Set<String>> likes = new LinkedHashMap<String, Set<String>>();
    /**
     * Every like, oldest first: "key" (as in likes), "user_id" and "time".
     */
    static final ArrayList<JSONObject> likeLog = new ArrayList<JSONObject>();
    private static long lastId;

    static void register(CommunityServer server) {
        server.on("topic/list", call -> {
            ArrayList<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject topic : newestFirst(topics)) {
                if (inCategory(call, topic)) {
                    found.add(shown(topic).put("type", "topic"));
                }
            }
            return page(found, "items", call);
        });
        server.on("topic/search", call -> {
            String keyword = text(call, "keyword").toLowerCase();
            ArrayList<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject topic : newestFirst(topics)) {
                if (inCategory(call, topic) && topic.getString("content").toLowerCase().contains(keyword)) {
                    found.add(shown(topic).put("type", "topic"));
                }
            }
            for (JSONObject reply : newestFirst(replies)) {
                JSONObject topic = topics.get(reply.getLong("topic_id"));
                if (inCategory(call, topic) && reply.getString("content").toLowerCase().contains(keyword)) {
                    found.add(shown(reply).put("type", "reply").put("topic", shown(topic)));
                }
            }
            return page(found, "items", call);
        });
        server.on("topic/publish", call -> {
            JSONObject user = Accounts.user(call);
            int category = call.intParam("category_id", 0);
            if (!categoryIds().contains(category)) {
                throw new CommunityServer.Failure(BAD_INPUT, "No such category");
            }
            String content = text(call, "content");
            JSONObject topic = post(user, call, "topic").put("category_id", category)
                    .put("title", content.split("\n")[0]);
            topics.put(topic.getLong("topic_id"), topic);
            Friends.posted(user, topic.getLong("topic_id"));
            return shown(topic);
        });
        server.on("topic/delete", call -> {
            long topicId = own(topics, call, "topic_id").getLong("topic_id");
            topics.remove(topicId);
            replies.values().removeIf(reply -> reply.optLong("topic_id") == topicId);
            return null;
        });
        server.on("topic/like", call -> like(call, "topic", topic(call)));
        server.on("topic/report", call -> report(call, "topic", topic(call)));
        server.on("reply/list", call -> {
            long topicId = topic(call).getLong("topic_id");
            ArrayList<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject reply : replies.values()) {
                if (reply.getLong("topic_id") == topicId) {
                    found.add(shown(reply));
                }
            }
            return page(found, "replies", call);
        });
        server.on("reply/publish", call -> {
            JSONObject user = Accounts.user(call);
            JSONObject reply = post(user, call, "reply").put("topic_id", topic(call).getLong("topic_id"));
            replies.put(reply.getLong("reply_id"), reply);
            return shown(reply);
        });
        server.on("reply/delete", call -> {
            JSONObject reply = own(replies, call, "reply_id");
            replies.remove(reply.getLong("reply_id"));
            return null;
        });
        server.on("reply/like", call -> like(call, "reply", reply(call)));
        server.on("reply/report", call -> report(call, "reply", reply(call)));
    }

    /**
     * A new topic or reply of the user: its text (required, at most 1000 characters) and the
     * images of the call ("image0", "image1"... in Base64), which go to the image store.
     */
    private static JSONObject post(JSONObject user, CommunityServer.Call call, String kind) throws Exception {
        String content = text(call, "content");
        if (content.trim().isEmpty() || content.length() > 1000) {
            throw new CommunityServer.Failure(BAD_INPUT, "The text must have 1 to 1000 characters");
        }
        long id = ++lastId;
        JSONArray images = new JSONArray();
        for (int i = 0; call.param("image" + i) != null; i++) {
            images.put(Images.put(kind + "/" + id + "-" + i + ".jpg", Base64.getDecoder().decode(call.param("image" + i))));
        }
        user.put("post_count", user.optInt("post_count") + 1);
        return new JSONObject().put(kind + "_id", id).put("content", content).put("image_urls", images)
                .put("user_id", user.getString("user_id")).put("time", System.currentTimeMillis());
    }

    /**
     * What the client sees of a topic or reply: the author's public details and the counts.
     */
    static JSONObject shown(JSONObject post) throws Exception {
        JSONObject copy = new JSONObject(post.toString());
        copy.put("user", Accounts.publicUser(Accounts.find(post.getString("user_id"))));
        if (post.has("reply_id")) {
            copy.put("like_count", likers("reply:" + post.getLong("reply_id")).size());
        } else {
            long id = post.getLong("topic_id");
            copy.put("like_count", likers("topic:" + id).size());
            copy.put("reply_count", replies.values().stream().filter(r -> r.optLong("topic_id") == id).count());
        }
        return copy;
    }

    private static JSONObject like(CommunityServer.Call call, String kind, JSONObject post) throws Exception {
        String userId = Accounts.user(call).getString("user_id");
        if (!likers(kind + ":" + post.getLong(kind + "_id")).add(userId)) {
            throw new CommunityServer.Failure(ALREADY_LIKED, "You already like this");
        }
        likeLog.add(new JSONObject().put("key", kind + ":" + post.getLong(kind + "_id")).put("user_id", userId)
                .put("time", System.currentTimeMillis()));
        return shown(post);
    }

    private static JSONObject report(CommunityServer.Call call, String kind, JSONObject post) throws Exception {
        JSONObject user = Accounts.user(call);
        boolean known = false;
        JSONArray types = Games.settings.getJSONArray("report_types");
        for (int i = 0; i < types.length(); i++) {
            known |= types.getJSONObject(i).getString("value").equals(call.param("reason"));
        }
        if (!known) {
            throw new CommunityServer.Failure(BAD_INPUT, "No such reason");
        }
        CommunityServer.log("report to the moderators: " + kind + " " + post.getLong(kind + "_id") + " ("
                + post.getString("content") + ") by user " + user.getString("user_id") + ", reason " + call.param("reason"));
        return null;
    }

    private static Set<String> likers(String key) {
        return likes.computeIfAbsent(key, k -> new HashSet<String>());
    }

    private static JSONObject topic(CommunityServer.Call call) throws CommunityServer.Failure {
        JSONObject topic = topics.get((long) call.intParam("topic_id", 0));
        if (topic == null) {
            throw new CommunityServer.Failure(NO_SUCH_TOPIC, "This topic was deleted");
        }
        return topic;
    }

    private static JSONObject reply(CommunityServer.Call call) throws CommunityServer.Failure {
        JSONObject reply = replies.get((long) call.intParam("reply_id", 0));
        if (reply == null) {
            throw new CommunityServer.Failure(NO_SUCH_TOPIC, "This reply was deleted");
        }
        return reply;
    }

    /**
     * The topic or reply that the call names, if the signed-in user wrote it.
     */
    private static JSONObject own(Map<Long, JSONObject> posts, CommunityServer.Call call, String key) throws Exception {
        JSONObject user = Accounts.user(call);
        JSONObject post = posts.get((long) call.intParam(key, 0));
        if (post == null) {
            throw new CommunityServer.Failure(NO_SUCH_TOPIC, "This was deleted");
        }
        if (!post.getString("user_id").equals(user.getString("user_id"))) {
            throw new CommunityServer.Failure(NOT_YOURS, "Only the author may delete this");
        }
        return post;
    }

    /**
     * Category 0 is every category.
     */
    private static boolean inCategory(CommunityServer.Call call, JSONObject topic) {
        int category = call.intParam("category_id", 0);
        return category == 0 || topic.optInt("category_id") == category;
    }

    private static Set<Integer> categoryIds() throws Exception {
        Set<Integer> ids = new HashSet<Integer>();
        JSONArray categories = Games.settings.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            ids.add(categories.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    static ArrayList<JSONObject> newestFirst(Map<Long, JSONObject> posts) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>(posts.values());
        Collections.reverse(list);
        return list;
    }

    private static String text(CommunityServer.Call call, String name) {
        return call.param(name) == null ? "" : call.param(name);
    }

    /**
     * The "count" entries from the "offset"-th on (the rows the client holds), and the total.
     */
    static JSONObject page(ArrayList<JSONObject> all, String key, CommunityServer.Call call) throws Exception {
        int offset = call.intParam("offset", 0);
        int count = call.intParam("count", 15);
        JSONArray page = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + count; i++) {
            page.put(all.get(i));
        }
        return new JSONObject().put(key, page).put("total", all.size());
    }
}
