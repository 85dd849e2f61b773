package com.elmetia.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.avatar.AvatarCache;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A community user: the profile that lists and profiles show, and for the signed-in user the
 * account's own details.
 */
public class UserProfile extends BaseModel {
    public String userId;
    public String accountId;
    public String nickname;
    public String username;
    public String avatarUrl;
    public int gender;
    public String email;
    public String phone;
    public String phoneCountry;
    /**
     * 0 when the account has no password yet.
     */
    public int passwordState;
    public String introduction;
    public String extras;
    public int topicCount;
    public int fansCount;
    public int followCount;
    public int postCount;
    public boolean receiveNewMsg = true;
    public boolean active;
    /**
     * The user's ids on the social networks, by network type.
     */
    public JSONObject snsIds = new JSONObject();
    /**
     * When the event of a list row happened (the like of a likes list), in milliseconds.
     */
    public long time;

    @Override
    public void parse(JSONObject json) {
        // An absent key gives null rather than an empty string, so isAnonymous and the TextUtils
        // checks see it as missing.
        userId = json.optString("user_id", null);
        accountId = json.optString("account_id", null);
        nickname = json.optString("nickname", null);
        username = json.optString("username", null);
        avatarUrl = json.optString("avatar_url", null);
        gender = json.optInt("gender");
        email = json.optString("email", null);
        phone = json.optString("phone", null);
        phoneCountry = json.optString("phone_country", null);
        passwordState = json.optInt("password_state");
        introduction = json.optString("introduction", null);
        extras = json.optString("extras", null);
        topicCount = json.optInt("topic_count");
        fansCount = json.optInt("fans_count");
        followCount = json.optInt("follow_count");
        postCount = json.optInt("post_count");
        // Absent means on: the user receives new messages unless the server says false.
        receiveNewMsg = json.optBoolean("receive_new_msg", true);
        active = json.optBoolean("active");
        // Never null, so getSnsId and getSnsTypes need no check.
        snsIds = json.optJSONObject("sns_ids") != null ? json.optJSONObject("sns_ids") : new JSONObject();
        time = json.optLong("time");
    }

    /**
     * time is not written, so a profile read back from this JSON has time 0. A null field is not
     * put into the JSON, and parse reads it back as null.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("user_id", userId).put("account_id", accountId).put("nickname", nickname)
                .put("username", username).put("avatar_url", avatarUrl).put("gender", gender).put("email", email)
                .put("phone", phone).put("phone_country", phoneCountry).put("password_state", passwordState)
                .put("introduction", introduction).put("extras", extras).put("topic_count", topicCount)
                .put("fans_count", fansCount).put("follow_count", followCount).put("post_count", postCount)
                .put("receive_new_msg", receiveNewMsg).put("active", active).put("sns_ids", snsIds);
    }

    /**
     * The copy goes through toJSON and parse, so it has time 0, and snsIds is the same JSONObject
     * instance as in this profile.
     */
    public UserProfile copy() {
        UserProfile copy = new UserProfile();
        try {
            copy.parse(toJSON());
        } catch (JSONException e) {
            // put fails only on a null name or a non-finite number, and neither is put here.
            throw new IllegalStateException(e);
        }
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * An author that the server does not name: an anonymous post.
     */
    public boolean isAnonymous() {
        // Only a null userId counts; an empty string is a named user.
        return userId == null;
    }

    public String getSnsId(String snsType) {
        // null when the account is not bound to that network.
        return snsIds.optString(snsType, null);
    }

    /**
     * The social networks that the account signs in with.
     */
    public ArrayList<String> getSnsTypes() {
        ArrayList<String> types = new ArrayList<String>();
        // The order is the JSONObject's key order; none is promised.
        for (Iterator<String> keys = snsIds.keys(); keys.hasNext(); ) {
            types.add(keys.next());
        }
        return types;
    }

    /**
     * Whether an e-mail address or a phone number is still to be bound.
     */
    public boolean canBindAccount() {
        // True when either one is missing; an empty string counts as missing.
        return TextUtils.isEmpty(email) || TextUtils.isEmpty(phone);
    }

    /**
     * The avatar, circled, once it is loaded; until then null, and a load starts that posts
     * "elmetia.notification.account.useravatarchanged" when it ends (this is meant for the
     * signed-in user).
     */
    public Bitmap getAvatarBitmap() {
        // Without avatarUrl no load starts, and this returns null on every call.
        Bitmap avatar = AvatarCache.getCircleAvatar(AppContext.getContext(), avatarUrl, false);
        if (avatar == null && !TextUtils.isEmpty(avatarUrl)) {
            AvatarCache.loadCircleAvatar(AppContext.getContext(), avatarUrl, new BitmapLoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    // A failed load posts nothing; the next call finds no avatar and starts
                    // another load.
                    if (bitmap != null) {
                        NotificationCenter.post("elmetia.notification.account.useravatarchanged");
                    }
                }
            });
        }
        return avatar;
    }

    public boolean hasPassword() {
        // Any nonzero state counts as a set password.
        return passwordState != 0;
    }

    /**
     * Whether this is the signed-in user.
     */
    public boolean isSelf() {
        // A null userId never matches, even when the signed-in user's userId is null as well.
        return LoginManager.isLoggedIn() && userId != null && userId.equals(LoginManager.getCurrentUser().userId);
    }

    /**
     * Only the id, nickname and avatar reach the game.
     */
    public KTUser toKTUser() {
        KTUser user = new KTUser();
        user.userId = userId;
        user.nickname = nickname;
        user.avatarUrl = avatarUrl;
        return user;
    }
}
