package com.elmetia.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.util.PrefUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.UrlBuilder;
import com.elmetia.model.CountryInfo;
import com.elmetia.model.StoredAccount;
import com.elmetia.model.UserProfile;
import com.elmetia.network.request.NetRequests;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who is signed in, with the session that goes with the requests, kept across starts; and the
 * sign-in calls of the screens.
 */
public class LoginManager {
    private static final String PREF_USER = "elmetia_user";
    private static final String PREF_SESSION = "elmetia_session";
    private static final String PREF_COUNTRY = "elmetia_phone_country";
    private static final String PREF_PHONE = "elmetia_phone";

    private static boolean loaded;
    /**
     * Whether the game itself asked for the sign-in under way (its own login call) rather than a
     * community screen; such a sign-in shows without the community's title bar.
     */
    private static boolean gameLogin;
    private static UserProfile currentUser;
    private static String session;

    /**
     * Reads the stored user and session once; later calls only return.
     */
    private static synchronized void load() {
        if (!loaded) {
            // Set before reading, so a stored user that does not parse is not parsed again on the
            // next call.
            loaded = true;
            SharedPreferences prefs = PrefUtil.getPreferences(AppContext.getContext());
            session = prefs.getString(PREF_SESSION, null);
            String user = prefs.getString(PREF_USER, null);
            // currentUser stays null unless both the session and the user are stored; a user that
            // does not parse clears both.
            if (session != null && user != null) {
                try {
                    currentUser = new UserProfile();
                    currentUser.parse(new JSONObject(user));
                } catch (JSONException e) {
                    currentUser = null;
                    session = null;
                }
            }
        }
    }

    public static boolean isLoggedIn() {
        load();
        return currentUser != null;
    }

    public static UserProfile getCurrentUser() {
        load();
        return currentUser;
    }

    public static String getCurrentUserId() {
        // isLoggedIn() runs load() first, so currentUser is read only once it is known to be
        // non-null.
        return isLoggedIn() ? currentUser.userId : null;
    }

    /**
     * The session of the signed-in user, which requests made with a session carry.
     */
    public static String getSession() {
        load();
        return session;
    }

    /**
     * Keeps the signed-in user's details as they are now.
     */
    public static void save(Context context) {
        SharedPreferences.Editor editor = PrefUtil.getEditor(context);
        try {
            // A null value removes the key from the preferences, so a signed-out state reads back
            // as no user.
            editor.putString(PREF_USER, currentUser == null ? null : currentUser.toJSON().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        editor.putString(PREF_SESSION, session);
        PrefUtil.commitEditor(editor);
    }

    /**
     * Signs out; the screens hear the logout and the change of the sign-in state.
     */
    public static void clearCurrentUser() {
        // load() first so that a later lazy read cannot replace the fields set here with the
        // stored values.
        load();
        currentUser = null;
        session = null;
        save(AppContext.getContext());
        NotificationCenter.post("elmetia.notification.account.logout");
        NotificationCenter.post("elmetia.notification.account.loginstatuschanged");
    }

    /**
     * The signed-in user's details become these (as the server sent them; the device's own
     * switch for new-message alerts stays), and are kept.
     */
    public static void saveUserInfo(Context context, UserProfile user) {
        // Expects a signed-in user, since currentUser's switch is read. Passing the current object
        // itself only saves it.
        if (user != currentUser) {
            user.receiveNewMsg = currentUser.receiveNewMsg;
            currentUser = user;
        }
        save(context);
    }

    /**
     * Keeps the signed-in user's details, then fetches them again from the server.
     */
    public static void refreshUserInfo(final Context context) {
        // Once the reply arrives, it applies only if the same user is still signed in; a reply
        // after a sign-out or a switch of user is dropped.
        save(context);
        final String userId = getCurrentUserId();
        AccountApi.requestUserInfo(userId, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                if (success && userId.equals(getCurrentUserId())) {
                    saveUserInfo(context, (UserProfile) result);
                }
            }
        });
    }

    /**
     * The signed-in user's new avatar: kept, and told with
     * "elmetia.notification.account.useravatarchanged".
     */
    public static void setAvatarUrl(String url) {
        // Expects a signed-in user; currentUser is not loaded or checked here.
        currentUser.avatarUrl = url;
        save(AppContext.getContext());
        NotificationCenter.post("elmetia.notification.account.useravatarchanged");
    }

    /**
     * Whether the signed-in account has no way in but this device: no password and no social
     * network (an account that a game's user made).
     */
    public static boolean isGuestSession() {
        // isLoggedIn() comes first, so currentUser is loaded and non-null before its fields are
        // read.
        return isLoggedIn() && !currentUser.hasPassword() && currentUser.getSnsTypes().isEmpty();
    }

    public static boolean isGameLogin() {
        return gameLogin;
    }

    public static String getSavedCountryCode() {
        return PrefUtil.getPreferences(AppContext.getContext()).getString(PREF_COUNTRY, null);
    }

    public static String getSavedPhoneNumber() {
        return PrefUtil.getPreferences(AppContext.getContext()).getString(PREF_PHONE, null);
    }

