package com.elmetia.model;

import org.json.JSONObject;

/**
 * One entry of the friends' activity: who did it, what kind (1 made a friend, 2 posted a topic),
 * its text and time, and the topic it is about (null for none).
 */
public class ActionItem extends BaseModel {
    public UserProfile user = new UserProfile();
    public int type;
    public String text;
    public long time;
    public TopicDetailModel topic;

    @Override
    public void parse(JSONObject json) {
        JSONObject actor = json.optJSONObject("user");
        // A missing user parses an empty object, so user is never null.
        user.parse(actor != null ? actor : new JSONObject());
        type = json.optInt("type");
        text = json.optString("text");
        time = json.optLong("time");
        // parse never resets topic, so an object parsed again keeps its old topic when the new
        // JSON has none.
        if (json.optJSONObject("topic") != null) {
            topic = new TopicDetailModel();
            topic.parse(json.optJSONObject("topic"));
        }
    }
}
