package com.elmetia.account.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.UrlBuilder;
import com.elmetia.model.GameListModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.network.request.NetRequests;

/**
 * The account requests of the sign-in and profile screens; each returns the request's tag.
 */
public class AccountApi {
    /**
     * Asks the server to send a verification code to a phone.
     * @param type 0 sign-in, 1 binding, 2 registration
     */
    public static int requestVerifyCode(String dialCode, String phone, int type, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/verifycode/request"), false, listener);
        request.addParameter("dial_code", dialCode);
        request.addParameter("phone", phone);
        request.addParameter("type", type);
        // Every request that changes state uses method 1; the queries below keep the default.
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Registers a phone account; unlike bindPhone, no success class is set.
     */
    public static int registerByPhone(String dialCode, String phone, String password, String code, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/phone/register"), false, listener);
        request.addParameter("dial_code", dialCode);
        request.addParameter("phone", phone);
        request.addParameter("password", password);
        request.addParameter("code", code);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Asks the server to send a verification mail to the address.
     */
    public static int sendVerifyEmail(String email, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/email/verify"), false, listener);
        request.addParameter("email", email);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Sets the signed-in user's nickname and gender, and the avatar when a JPEG is given; the
     * reply is the user as the server keeps it (UserProfile).
     * @param password the account's password, which the server checks when it is given
     */
    public static int updateProfile(UserProfile user, String password, byte[] avatarJpeg, KTNetRequestListener listener) {
        // Passes true, like the other requests that change the signed-in account; the sign-in
        // steps pass false.
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/profile/update"), true, listener);
        request.addParameter("nickname", user.nickname);
        request.addParameter("gender", user.gender);
        // Null when called through the two-argument overload.
        request.addParameter("password", password);
        // Null when no new avatar is given, so only nickname and gender change.
        request.addParameter("avatar", avatarJpeg);
        request.setHttpMethod(1);
        request.setSuccessClass(UserProfile.class);
        return NetRequests.send(request);
    }

    /**
     * Sends nickname and gender only, with no password check and no avatar.
     */
    public static int updateProfile(UserProfile user, KTNetRequestListener listener) {
        return updateProfile(user, null, null, listener);
    }

    /**
     * Binds the user's e-mail address to the signed-in account, and sets a password when one is
     * given (the reply: UserProfile).
     * @param oldPassword the account's password, which the server checks when it is given
     */
    public static int updateAccount(UserProfile user, String password, String oldPassword, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/update"), true, listener);
        // Only the e-mail is taken from user.
        request.addParameter("email", user.email);
        request.addParameter("password", password);
        request.addParameter("old_password", oldPassword);
        request.setHttpMethod(1);
        request.setSuccessClass(UserProfile.class);
        return NetRequests.send(request);
    }

    public static int changePassword(String oldPassword, String newPassword, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/password/change"), true, listener);
        // Same parameter names as updateAccount: old_password for the current one, password for
        // the new one.
        request.addParameter("old_password", oldPassword);
        request.addParameter("password", newPassword);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Binds a phone with the code sent to it (requestVerifyCode type 1), and sets a password when
     * one is given (the reply: UserProfile).
     */
    public static int bindPhone(String dialCode, String phone, String password, String code, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/phone/bind"), true, listener);
        request.addParameter("dial_code", dialCode);
        request.addParameter("phone", phone);
        request.addParameter("password", password);
        request.addParameter("code", code);
        request.setHttpMethod(1);
        request.setSuccessClass(UserProfile.class);
        return NetRequests.send(request);
    }

    /**
     * The users who liked the user's topics, newest like first (a Pagination of UserProfile, each
     * with the time of its like).
     * @param lastItemId the last like of the previous page, "0" for none
     */
    public static int queryUserLikes(String userId, String lastItemId, int page, int size, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/likes/list"), false, listener);
        request.addParameter("user_id", userId);
        request.addParameter("last_item_id", lastItemId);
        request.addParameter("page", page);
        // The page size goes out as "count".
        request.addParameter("count", size);
        // Items are read as UserProfile from the "users" list of the reply.
        request.setSuccessObject(new Pagination("users", UserProfile.class));
        return NetRequests.send(request);
    }

    /**
     * A user's profile with the counts of their topics, likes and friends (UserProfile).
     */
    public static int requestUserInfo(String userId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/profile/show"), false, listener);
        request.addParameter("user_id", userId);
        request.setSuccessClass(UserProfile.class);
        return NetRequests.send(request);
    }

    /**
     * The games offered in the game check of a stored account (GameListModel).
     */
    public static int loadRecentGames(String accountId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/games/recent"), false, listener);
        // GameCheckController passes the stored account's user id here.
        request.addParameter("account_id", accountId);
        request.setSuccessClass(GameListModel.class);
        return NetRequests.send(request);
    }
}