    /**
     * Signs in with a phone number and password; the number is kept for the next sign-in.
     */
    public static int loginWithPhone(final CountryInfo country, final String phone, String password,
                                     KTAccountManager.KTLoginListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/phone/login"), false,
                signInListener(listener));
        request.addParameter("dial_code", country.dialCode);
        request.addParameter("phone", phone);
        request.addParameter("password", password);
        request.setHttpMethod(1);
        // The country and number are kept when the request is sent, before any reply, so they are
        // kept even when the sign-in fails.
        SharedPreferences.Editor editor = PrefUtil.getEditor(AppContext.getContext());
        editor.putString(PREF_COUNTRY, country.isoCode);
        editor.putString(PREF_PHONE, phone);
        PrefUtil.commitEditor(editor);
        return NetRequests.send(request);
    }

    /**
     * Signs in with a phone number, the code sent to it and a password; a number that has no
     * account yet gets one with this password.
     */
    public static int loginByPhone(CountryInfo country, String phone, String password, String code,
                                   KTAccountManager.KTLoginListener listener) {
        // Unlike loginWithPhone, this keeps no country or number for the next sign-in.
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/phone/codelogin"), false,
                signInListener(listener));
        request.addParameter("dial_code", country.dialCode);
        request.addParameter("phone", phone);
        request.addParameter("password", password);
        request.addParameter("code", code);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Signs a stored account in by its game check: the position of the game that the player
     * picked among those that AccountApi.loadRecentGames offered with the verify key.
     */
    public static int loginWithGame(String accountId, String verifyKey, int position,
                                    KTAccountManager.KTLoginListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/games/verify"), false,
                signInListener(listener));
        request.addParameter("account_id", accountId);
        request.addParameter("verify_key", verifyKey);
        request.addParameter("position", position);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Signs in with a social network: its plug-in authorizes the player, and the server takes the
     * token (11001 when the plug-in does not authorize).
     */
    public static void loginWithSns(final String snsType, final KTAccountManager.KTLoginListener listener) {
        KTSNS.authorize(AppContext.getContext(), snsType, new KTSNS.AuthorizeListener() {
            @Override
            public void onAuthorizeResult(boolean success, String token, String error) {
                // listener is called directly here, so it must not be null; signInListener alone
                // allows a null listener.
                if (!success) {
                    listener.onLoginResult(false, null, new KTError(11001, error));
                    return;
                }
                KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/sns/login"), false,
                        signInListener(listener));
                request.addParameter("sns_type", snsType);
                request.addParameter("token", token);
                request.setHttpMethod(1);
                // The request id from send is not returned to the caller.
                NetRequests.send(request);
            }
        });
    }

    /**
     * Signs in the account of the game's user (a new one for a new user); the user is kept so that
     * the login screen offers signing in again (LoginInfo).
     */
    public static int loginWithGameUser(final String gameUserId, final KTAccountManager.KTGameUserLoginListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/gameuser/login"), false,
                signInListener(new KTAccountManager.KTLoginListener() {
                    @Override
                    public void onLoginResult(boolean success, KTUser user, KTError error) {
                        if (success) {
                            // Kept only on success and before the caller's listener hears, so
                            // LoginInfo.of() in that listener already offers this user again.
                            LoginInfo.save(AppContext.getContext(), gameUserId);
                        }
                        listener.onLoginResult(success, gameUserId, user, error);
                    }
                }));
        request.addParameter("game_user_id", gameUserId);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Takes a sign-in reply ({"session", "user"}): the user is signed in, kept, and stored among
     * the device's accounts; then the listener hears.
     */
    static KTNetRequestListener signInListener(final KTAccountManager.KTLoginListener listener) {
        return new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                // On success, the session and user are set and stored before the listener hears,
                // so the listener sees the new sign-in state.
                if (success) {
                    JSONObject reply = (JSONObject) result;
                    // load() first, or a later lazy read would replace these fields with a fresh
                    // copy from storage.
                    load();
                    session = reply.optString("session");
                    currentUser = new UserProfile();
                    currentUser.parse(reply.optJSONObject("user"));
                    save(AppContext.getContext());
                    // Stored with 0 failures, so a sign-in clears this account's failed game
                    // checks and makes it the newest.
                    AccountStore.saveAccount(AppContext.getContext(), new StoredAccount(currentUser, 0));
                }
                if (listener != null) {
                    // The user is null on failure; the error is expected to be a KTError or null.
                    listener.onLoginResult(success, success ? currentUser.toKTUser() : null, (KTError) error);
                }
            }
        };
    }

    /**
     * Ends a sign-in flow: tells every screen that waits for it or shows the sign-in state, and
     * closes the screen that finished it.
     */
    public static void completeLogin(Context context, LoginSettings settings, BaseController controller) {
        // The finish notice goes out before the state change. A null controller means there is no
        // screen to close.
        NotificationCenter.post("com.elmetia.notification.account.loginorregister.finish");
        NotificationCenter.post("elmetia.notification.account.loginstatuschanged");
        if (controller != null) {
            controller.close(context, null, null);
        }
    }
}
