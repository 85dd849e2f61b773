package com.elmetia.model;

import org.json.JSONObject;

/**
 * A row of the topic list: a topic (TopicDetailModel), or a reply (ReplyModel) when its "type" is
 * "reply".
 */
public class ListModel extends BaseModel {
    public BaseModel model;

    @Override
    public void parse(JSONObject json) {
        // Any type other than "reply", including none, is read as a topic.
        model = "reply".equals(json.optString("type")) ? new ReplyModel() : new TopicDetailModel();
        model.parse(json);
    }
}
