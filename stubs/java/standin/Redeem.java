// Part of the community stand-in server (see CommunityServer): redeem codes and their rewards, read
// from stubs/data/redeem_codes.json; each code is used once per user.
package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Redeem {
    static final int NO_SUCH_CODE = 150301;
    static final int CODE_USED = 150302;

    static JSONObject codes;
    /**
     * The users who used each code.
     */
    static final Map<String, Set<String>> used = new HashMap<String, Set<String>>();

    static void register(CommunityServer server) throws Exception {
        codes = new JSONObject(Games.read("redeem_codes.json"));
        server.on("game/redeem/check", call -> {
            String code = code(call);
            return new JSONObject().put("redeem_code", code).put("contents", codes.getJSONArray(code));
        });
        server.on("game/redeem/usage", call -> {
            String code = code(call);
            String userId = Accounts.user(call).getString("user_id");
            if (used.containsKey(code) && used.get(code).contains(userId)) {
                throw new CommunityServer.Failure(CODE_USED, "You have already used this redeem code");
            }
            used.computeIfAbsent(code, c -> new HashSet<String>()).add(userId);
            return new JSONObject().put("redeem_code", code).put("time", Long.parseLong(call.param("time")))
                    .put("contents", codes.getJSONArray(code));
        });
    }

    /**
     * The call's code as the codes file writes it (capitals), if the file has it.
     */
    private static String code(CommunityServer.Call call) throws CommunityServer.Failure {
        String code = String.valueOf(call.param("redeem_code")).toUpperCase(Locale.ROOT);
        if (!codes.has(code)) {
            throw new CommunityServer.Failure(NO_SUCH_CODE, "This redeem code does not exist");
        }
        return code;
    }
}
