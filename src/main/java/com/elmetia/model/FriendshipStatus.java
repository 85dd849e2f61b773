package com.elmetia.model;

import org.json.JSONObject;

/**
 * How one user stands to another: 0 no tie, 1 friends, 2 a friend request sent, 3 the same user.
 */
public class FriendshipStatus extends BaseModel {
    public int status;

    @Override
    public void parse(JSONObject json) {
        // A missing status reads as 0, no tie.
        status = json.optInt("status");
    }
}
