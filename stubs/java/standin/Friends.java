// Part of the community stand-in server (see CommunityServer): friends. Friend requests (a request
// is named by its sender's user id: a user has at most one open request to another), friendships,
// the friends' activity (new friends, and the topics they post while those stand), user search
// and recommendations, users near an uploaded location, recently active users, the games a user
// plays, and matching social-network friends.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Friends {
    static final int NO_SUCH_REQUEST = 150401;
    static final int NOT_FRIENDS = 150402;
    /**
     * How far away a user still counts as nearby, in metres.
     */
    static final double NEARBY = 50000;

    static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    /**
     * Open requests by receiver, then by sender: the time each was sent.
     */
    static final Map<String, Map<String, Long>> requests = new HashMap<String, Map<String, Long>>();
    /**
     * Uploaded locations by user: longitude, latitude.
     */
    static final Map<String, double[]> locations = new HashMap<String, double[]>();
    static final List<JSONObject> actions = new ArrayList<JSONObject>();

    static void register(CommunityServer server) {
        server.on("friendlist/friendships/request", call -> {
            String me = me(call);
            int added = 0;
            for (String id : call.param("target_user_id").split(",")) {
                if (Accounts.users.containsKey(id) && !id.equals(me) && !friendsOf(me).contains(id)
                        && !requestsTo(id).containsKey(me)) {
                    requestsTo(id).put(me, System.currentTimeMillis());
                    added++;
                }
            }
            return new JSONObject().put("added_count", added);
        });
        server.on("friendlist/friendship_requests/list", call -> {
            long time = Long.parseLong(call.param("time") == null ? "0" : call.param("time"));
            JSONArray found = new JSONArray();
            for (Map.Entry<String, Long> request : newestFirst(requestsTo(me(call)))) {
                if (time <= 0 || request.getValue() <= time) {
                    found.put(request(request));
                }
            }
            return page(found, "requests", call.intParam("cursor", 0), call.intParam("count", 20));
        });
        server.on("friendlist/friendship_requests/check", call -> {
            long time = Long.parseLong(call.param("time") == null ? "0" : call.param("time"));
            List<Map.Entry<String, Long>> open = newestFirst(requestsTo(me(call)));
            return !open.isEmpty() && open.get(0).getValue() > time ? request(open.get(0)) : null;
        });
        server.on("friendlist/friendships/accept", call -> {
            String me = me(call);
            String from = call.param("request_id");
            closeRequest(me, from);
            requestsTo(from).remove(me);
            friendsOf(me).add(from);
            friendsOf(from).add(me);
            act(me, from);
            act(from, me);
            return Accounts.publicUser(Accounts.find(from));
        });
        server.on("friendlist/friendships/deny", call -> {
            closeRequest(me(call), call.param("request_id"));
            return null;
        });
        server.on("friendlist/friendships/denyall", call -> {
            requestsTo(me(call)).clear();
            return null;
        });
        server.on("friendlist/friendships/remove", call -> {
            String me = me(call);
            String other = call.param("target_user_id");
            if (!friendsOf(me).remove(other)) {
                throw new CommunityServer.Failure(NOT_FRIENDS, "You are not friends");
            }
            friendsOf(other).remove(me);
            return null;
        });
        server.on("friendlist/friendships/show", call -> {
            me(call);
            String source = call.param("source_user_id");
            String target = call.param("target_user_id");
            int status = source.equals(target) ? 3 : friendsOf(source).contains(target) ? 1
                    : requestsTo(target).containsKey(source) ? 2 : 0;
            return new JSONObject().put("status", status);
        });
        server.on("friendlist/friends/list_by", call -> {
            String userId = call.param("target_user_id") != null ? Accounts.find(call.param("target_user_id")).getString("user_id") : me(call);
            return users(friendsOf(userId), null);
        });
        server.on("friendlist/action/list", call -> {
            Set<String> mine = friendsOf(me(call));
            JSONArray found = new JSONArray();
            for (int i = actions.size() - 1; i >= 0; i--) {
                JSONObject action = actions.get(i);
                JSONObject topic = Topics.topics.get(action.optLong("topic_id"));
                if (mine.contains(action.getString("user_id")) && (topic != null || !action.has("topic_id"))) {
                    found.put(new JSONObject(action.toString()).put("topic", topic == null ? null : Topics.shown(topic))
                            .put("user", Accounts.publicUser(Accounts.users.get(action.getString("user_id")))));
                }
            }
            return page(found, "actions", call.intParam("cursor", 0), call.intParam("count", 20));
        });
        // Newest users first, but not the user, the friends or those the user sent a request.
        server.on("friendlist/user/recommend", call -> {
            String me = me(call);
            List<String> found = new ArrayList<String>();
            for (String id : byAge()) {
                if (!id.equals(me) && !friendsOf(me).contains(id) && !requestsTo(id).containsKey(me)) {
                    found.add(0, id);
                }
            }
            return users(found.subList(0, Math.min(found.size(), call.intParam("count", 20))), null);
        });
        server.on("friendlist/user/search", call -> {
            String me = me(call);
            String keyword = call.param("keyword").toLowerCase();
            JSONArray found = new JSONArray();
            for (String id : byAge()) {
                JSONObject user = Accounts.users.get(id);
                if (!id.equals(me) && (id.equals(keyword) || user.optString("nickname").toLowerCase().contains(keyword))) {
                    found.put(Accounts.publicUser(user));
                }
            }
            return page(found, "users", call.intParam("cursor", 0), call.intParam("count", 20));
        });
        // The users whose ids "specify" lists (comma-joined), up to "count".
        server.on("friendlist/user/specify", call -> {
            me(call);
            List<String> found = new ArrayList<String>();
            for (String id : call.param("specify").split(",")) {
                if (Accounts.users.containsKey(id) && found.size() < call.intParam("count", 20)) {
                    found.add(id);
                }
            }
            return users(found, null);
        });
        server.on("friendlist/sns_friends/list_by", call -> {
            String me = me(call);
            List<String> ids = List.of(call.param("ids").split(","));
            List<String> found = new ArrayList<String>();
            for (String id : byAge()) {
                JSONObject sns = Accounts.users.get(id).optJSONObject("sns_ids");
                if (!id.equals(me) && sns != null && ids.contains(sns.optString(call.param("snstype")))) {
                    found.add(id);
                }
            }
            return users(found, null);
        });
        server.on("game/location/upload", call -> {
            locations.put(me(call), new double[]{Double.parseDouble(call.param("longitude")), Double.parseDouble(call.param("latitude"))});
            return null;
        });
        // Asking from a place also puts the user there.
        server.on("game/user/nearby_list", call -> {
            String me = me(call);
            double[] here = {Double.parseDouble(call.param("longitude")), Double.parseDouble(call.param("latitude"))};
            locations.put(me, here);
            final Map<String, Double> distances = new HashMap<String, Double>();
            for (Map.Entry<String, double[]> location : locations.entrySet()) {
                double distance = distance(here, location.getValue());
                if (!location.getKey().equals(me) && distance <= NEARBY) {
                    distances.put(location.getKey(), distance);
                }
            }
            List<String> found = new ArrayList<String>(distances.keySet());
            found.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
            return users(found.subList(0, Math.min(found.size(), call.intParam("count", 20))), distances);
        });
        server.on("game/user/lively_list", call -> {
            List<String> found = new ArrayList<String>(Accounts.active);
            Collections.reverse(found);
            return users(found.subList(0, Math.min(found.size(), call.intParam("count", 10))), null);
        });
        server.on("chat/user/active", call -> {
            me(call);
            return null;
        });
        server.on("user/game/list", call -> {
            JSONArray games = new JSONArray().put(Logins.playedGame(Accounts.find(call.param("user_id")).getString("user_id")));
            return Games.page(games, "games", call.intParam("pageindex", 0), call.intParam("pagesize", 30));
        });
    }

    static Set<String> friendsOf(String userId) {
        if (!friends.containsKey(userId)) {
            friends.put(userId, new LinkedHashSet<String>());
        }
        return friends.get(userId);
    }

    private static Map<String, Long> requestsTo(String userId) {
        if (!requests.containsKey(userId)) {
            requests.put(userId, new LinkedHashMap<String, Long>());
        }
        return requests.get(userId);
    }

    private static void closeRequest(String me, String from) throws CommunityServer.Failure {
        if (from == null || requestsTo(me).remove(from) == null) {
            throw new CommunityServer.Failure(NO_SUCH_REQUEST, "No such friend request");
        }
    }

    private static List<Map.Entry<String, Long>> newestFirst(Map<String, Long> requests) {
        List<Map.Entry<String, Long>> list = new ArrayList<Map.Entry<String, Long>>(requests.entrySet());
        Collections.reverse(list);
        return list;
    }

    private static JSONObject request(Map.Entry<String, Long> request) throws Exception {
        return new JSONObject().put("user_id", request.getKey()).put("time", request.getValue())
                .put("user", Accounts.publicUser(Accounts.users.get(request.getKey())));
    }

    /**
     * The user made a friend: an entry of the friends' activity.
     */
    private static void act(String userId, String friendId) throws Exception {
        actions.add(new JSONObject().put("user_id", userId).put("type", 1).put("time", System.currentTimeMillis())
                .put("text", Accounts.users.get(userId).optString("nickname") + " and "
                        + Accounts.users.get(friendId).optString("nickname") + " are now friends"));
    }

    /**
     * The user posted a topic: an entry of the friends' activity while the topic stands.
     */
    static void posted(JSONObject user, long topicId) throws Exception {
        actions.add(new JSONObject().put("user_id", user.getString("user_id")).put("type", 2).put("topic_id", topicId)
                .put("time", System.currentTimeMillis()).put("text", user.optString("nickname") + " posted a topic"));
    }

    /**
     * Every user id, oldest account first.
     */
    private static List<String> byAge() {
        List<String> ids = new ArrayList<String>(Accounts.users.keySet());
        ids.sort((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        return ids;
    }

    /**
     * The users as a list under "users", each with its distance if distances are given.
     */
    private static JSONObject users(Collection<String> ids, Map<String, Double> distances) throws Exception {
        JSONArray users = new JSONArray();
        for (String id : ids) {
            JSONObject user = Accounts.publicUser(Accounts.users.get(id)).put("active", Chat.chatUsers.contains(id));
            users.put(distances == null ? user : user.put("distance", Math.round(distances.get(id))));
        }
        return new JSONObject().put("users", users).put("total", users.length());
    }

    private static JSONObject page(JSONArray all, String key, int cursor, int count) throws Exception {
        JSONArray page = new JSONArray();
        for (int i = cursor; i < all.length() && i < cursor + count; i++) {
            page.put(all.get(i));
        }
        return new JSONObject().put(key, page).put("total", all.length());
    }

    /**
     * Metres between two places (longitude, latitude) on the earth.
     */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String me(CommunityServer.Call call) throws Exception {
        return Accounts.user(call).getString("user_id");
    }
}
