package com.elmetia.model;

import com.elmetia.core.ItemDataSource;

import org.json.JSONObject;

/**
 * A friend request that the signed-in user received. The requester's id also names the request:
 * a user has at most one open request to another.
 */
public class FriendRequestItem extends BaseModel implements ItemDataSource {
    public String userId;
    public UserProfile user = new UserProfile();
    /**
     * When it was sent, in the server's milliseconds.
     */
    public long time;

    @Override
    public void parse(JSONObject json) {
        // null when absent, which leaves getItemId() null too.
        userId = json.optString("user_id", null);
        // Time is 0 when absent.
        time = json.optLong("time");
        JSONObject requester = json.optJSONObject("user");
        // A missing requester parses an empty object, so user is never null.
        user.parse(requester != null ? requester : new JSONObject());
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String getItemId() {
        return userId;
    }
}
