// Part of the community stand-in server (see CommunityServer): the calls of the sign-in screens.
// Sign-in by phone, code and password (a new number gets an account), e-mail verification (the
// mail goes to the server's log), the game check of a stored account (the game it plays, printed
// in the log when first asked for, among seven others), profile setup with an avatar (kept in the
// image store), and the terms of service.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class Logins {
    static final int ACCOUNT_GONE = 150109;
    static final int WRONG_GAME = 150110;

    static final Map<String, Object> playedGames = new HashMap<String, Object>();
    /**
     * Open game checks by verify key: the account and the position of its game.
     */
    static final Map<String, String[]> checks = new HashMap<String, String[]>();
    private static final Random random = new Random();

    static void register(CommunityServer server) {
        server.on("account/phone/codelogin", call -> {
            Accounts.checkCode(call, "0");
            String userId = Accounts.phones.get(Accounts.phoneKey(call));
            if (userId == null) {
                JSONObject user = Accounts.newUser();
                user.put("phone", call.param("phone")).put("phone_country", call.param("dial_code"))
                        .put("password", call.param("password")).put("password_state", 1);
                userId = user.getString("user_id");
                Accounts.phones.put(Accounts.phoneKey(call), userId);
            } else {
                checkPassword(Accounts.users.get(userId), call.param("password"));
            }
            return Accounts.signIn(userId);
        });
        server.on("account/email/verify", call -> {
            CommunityServer.log("mail to " + call.param("email") + ": your verification code is "
                    + String.format("%06d", random.nextInt(1000000)));
            return null;
        });
        server.on("account/games/recent", call -> {
            String userId = account(call);
            Object played = playedGame(userId);
            ArrayList<Object> offered = new ArrayList<Object>();
            for (int i = 0; i < Games.games.length(); i++) {
                if (Games.games.get(i) != played) {
                    offered.add(Games.games.get(i));
                }
            }
            Collections.shuffle(offered, random);
            offered = new ArrayList<Object>(offered.subList(0, 7));
            offered.add(random.nextInt(8), played);
            String key = UUID.randomUUID().toString();
            checks.put(key, new String[]{userId, String.valueOf(offered.indexOf(played))});
            return new JSONObject().put("games", new JSONArray(offered)).put("verify_key", key);
        });
        server.on("account/games/verify", call -> {
            String userId = account(call);
            String[] check = checks.remove(call.param("verify_key"));
            if (check == null || !check[0].equals(userId) || !check[1].equals(call.param("position"))) {
                throw new CommunityServer.Failure(WRONG_GAME, "That is not the game this account plays");
            }
            return Accounts.signIn(userId);
        });
        server.on("account/profile/update", call -> {
            JSONObject user = Accounts.user(call);
            if (call.param("password") != null) {
                checkPassword(user, call.param("password"));
            }
            user.put("nickname", call.param("nickname")).put("gender", call.intParam("gender", 0));
            if (call.param("avatar") != null) {
                user.put("avatar_url", Images.put("avatar/" + user.getString("user_id") + "-" + System.currentTimeMillis() + ".jpg",
                        Base64.getDecoder().decode(call.param("avatar"))));
            }
            return Accounts.publicUser(user);
        });
        server.on("account/policy", call -> new JSONObject().put("title", "Terms of service").put("content",
                "You keep your account to yourself, you are kind to other players, and you post nothing that is "
                        + "not yours to post. We keep what you post and your account details to run the community."));
    }

    /**
     * The game that the account plays, picked from the store's when first asked for.
     */
    static Object playedGame(String userId) throws Exception {
        Object played = playedGames.get(userId);
        if (played == null) {
            played = Games.games.get(random.nextInt(Games.games.length()));
            playedGames.put(userId, played);
            CommunityServer.log("account " + userId + " plays " + ((JSONObject) played).getString("name"));
        }
        return played;
    }

    /**
     * The account of a call's "account_id"; one that does not exist (any more) fails with 150109.
     */
    private static String account(CommunityServer.Call call) throws CommunityServer.Failure {
        String userId = call.param("account_id");
        if (!Accounts.users.containsKey(userId)) {
            throw new CommunityServer.Failure(ACCOUNT_GONE, "This account no longer exists");
        }
        return userId;
    }

    private static void checkPassword(JSONObject user, String password) throws CommunityServer.Failure {
        if (!user.optString("password").equals(password)) {
            throw new CommunityServer.Failure(Accounts.WRONG_PASSWORD, "Wrong password");
        }
    }
}
