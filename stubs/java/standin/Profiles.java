// Part of the community stand-in server (see CommunityServer): the calls of the profile and
// account settings screens. A user's profile with its counts (topics and likes from Topics,
// friends from Friends), binding an e-mail address (no mail is sent) and a phone (the code goes to
// the server's log, see Accounts), changing the password, the users who liked a user's topics and
// a user's topics, and sign-in by a social network's token or by a game's user. The social network
// is a plain stand-in: the token "standin-sns:PLAYER" of the SNS plug-in stand-in names its player,
// whose account this module keeps; each sign-in is printed in the log.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class Profiles {
    static final int BAD_EMAIL = 150205;
    static final int EMAIL_TAKEN = 150206;
    static final int BAD_PASSWORD = 150207;
    static final int SNS_BAD_TOKEN = 11005;

    /**
     * Accounts by their key outside the community: "standin-sns:PLAYER" or "game:USER".
     */
    static final Map<String, String> linked = new HashMap<String, String>();

    static void register(CommunityServer server) {
        server.on("account/profile/show", call -> {
            JSONObject user = Accounts.find(call.param("user_id"));
            String userId = user.getString("user_id");
            int topics = 0;
            for (JSONObject topic : Topics.topics.values()) {
                topics += topic.getString("user_id").equals(userId) ? 1 : 0;
            }
            return Accounts.publicUser(user).put("topic_count", topics).put("fans_count", likesOf(userId).size())
                    .put("follow_count", Friends.friendsOf(userId).size());
        });
        server.on("account/update", call -> {
            JSONObject user = Accounts.user(call);
            String email = call.param("email");
            if (email == null || !email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
                throw new CommunityServer.Failure(BAD_EMAIL, "This is not an e-mail address");
            }
            for (JSONObject other : Accounts.users.values()) {
                if (other != user && email.equalsIgnoreCase(other.optString("email"))) {
                    throw new CommunityServer.Failure(EMAIL_TAKEN, "This e-mail address belongs to another account");
                }
            }
            if (call.param("old_password") != null) {
                checkPassword(user, call.param("old_password"));
            }
            setPassword(user, call.param("password"));
            return Accounts.publicUser(user.put("email", email));
        });
        server.on("account/password/change", call -> {
            JSONObject user = Accounts.user(call);
            checkPassword(user, call.param("old_password"));
            if (call.param("password") == null) {
                throw new CommunityServer.Failure(BAD_PASSWORD, "A password has 6 to 18 letters, digits or _");
            }
            setPassword(user, call.param("password"));
            return null;
        });
        server.on("account/phone/bind", call -> {
            JSONObject user = Accounts.user(call);
            Accounts.checkCode(call, "1");
            if (Accounts.phones.containsKey(Accounts.phoneKey(call))) {
                throw new CommunityServer.Failure(Accounts.PHONE_TAKEN, "This phone number is already registered");
            }
            Accounts.phones.values().remove(user.getString("user_id"));
            Accounts.phones.put(Accounts.phoneKey(call), user.getString("user_id"));
            user.put("phone", call.param("phone")).put("phone_country", call.param("dial_code"));
            setPassword(user, call.param("password"));
            return Accounts.publicUser(user);
        });
        server.on("account/likes/list", call -> {
            ArrayList<JSONObject> likes = likesOf(Accounts.find(call.param("user_id")).getString("user_id"));
            int count = call.intParam("count", 8);
            JSONArray page = new JSONArray();
            for (int i = call.intParam("page", 0) * count; i < likes.size() && page.length() < count; i++) {
                JSONObject like = likes.get(i);
                page.put(Accounts.publicUser(Accounts.find(like.getString("user_id"))).put("time", like.getLong("time")));
            }
            return new JSONObject().put("users", page).put("total", likes.size()).put("time", System.currentTimeMillis());
        });
        server.on("topic/user/list", call -> {
            String userId = Accounts.find(call.param("user_id")).getString("user_id");
            ArrayList<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject topic : Topics.newestFirst(Topics.topics)) {
                if (topic.getString("user_id").equals(userId)) {
                    found.add(Topics.shown(topic));
                }
            }
            return Topics.page(found, "items", call).put("time", System.currentTimeMillis());
        });
        server.on("account/sns/login", call -> {
            String token = call.param("token");
            if (token == null || !token.matches(call.param("sns_type") + ":\\w+")) {
                throw new CommunityServer.Failure(SNS_BAD_TOKEN, "The network's sign-in is not valid");
            }
            String player = token.substring(token.indexOf(':') + 1);
            String userId = linked(token, "SNS player " + player);
            JSONObject user = Accounts.users.get(userId);
            user.put("sns_ids", user.optJSONObject("sns_ids") == null ? new JSONObject() : user.getJSONObject("sns_ids"));
            user.getJSONObject("sns_ids").put(call.param("sns_type"), player);
            CommunityServer.log("sign-in by " + call.param("sns_type") + " token " + token + ": account " + userId);
            return Accounts.signIn(userId);
        });
        server.on("account/gameuser/login", call -> {
            String userId = linked("game:" + call.param("game_user_id"), "Player " + call.param("game_user_id"));
            CommunityServer.log("sign-in by the game's user " + call.param("game_user_id") + ": account " + userId);
            return Accounts.signIn(userId);
        });
    }

    /**
     * The account of an outside key; a new one (with this nickname) for a new key.
     */
    private static String linked(String key, String nickname) throws Exception {
        String userId = linked.get(key);
        if (userId == null) {
            userId = Accounts.newUser().put("nickname", nickname).getString("user_id");
            linked.put(key, userId);
        }
        return userId;
    }

    /**
     * The likes of the user's topics, newest first.
     */
    private static ArrayList<JSONObject> likesOf(String userId) throws Exception {
        ArrayList<JSONObject> likes = new ArrayList<JSONObject>();
        for (JSONObject like : Topics.likeLog) {
            String key = like.getString("key");
            JSONObject topic = key.startsWith("topic:") ? Topics.topics.get(Long.parseLong(key.substring(6))) : null;
            if (topic != null && topic.getString("user_id").equals(userId)) {
                likes.add(0, like);
            }
        }
        return likes;
    }

    private static void checkPassword(JSONObject user, String password) throws CommunityServer.Failure {
        if (!user.optString("password").equals(password)) {
            throw new CommunityServer.Failure(Accounts.WRONG_PASSWORD, "Wrong password");
        }
    }

    /**
     * Sets the password when one is given (6 to 18 letters, digits or _).
     */
    private static void setPassword(JSONObject user, String password) throws Exception {
        if (password != null) {
            if (!password.matches("[a-zA-Z0-9_]{6,18}")) {
                throw new CommunityServer.Failure(BAD_PASSWORD, "A password has 6 to 18 letters, digits or _");
            }
            user.put("password", password).put("password_state", 1);
        }
    }
}
