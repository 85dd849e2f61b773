// Part of the community stand-in server (see CommunityServer): the game's community settings and
// the store's games, read from stubs/data/settings.json and games.json.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class Games {
    static JSONArray games;
    static JSONObject settings;

    static void register(CommunityServer server) throws Exception {
        games = new JSONArray(read("games.json"));
        settings = new JSONObject(read("settings.json"));
        server.on("game/settings", call -> settings);
        server.on("game/store/list", call -> page(games, "games", call.intParam("pageindex", 0), call.intParam("pagesize", 15)));
    }

    static String read(String file) throws Exception {
        InputStream in = Games.class.getResourceAsStream("/standin/" + file);
        return new String(CommunityServer.readAll(in), StandardCharsets.UTF_8);
    }

    /**
     * One page of a list under the given key, with the list's total.
     */
    static JSONObject page(JSONArray all, String key, int index, int size) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = index * size; i < all.length() && i < (index + 1) * size; i++) {
            page.put(all.opt(i));
        }
        return new JSONObject().put(key, page).put("total", all.length());
    }
}
