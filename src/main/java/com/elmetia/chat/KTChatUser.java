package com.elmetia.chat;

import com.elmetia.model.UserProfile;

import org.json.JSONObject;

/**
 * A user as the chat knows them: their profile, and whether the signed-in user blocked them.
 */
public class KTChatUser extends UserProfile implements KTChatTarget {
    public boolean isBlocked;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        // optBoolean gives false when is_blocked is absent, so a profile without the field counts
        // as not blocked.
        isBlocked = json.optBoolean("is_blocked");
    }

    @Override
    public String getId() {
        return userId;
    }

    @Override
    public String avatar() {
        return avatarUrl;
    }

    @Override
    public String displayName() {
        return nickname;
    }
}
