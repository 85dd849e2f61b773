package com.elmetia.model;

import org.json.JSONObject;

/**
 * The reply to friend requests: how many of the users were sent one.
 */
public class FriendRequestResult extends BaseModel {
    public int addedCount;

    @Override
    public void parse(JSONObject json) {
        // 0 when the reply has no count.
        addedCount = json.optInt("added_count");
    }
}
