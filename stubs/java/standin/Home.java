// Part of the community stand-in server (see CommunityServer): the home page (the newest topics of
// the forum, the newest with images, the store's first games) and players picked at random.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Home {
    static void register(CommunityServer server) {
        server.on("game/mainpage", call -> {
            JSONArray topics = new JSONArray();
            JSONArray imageTopics = new JSONArray();
            for (JSONObject topic : Topics.newestFirst(Topics.topics)) {
                if (topics.length() < 10) {
                    topics.put(Topics.shown(topic));
                }
                if (imageTopics.length() < 10 && topic.getJSONArray("image_urls").length() > 0) {
                    imageTopics.put(Topics.shown(topic));
                }
            }
            return new JSONObject().put("topics", topics).put("image_topics", imageTopics)
                    .put("games", Games.page(Games.games, "games", 0, 10).getJSONArray("games"));
        });
        server.on("game/user/random", call -> {
            List<JSONObject> users = new ArrayList<JSONObject>(Accounts.users.values());
            Collections.shuffle(users);
            JSONArray picked = new JSONArray();
            for (int i = 0; i < users.size() && i < call.intParam("count", 20); i++) {
                picked.put(Accounts.publicUser(users.get(i)));
            }
            return new JSONObject().put("users", picked);
        });
    }
}
