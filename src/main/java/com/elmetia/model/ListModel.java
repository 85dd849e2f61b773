package com.elmetia.model;

import org.json.JSONObject;

/**
 * A row of the topic list: a topic (TopicDetailModel), or a reply (ReplyModel) when its "type" is
 * "reply".
 */
public class ListModel extends UserSummary {
    public UserSummary model;

    @Override
    public void parse(JSONObject json) {
        model = "reply".equals(json.optString("type")) ? new ReplyModel() : new TopicDetailModel();
        model.parse(json);
    }
}
