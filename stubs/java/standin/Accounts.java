// Part of the community stand-in server (see CommunityServer): accounts and sessions. Phone
// registration with a verification code (the sign-in service's text message is stood in for by
// the server's log), phone and password sign-in, and user info.
package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

class Accounts {
    static final int NOT_SIGNED_IN = 10401;
    static final int NO_SUCH_USER = 150201;
    static final int WRONG_PASSWORD = 150202;
    static final int PHONE_TAKEN = 150203;
    static final int WRONG_CODE = 150204;

    /**
     * Users by id: their public details, and "password".
     */
    static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    static final Map<String, String> phones = new HashMap<String, String>();
    static final Map<String, String> sessions = new HashMap<String, String>();
    static final Map<String, String> codes = new HashMap<String, String>();
    /**
     * Users in the order of their last call with a session, the latest last.
     */
    static final Set<String> active = new LinkedHashSet<String>();
    private static final Random random = new Random();

    static void register(CommunityServer server) {
        server.on("account/verifycode/request", call -> {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(call.param("type") + ":" + phoneKey(call), code);
            CommunityServer.log("verification code for +" + phoneKey(call) + ": " + code);
            return null;
        });
        server.on("account/phone/register", call -> {
            checkCode(call, "2");
            if (phones.containsKey(phoneKey(call))) {
                throw new CommunityServer.Failure(PHONE_TAKEN, "This phone number is already registered");
            }
            JSONObject user = newUser();
            user.put("phone", call.param("phone")).put("phone_country", call.param("dial_code"))
                    .put("password", call.param("password")).put("password_state", 1);
            phones.put(phoneKey(call), user.getString("user_id"));
            return publicUser(user);
        });
        server.on("account/phone/login", call -> {
            String userId = phones.get(phoneKey(call));
            if (userId == null) {
                throw new CommunityServer.Failure(NO_SUCH_USER, "No account has this phone number");
            }
            if (!users.get(userId).optString("password").equals(call.param("password"))) {
                throw new CommunityServer.Failure(WRONG_PASSWORD, "Wrong password");
            }
            return signIn(userId);
        });
        server.on("account/user/info", call -> publicUser(find(call.param("user_id"))));
    }

    static JSONObject newUser() throws Exception {
        String userId = String.valueOf(1000 + users.size());
        JSONObject user = new JSONObject().put("user_id", userId).put("account_id", userId)
                .put("nickname", "Player " + userId).put("username", "player" + userId);
        users.put(userId, user);
        return user;
    }

    /**
     * A new session for the user: the sign-in reply {"session", "user"}.
     */
    static JSONObject signIn(String userId) throws Exception {
        String session = UUID.randomUUID().toString();
        sessions.put(session, userId);
        return new JSONObject().put("session", session).put("user", publicUser(users.get(userId)));
    }

    /**
     * The signed-in user of a call, by its session.
     */
    static JSONObject user(CommunityServer.Call call) throws CommunityServer.Failure {
        String userId = call.param("session") == null ? null : sessions.get(call.param("session"));
        if (userId == null) {
            throw new CommunityServer.Failure(NOT_SIGNED_IN, "Sign in first");
        }
        active.remove(userId);
        active.add(userId);
        return users.get(userId);
    }

    static JSONObject find(String userId) throws CommunityServer.Failure {
        JSONObject user = userId == null ? null : users.get(userId);
        if (user == null) {
            throw new CommunityServer.Failure(NO_SUCH_USER, "No such user");
        }
        return user;
    }

    /**
     * What others may see of a user: everything but the password.
     */
    static JSONObject publicUser(JSONObject user) throws Exception {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    static void checkCode(CommunityServer.Call call, String type) throws CommunityServer.Failure {
        String code = codes.get(type + ":" + phoneKey(call));
        if (code == null || !code.equals(call.param("code"))) {
            throw new CommunityServer.Failure(WRONG_CODE, "Wrong verification code");
        }
        codes.remove(type + ":" + phoneKey(call));
    }

    static String phoneKey(CommunityServer.Call call) {
        return call.param("dial_code") + " " + call.param("phone");
    }
}
