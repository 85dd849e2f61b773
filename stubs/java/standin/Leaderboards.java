// Part of the community stand-in server (see CommunityServer): leaderboards. Each user's best
// score per board, ranked; the friends boards hold the user and the user's friends. "list/last"
// is the latest season's board, and the stand-in has one season, so it answers as "list".
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

class Leaderboards {
    /**
     * Best scores by board, then by user.
     */
    static final Map<String, Map<String, Long>> boards = new HashMap<String, Map<String, Long>>();

    static void register(CommunityServer server) {
        server.on("leaderboard/score/submit", call -> {
            String userId = Accounts.user(call).getString("user_id");
            Map<String, Long> board = board(call.param("leaderboard_id"));
            long score = Long.parseLong(call.param("scores"));
            if (!board.containsKey(userId) || board.get(userId) < score) {
                board.put(userId, score);
            }
            return ranked(call, null);
        });
        CommunityServer.Endpoint users = call -> ranked(call, null);
        server.on("leaderboard/users/list", users);
        server.on("leaderboard/users/list/last", users);
        CommunityServer.Endpoint friends = call -> {
            String userId = Accounts.user(call).getString("user_id");
            HashSet<String> members = new HashSet<String>(friendsOf(userId));
            members.add(userId);
            return ranked(call, members);
        };
        server.on("leaderboard/friends/list", friends);
        server.on("leaderboard/friends/list/last", friends);
    }

    static Collection<String> friendsOf(String userId) {
        return Friends.friendsOf(userId);
    }

    private static Map<String, Long> board(String id) {
        if (!boards.containsKey(id)) {
            boards.put(id, new HashMap<String, Long>());
        }
        return boards.get(id);
    }

    /**
     * A page of the board, ranked by score, from "cursor" (or "pageindex" pages of "pagesize").
     */
    private static JSONObject ranked(CommunityServer.Call call, Collection<String> members) throws Exception {
        ArrayList<Map.Entry<String, Long>> rows = new ArrayList<Map.Entry<String, Long>>();
        for (Map.Entry<String, Long> row : board(call.param("leaderboard_id")).entrySet()) {
            if (members == null || members.contains(row.getKey())) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        int count = call.intParam("count", call.intParam("pagesize", 20));
        int start = call.intParam("cursor", call.intParam("pageindex", 0) * count);
        JSONArray page = new JSONArray();
        for (int i = start; i < rows.size() && i < start + count; i++) {
            JSONObject user = Accounts.users.get(rows.get(i).getKey());
            page.put(new JSONObject().put("user_id", rows.get(i).getKey()).put("nickname", user.optString("nickname"))
                    .put("avatar_url", user.optString("avatar_url", null)).put("score", rows.get(i).getValue())
                    .put("rank", i + 1));
        }
        return new JSONObject().put("leaderboards", page).put("total", rows.size());
    }
}
